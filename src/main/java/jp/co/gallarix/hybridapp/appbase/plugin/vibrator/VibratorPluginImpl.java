/*
 * Chooses one vibration strategy by SDK level when the plugin is created and forwards every
 * vibrate request to it.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class VibratorPluginImpl implements IVibratorPlugin {
    public VibratorCompat compat;

    @Override
    public final void onCreate(BaseApplication app) {
        // For example, on API 28 the first test fails (28 < 31) and the second passes (28 >= 26),
        // so VibratorCompat26 is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compat = new VibratorCompat31();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            compat = new VibratorCompat26();
        } else {
            compat = new VibratorCompat();
        }
    }

    @Override
    public final void onDestroy(BaseApplication app) { }

    @Override
    public final void onReset() {
        // nothing to do
    }

    @Override
    public final void vibrate(Context context, long milliseconds) {
        // compat stays null until onCreate runs, so calling either method earlier throws a
        // NullPointerException.
        compat.vibrate(context, milliseconds);
    }

    @Override
    public final void vibratePattern(Context context, long[] timingsMillis) {
        compat.vibratePattern(context, timingsMillis);
    }
}

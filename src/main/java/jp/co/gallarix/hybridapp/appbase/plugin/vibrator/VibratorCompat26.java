package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.VibrationEffect;

import vibration.VibrationEffects;

/**
 * Used on API levels 26 to 30, where Vibrator takes a VibrationEffect; VibratorPluginImpl makes
 * the choice.
 */
class VibratorCompat26 extends VibratorCompat {
    @Override
    public final void vibrate2(Context context, long milliseconds) {
        VibrationEffect vibrationEffect = VibrationEffects.oneShot(milliseconds);
        getVibrator(context).vibrate(vibrationEffect);
    }

    @Override
    public final void vibratePattern(Context context, long[] timingsMillis) {
        VibrationEffect vibrationEffect = VibrationEffects.waveform(timingsMillis);
        getVibrator(context).vibrate(vibrationEffect);
    }

    public VibratorCompat26() {}
}

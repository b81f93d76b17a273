/*
 * Only the lookup changes here: vibrate and vibratePattern come from VibratorCompat26 and reach
 * the manager's default vibrator through getVibrator.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Used from API 31, where the vibrator comes from the VibratorManager.
 */
class VibratorCompat31 extends VibratorCompat26 {
    @Override
    public final Vibrator getVibrator(Context context) {
        return ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }
}

/*
 * Gets the system vibrator and plays either one duration or a timing pattern on it; subclasses can
 * change how the vibrator is obtained and how it plays.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Vibrator;

/**
 * Used below API 26, where Vibrator takes plain durations; the subclasses serve newer levels.
 */
class VibratorCompat {
    public Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(Context context, long milliseconds) {
        // Both play methods get the vibrator through getVibrator, so a subclass that only changes
        // the lookup still uses these calls.
        getVibrator(context).vibrate(milliseconds);
    }

    /**
     * Off/on timings, the first a delay; played once.
     */
    public void vibratePattern(Context context, long[] timingsMillis) {
        getVibrator(context).vibrate(timingsMillis, -1);
    }
}

/*
 * Vibrates through VibrationEffect, which needs API 26, and looks up the vibrator through the base
 * class on every call.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.VibrationEffect;

class VibratorCompat26 extends VibratorCompat {
    @Override
    public final void vibrate(Context context, long milliseconds) {
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        getVibrator(context).vibrate(vibrationEffect);
    }

    @Override
    public final void vibratePattern(Context context, long[] timingsMillis) {
        // A repeat index of -1 plays the timings once without looping; the timings alternate off
        // and on, starting with an off delay.
        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(timingsMillis, -1);
        getVibrator(context).vibrate(vibrationEffect);
    }

    public VibratorCompat26() {}
}

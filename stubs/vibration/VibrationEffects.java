// Stand-in for the vibration-effect helpers: builds the framework's VibrationEffect (API 26+).
package vibration;

import android.os.VibrationEffect;

public final class VibrationEffects {
    private VibrationEffects() {
    }

    /** One vibration of the given length at the default amplitude. */
    public static VibrationEffect oneShot(long milliseconds) {
        return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /** Alternating off/on timings (the first is a delay), played once. */
    public static VibrationEffect waveform(long[] timings) {
        return VibrationEffect.createWaveform(timings, -1);
    }
}

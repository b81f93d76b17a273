/*
 * Plugin contract for one timed vibration and for a pattern of timings in milliseconds.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface IVibratorPlugin extends IPluginBase {
    void vibrate(Context context, long milliseconds);
    void vibratePattern(Context context, long[] timingsMillis);
}

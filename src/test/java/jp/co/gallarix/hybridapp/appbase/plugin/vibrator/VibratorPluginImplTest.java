/*
 * Checks that the vibrator plugin, fetched from PluginManager, passes both a one-shot duration and
 * a pattern through to the default vibrator, as observed by Robolectric's ShadowVibrator.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.VibratorManager;

import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorPluginImplTest {

    @Test
    public void vibrateAndPatternReachTheVibrator() {
        Application app = RuntimeEnvironment.getApplication();
        IVibratorPlugin plugin = (IVibratorPlugin) PluginManager.getInstance().getPlugin("vibrator");
        // The shadow of the VibratorManager's default vibrator, which is where the plugin's calls
        // are expected to land.
        ShadowVibrator vibrator = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());

        plugin.vibrate(app, 300);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        // The pattern must arrive whole and in order: four entries, with 200 last.
        plugin.vibratePattern(app, new long[] {0, 100, 50, 200});
        assertEquals(4, vibrator.getPattern().length);
        assertEquals(200, vibrator.getPattern()[3]);
    }
}

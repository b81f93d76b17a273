/*
 * Checks that notifyConfigHandlers calls onConfigChanged only on plugins that already have an
 * instance and whose spec's configKey is present in the given map. The static counter records the
 * calls. The test registers a spec, creates its instance, and then varies the key, the map and the
 * set of instances.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    /**
     * Static so that instances the manager creates can count into it; nothing resets it, so the
     * test relies on it starting at zero.
     */
    static int changes;

    public static class ConfigPlugin implements IPluginBase, IPluginConfigHandler {
        public void onCreate(BaseApplication application) { }
        public void onDestroy(BaseApplication application) { }
        public void onReset() { }
        public void onConfigChanged() { changes++; }
    }

    @Test
    public void configHandlersHearTheirOwnKeyOnceCreated() {
        PluginManager manager = PluginManager.getInstance();
        HashMap config = new HashMap<>(Collections.singletonMap("watched", 1));
        PluginClassSpec spec = new PluginClassSpec.Builder(ConfigPlugin.class, "configtest").build();
        PluginManager.register(spec);
        try {
            manager.getPlugin("configtest");
            manager.notifyConfigHandlers(null, config);
            assertEquals(0, changes); // a built spec has no config key
            spec.configKey = "watched";
            // Of the next three notifications only this one counts: the following map lacks
            // "watched", and after the removal from instances the plugin no longer has an
            // instance.
            manager.notifyConfigHandlers(null, config);
            manager.notifyConfigHandlers(null, new HashMap<>());
            manager.instances.remove("configtest");
            manager.notifyConfigHandlers(null, config);
            assertEquals(1, changes);
        } finally {
            // The registry is static and outlives the test, so the spec is removed even when an
            // assertion fails.
            PluginManager.registry.remove("configtest");
        }
    }
}

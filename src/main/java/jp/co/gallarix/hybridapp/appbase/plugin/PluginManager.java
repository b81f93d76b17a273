/*
 * Keeps a static registry of plugin specs by name and lazily creates one instance per name on the
 * singleton manager. getPlugin builds an instance through its public no-argument constructor,
 * stores it in the synchronized instances map, and then calls onCreate with the application held
 * by applicationRef. notifyConfigHandlers walks the registry and notifies plugins that already
 * exist and implement IPluginConfigHandler when their watched key appears in a changed config.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.content.Context;
import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * plugin全体の状態を管理するクラス。
 */
public class PluginManager {
    //region method
    public static PluginManager
    getInstance() {
        return InstanceHolder.instance;
    }

    public static void
    register (final PluginClassSpec spec) {
        // Registering a name again replaces the earlier spec.
        PluginManager.registry.put(spec.name, spec);
    }

    public PluginManager() {
        this.instances = Collections.synchronizedMap(new ArrayMap<String, IPluginBase>());
    }

    /**
     * 変更されたconfigに、pluginが監視するconfig keyの値が含まれる場合に、
     * そのpluginの{@link IPluginConfigHandler}へ通知する。
     */
    public final void
    notifyConfigHandlers(final Context context, final HashMap config) {
        synchronized (this.instances) {
            Set<Map.Entry<String, PluginClassSpec>> entries =
                    PluginManager.registry.entrySet();
            for (Map.Entry<String, PluginClassSpec> entry : entries) {
                PluginClassSpec spec = entry.getValue();
                String name = spec.name;
                String configKey = spec.configKey;
                // A key present with a null value counts as absent. For example, a config of {"k":
                // null} does not notify a plugin watching "k".
                if (configKey == null || config.get(configKey) == null) {
                    continue;
                }
                // Only plugins already created are notified; this lookup never creates one.
                IPluginBase plugin = this.instances.get(name);
                if (plugin instanceof IPluginConfigHandler) {
                    ((IPluginConfigHandler)plugin).onConfigChanged();
                }
            }
        }
    }
    //endregion

    //region plugin instances
    public WeakReference applicationRef;
    public final Map<String, IPluginBase> instances;
    /*
    initialization on demand pattern.
    */
    public static final class InstanceHolder {
        public static final PluginManager instance = new PluginManager();
    }

    public static IPluginBase
    createPlugin (final Class clazz) {
        // Each caught reflection failure, including a constructor that throws, yields null, so
        // getPlugin treats it as a missing plugin.
        IPluginBase plugin = null;
        try {
            Constructor ctor = clazz.getConstructor();
            plugin = (IPluginBase)ctor.newInstance();
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
        }
        return plugin;
    }

    public final IPluginBase
    getPlugin (final String name) {
        IPluginBase plugin = this.instances.get(name);
        // The first lookup and the creation both happen outside the lock, so two callers can each
        // build an instance. Only the first one stored is kept; the other is dropped without
        // onCreate.
        if (plugin == null) {
            PluginClassSpec spec = PluginManager.registry.get(name);
            if (spec != null) {
                Class pluginClass = spec.pluginClass;
                plugin = PluginManager.createPlugin(pluginClass);
                if (plugin != null) {
                    synchronized (this.instances) {
                        // Another call may have stored one meanwhile: that one is kept.
                        IPluginBase stored = this.instances.get(name);
                        if (stored != null) return stored;
                        this.instances.put(name, plugin);
                    }
                    // applicationRef must be set before the first getPlugin that creates an
                    // instance. onCreate runs outside the lock and is skipped if the application
                    // has been collected.
                    BaseApplication application = (BaseApplication)this.applicationRef.get();
                    if (application != null) {
                        plugin.onCreate(application);
                    }
                }
            }
        }
        return plugin;
    }
    //endregion

    //region registry
    public static final HashMap<String, PluginClassSpec> registry = new HashMap<>();
    //endregion
}

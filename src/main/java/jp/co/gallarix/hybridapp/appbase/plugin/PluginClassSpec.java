package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * Specs made through this constructor always have singleton false. configKey starts null; the
 * registering code sets it to have the plugin's IPluginConfigHandler told of that key's changes.
 */
public final class PluginClassSpec {
    //region method
    public PluginClassSpec(String name, Class pluginClass) {
        this.name = name;
        this.pluginClass = pluginClass;
        this.singleton = false;
        this.configKey = null;
    }
    //endregion

    //region field
    public final String name;
    public final Class pluginClass;
    public final boolean singleton;
    public String configKey;
    //endregion

    //region inner class
    public static final class Builder {
        //region method
        public Builder(Class pluginClass, String name) {
            this.pluginClass = pluginClass;
            this.name = name;
        }

        /**
         * The Builder takes the class first and the name second, the reverse of the constructor's
         * order.
         */
        public final PluginClassSpec
        build() {
            return new PluginClassSpec(this.name, this.pluginClass);
        }
        //endregion

        //region field
        public final String name;
        public final Class pluginClass;
        //endregion
    }
    //endregion
}

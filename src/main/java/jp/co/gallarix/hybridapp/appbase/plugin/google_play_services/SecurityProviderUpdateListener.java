package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * A listener for the result of the plugin request to update security provider.
 */

public interface SecurityProviderUpdateListener {
    /**
     * The success of the update, or security provider is up-to-date
     */
    void onUpdateSucceeded();

    /**
     * A recoverable error has occurred during the update
     * Examples (Google Play not installed, version update required)
     * @param plugin The plugin that received the error
     * @param errorCode Error code of the failed update
     */
    void onRecoverableError(GooglePlayServicesPluginImpl plugin, int errorCode);

    /**
     * An error has occurred that cannot be recovered from
     */
    void onUnrecoverableError();
}

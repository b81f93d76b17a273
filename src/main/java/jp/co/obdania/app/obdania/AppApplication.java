/*
 * Registers, in a static initializer that runs once when the class is loaded, each API module and
 * plugin the app offers, each under a string key. APIs go to ApiManager and plugins go to
 * PluginManager, so one feature can appear in both registries under different keys.
 */
package jp.co.obdania.app.obdania;

import callback.SpecCallback;

import java.util.List;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.media.Media;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.NotificationPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPluginImpl;

public final class AppApplication extends BaseApplication {
    static {
        // The API key "firebasemessaging" differs from the plugin key "firebase_messaging" below,
        // so each registry must be queried with its own spelling.
        ApiManager.register(new ApiClassSpec.Builder(FirebaseMessaging.class, "firebasemessaging").build());
        ApiManager.register(new ApiClassSpec.Builder(Geolocation.class, "geolocation").build());
        // Reading the static fields makes sure the API classes are initialized.
        List types = Image.JPEG_MIME_TYPES;
        ApiManager.register(new ApiClassSpec.Builder(Image.class, "image").build());
        Pattern pattern = Media.IMAGE_TYPE_PATTERN;
        // Media keeps its builder in a variable so that a callback can be set before build()
        // creates the spec.
        ApiClassSpec.Builder builder = new ApiClassSpec.Builder(Media.class, "media");
        // The callback has to be assigned before build(), or the registered spec would not carry
        // it.
        builder.onActivityCreate = new SpecCallback(23);
        ApiManager.register(builder.build());

        // The vibrator and network plugins do their setup in onCreate, choosing a vibration
        // strategy and registering a network callback, so both need onCreate to run before they
        // are used.
        PluginManager.register(new PluginClassSpec.Builder(NotificationPluginImpl.class, "notification").build());
        PluginManager.register(new PluginClassSpec.Builder(GooglePlayServicesPluginImpl.class, "google_play_services").build());
        PluginManager.register(new PluginClassSpec.Builder(VibratorPluginImpl.class, "vibrator").build());
        PluginManager.register(new PluginClassSpec.Builder(FirebaseMessagingPlugin.class, "firebase_messaging").build());
        PluginManager.register(new PluginClassSpec.Builder(FirebasePlugin.class, "firebase").build());
        PluginManager.register(new PluginClassSpec.Builder(NetworkConnectivityPluginImpl.class, "network_connectivity").build());
    }
}

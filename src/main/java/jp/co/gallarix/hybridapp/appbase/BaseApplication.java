/*
 * Boots the app and wires its subsystems together. Static initializers load the native library,
 * then register each API bridge class under a name; some are registered with create or terminate
 * hooks. onCreate prepares bundled properties and restores the stored content digest and version
 * into ContentsManager. It marks the content READY when it is valid, creates and starts every
 * registered plugin, and then runs the API create hooks once. onTerminate stops the content
 * server, destroys and clears the plugins, and runs the terminate hooks. Foreground and background
 * transitions are counted in activeCount and passed to ApplicationLifecycleListeners, one of which
 * is ContentsManager.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;

import androidx.lifecycle.e0_2;
import androidx.lifecycle.r_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * アプリ起動時の初期化処理等を行います。
 */
public abstract class BaseApplication extends Application implements androidx.lifecycle.d_2 {

    /**
     * JNIライブラリを開きます。
     */
    static {
        // Runs once when the class is initialized, before the registration block below, so the
        // native library is loaded before any instance code of this class executes.
        System.loadLibrary("native_jni");
    }

    /**
     * 静的なAPIクラスの情報を登録します。
     */
    static {
        // AppBase標準のAPIクラスを登録します
        ApiManager.register(new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.application.Application.class,
                "application")
                .build());
        // Each register call maps a bridge name such as "console" to its class. Specs built
        // without hooks are skipped by the create loop in onCreate and the terminate loop in
        // onTerminate.
        ApiManager.register(new ApiClassSpec.Builder(Console.class, "console")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Contents.class, "contents")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Device.class, "device")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Event.class, "event")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(FileSystem.class, "filesystem")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Globalization.class, "globalization")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Launcher.class, "launcher")
                .build());
        ApiClassSpec.Builder localNotificationBuilder = new ApiClassSpec.Builder(LocalNotification.class, "localnotification");
        // This hook is invoked from onCreate's API loop, after plugins are created, and
        // reschedules local notifications with the application as the context.
        localNotificationBuilder.onApplicationCreate = new ApiClassSpec.OnApplicationCreate() {
            @Override
            public void onCreate(BaseApplication app) {
                LocalNotification.rescheduleAll(app);
            }
        };
        ApiManager.register(localNotificationBuilder.build());
        ApiClassSpec.Builder localStorageBuilder = new ApiClassSpec.Builder(LocalStorage.class, "localstorage");
        // Among the specs registered in this class, LocalStorage is the only one with both hooks.
        // prepare runs from onCreate and release runs from onTerminate, which pairs the setup and
        // teardown of its single instance.
        localStorageBuilder.onApplicationCreate = new ApiClassSpec.OnApplicationCreate() {
            @Override
            public void onCreate(BaseApplication app) {
                LocalStorage.getInstance().prepare(app);
            }
        };
        localStorageBuilder.onApplicationTerminate = new ApiClassSpec.OnApplicationTerminate() {
            @Override
            public void onTerminate() {
                LocalStorage.getInstance().release();
            }
        };
        ApiManager.register(localStorageBuilder.build());
        ApiManager.register(new ApiClassSpec.Builder(Notification.class, "notification")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(Platform.class, "platform")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class,
                "preferences")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class,
                "utilities")
                .build());
        ApiManager.register(new ApiClassSpec.Builder(WebView.class, "webview")
                .build());
    }

    /**
     * Net count of foreground transitions: g increments it and f decrements it. A value of 0 means
     * background, and listeners are notified only when the count moves between 0 and 1.
     */
    public final AtomicInteger activeCount = new AtomicInteger();

    /**
     * Applicationのライフサイクルで行われる処理を記述します。
     */
    @Override
    public final void a(r_2 owner) {
    }

    @Override
    public final void b(r_2 owner) {
    }

    @Override
    public final void c(r_2 owner) {
    }

    @Override
    public final void e(r_2 owner) {
    }

    /**
     * アプリがフォアグランド→バックグランドになった時にリスナーへ通知します。
     */
    @Override
    public final void f(r_2 owner) {
        // Example: two starts raise the count to 2. The first stop brings it to 1 and notifies
        // nobody; the second brings it to 0 and calls onAppDestroy on every listener while holding
        // the list's lock.
        if (0 == this.activeCount.decrementAndGet()) {
            synchronized (this.lifecycleListeners) {
                for (ApplicationLifecycleListener listener : this.lifecycleListeners) {
                    listener.onAppDestroy();
                }
            }
        }
    }

    /**
     * アプリがバックグランド→フォアグランドになった時にリスナーへ通知します。
     */
    @Override
    public final void g(r_2 owner) {
        // Only the step from 0 to 1 calls onAppCreate, passing this application as the Context.
        // Further increments just raise the count.
        if (1 == this.activeCount.incrementAndGet()) {
            synchronized (this.lifecycleListeners) {
                for (ApplicationLifecycleListener listener : this.lifecycleListeners) {
                    listener.onAppCreate(this);
                }
            }
        } else {
            this.activeCount.get();
        }
    }

    /**
     * Guarded by its own monitor: add, remove and both notification loops synchronize on this
     * list.
     */
    public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * ライフサイクルコールバックの登録
     */
    public final void addLifecycleListener(ApplicationLifecycleListener listener)
    {
        synchronized (this.lifecycleListeners) {
            this.lifecycleListeners.add(listener);
        }
    }

    /**
     * ライフサイクルコールバックの登録解除
     */
    public final void removeLifecycleListener(ApplicationLifecycleListener listener)
    {
        synchronized (this.lifecycleListeners) {
            this.lifecycleListeners.remove(listener);
        }
    }

    /**
     * アプリ起動時の初期化処理を行います。
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // 環境別プロパティに対する初期化処理
        BundledProperties.getInstance().initialize(this);

        // ライフサイクルイベントのコールバックを設定
        e0_2.i.f.a(this);

        ContentsManager contentsManager = ContentsManager.getInstance();
        this.addLifecycleListener(contentsManager);
        // Compared with the stored digest only when the stored version is exactly 15; see
        // isCurrentContentsValid.
        contentsManager.expectedDigest = "c438fedb4366b621a16d3a9ba7803ee6b54ed20f85bdc3088c9dc6d3b1d2fc70";
        // The file name and both keys must match the ones onExtractEnded
        // writes, or a finished update is not picked up on the next launch.
        SharedPreferences sharedPreferences = getSharedPreferences("contents_manager", MODE_PRIVATE);
        // A null digest or a version of -1 means no contents are installed, and every
        // ContentsManager lookup then finds no contents directory.
        contentsManager.currentDigest = sharedPreferences.getString("current_contents_digest", null);
        contentsManager.currentVersion = sharedPreferences.getInt("current_contents_version", -1);

        // Reads statusBarColor from the app theme; getColor returns 0 if the attribute is absent.
        // ContentsManager uses this color to build default status and navigation bar rules when no
        // rule matches.
        TypedArray typedArray = getTheme().obtainStyledAttributes(jp.co.obdania.app.obdania.R.style.AppTheme,
                new int[] { android.R.attr.statusBarColor });
        contentsManager.statusBarColor = typedArray.getColor(0, 0);
        typedArray.recycle();
        // Main-thread handler that ContentsManager uses to post and cancel stopServerTask.
        // onAppCreate, onAppDestroy, startServer and onTerminate dereference it, so it has to be
        // assigned before they run.
        contentsManager.handler = new Handler(getMainLooper());

        // コンテンツの有効性を確認して、有効であればReadyにします。
        if (contentsManager.isCurrentContentsValid(this)) {
            // Config is loaded before the state becomes READY, so config is non-null whenever this
            // startup path marks the contents ready.
            contentsManager.loadConfig(this);
            contentsManager.setState(ContentsManager.ContentsState.READY);
        }

        // プラグインの初期化
        PluginManager manager = PluginManager.getInstance();
        // Held weakly so the manager does not keep the application alive; onTerminate sets it back
        // to null.
        manager.applicationRef = new WeakReference<>(this);

        // Specs without a class are skipped, and a null from createPlugin is
        // dropped. All plugins are in instances before any onCreate runs.
        synchronized (manager.instances) {
            for (Map.Entry<String, PluginClassSpec> entry : PluginManager.registry.entrySet()) {
                PluginClassSpec pluginClassSpec = entry.getValue();
                if (null == pluginClassSpec.pluginClass) {
                    continue;
                }

                String name = entry.getKey();
                IPluginBase plugin = PluginManager.createPlugin(pluginClassSpec.pluginClass);
                if (null != plugin) {
                    manager.instances.put(name, plugin);
                }
            }
            for (IPluginBase plugin : manager.instances.values()) {
                // Each plugin's onCreate runs while the instances lock is held, so any other code
                // that locks instances waits until every plugin is set up.
                plugin.onCreate(this);
            }
        }

        // APIブリッジの初期化処理
        ApiManager apiManager = ApiManager.getInstance();
        // A non-null applicationRef means the API create hooks already ran. This return comes after
        // plugin setup, so plugins are still created.
        if (null != apiManager.applicationRef) {
            return;
        }
        apiManager.applicationRef = new WeakReference<>(this);

        // Iterates every registered spec; among those registered in this class, only
        // LocalNotification and LocalStorage define a create hook.
        for (ApiClassSpec apiClassSpec : ApiManager.specs.values()) {
            ApiClassSpec.OnApplicationCreate onApplicationCreate = apiClassSpec.onApplicationCreate;
            if (null == onApplicationCreate) {
                continue;
            }

            onApplicationCreate.onCreate(this);
        }

    }

    /**
     * アプリ終了時の処理を行います。
     */
    @Override
    public final void onTerminate() {
        super.onTerminate();

        // ライフサイクルイベントのコールバック解除
        e0_2.i.f.b(this);

        // コンテンツ配信サーバーの停止
        ContentsManager contentsManager = ContentsManager.getInstance();
        // Cancels any queued suspension first, so it cannot run against a server that is about to
        // be stopped and cleared.
        contentsManager.handler.removeCallbacks(contentsManager.stopServerTask);
        LocalContentsServer contentsServer = contentsManager.contentsServer;
        if (null != contentsServer) {
            if (contentsServer.isListening()) {
                contentsManager.contentsServer.stopListening();
            }
            // Clearing the server and port makes getServerBaseUrl and getServerUrl return null
            // from now on.
            contentsManager.contentsServer = null;
            contentsManager.serverPort = 0;
        }
        // Removed only after the server is stopped, so a later foreground transition cannot resume
        // it.
        this.removeLifecycleListener(contentsManager);

        // プラグインの終了処理
        PluginManager manager = PluginManager.getInstance();
        synchronized (manager.instances) {
            for (IPluginBase plugin : manager.instances.values()) {
                // Every plugin gets onDestroy before the map is cleared, under the same lock used
                // during creation.
                plugin.onDestroy(this);
            }
            manager.instances.clear();
        }
        manager.applicationRef = null;

        // APIブリッジの終了処理
        ApiManager apiManager = ApiManager.getInstance();
        // Runs the terminate hook of every spec that has one; among those registered in this
        // class, that is LocalStorage's release.
        for (ApiClassSpec apiClassSpec : ApiManager.specs.values()) {
            ApiClassSpec.OnApplicationTerminate onApplicationTerminate = apiClassSpec.onApplicationTerminate;
            if (null != onApplicationTerminate) {
                onApplicationTerminate.onTerminate();
            }
        }
        // This is cleared last so a later onCreate passes the applicationRef check and runs the create
        // hooks again.
        apiManager.applicationRef = null;

    }

    @Override
    public final void onTrimMemory(int level) {
        // Whatever the trim level, each plugin is reset under the instances lock, and then
        // verifyExecutors is called on the API manager.
        super.onTrimMemory(level);

        // プラグインのリセット
        PluginManager manager = PluginManager.getInstance();
        synchronized (manager.instances) {
            for (IPluginBase plugin : manager.instances.values()) {
                plugin.onReset();
            }
        }

        // APIブリッジのリセット
        ApiManager.getInstance().verifyExecutors();

    }

    /**
     * Application動作状態
     */
    public enum AppState {
        /**
         * 起動処理中
         */
        LAUNCHING,

        /**
         * 起動後Foregroundで最初の状態
         */
        FOREGROUND_FIRST_TIME,

        /**
         * FOREGROUNDになった後の状態。
         */
        FOREGROUND,

        /**
         * BACKGROUNDになった後の状態。
         */
        BACKGROUND
    }
}

/*
 * Installs downloaded content zips into versioned no-backup directories and serves the active
 * content over a local HTTP server. beginExtraction hashes the zip, picks
 * contents/<version>/<digest> as its target and hands it to a ZipExtractor. onExtractEnded then
 * persists the new digest and version, deletes other content directories and moves state to READY,
 * INIT or EXTRACT_ERROR. BaseApplication.onCreate fills in expectedDigest, the current digest and
 * version, statusBarColor and handler before the other methods run. As a lifecycle listener,
 * onAppDestroy cancels any extraction and posts stopServerTask to suspend the server, and
 * onAppCreate resumes it or starts a new one, notifying port listeners on a change.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツの展開とローカルのコンテンツ配信サーバーを管理します。
 */
public final class ContentsManager implements ZipExtractorListener, ApplicationLifecycleListener {

    /**
     * Deleted and cleared by onExtractEnded once extraction finishes, whatever the status.
     */
    public File pendingFile; // 展開終了時に削除するファイル
    public String digest; // 展開中のコンテンツのダイジェスト
    /**
     * beginExtraction uses this as the version in the target directory name, so it needs a value
     * before that call. onExtractEnded stores it as currentVersion on success and resets it to -1.
     */
    public int pendingVersion = -1; // 次のバージョン
    public File contentsDir; // zipの展開先
    public ZipExtractor zipExtractor;
    public ContentsUpdateCallback updateCallback; // 更新完了コールバック

    public String expectedDigest; // 期待するコンテンツのダイジェスト

    /**
     * The current digest and version together select the active directory through getContentsDir.
     * A null digest or a version of -1 is treated everywhere as no contents installed.
     */
    public String currentDigest; // 現在のコンテンツのダイジェスト
    public int currentVersion = -1; // 現在のバージョン

    // config values
    public ContentsConfig config = null; // アプリの設定ファイル
    /**
     * Fallback color for the status and navigation bar rules when no config rule matches a URL.
     */
    public int statusBarColor; // ステータスバーの色
    // /config values

    // コンテンツ配信サーバー
    public LocalContentsServer contentsServer; // コンテンツ配信サーバー
    /**
     * Last port recorded for the server, where 0 means none. onAppCreate compares a new port with
     * it to decide whether to fire onServerPortChanged.
     */
    public int serverPort = 0; // コンテンツ配信サーバーのポート

    /**
     * Suspends the server rather than stopping it, so onAppCreate or getServerPort can resume it
     * later. It does nothing when no server exists.
     */
    public final Runnable stopServerTask = new Runnable() {

        @Override
        public final void run() {
            LocalContentsServer contentsServer = ContentsManager.this.contentsServer;
            if (null == contentsServer) {
                return;
            }

            contentsServer.suspendListening();
        }
    };

    /**
     * Weak, so a running extraction does not keep the Context alive. onExtractEnded skips
     * persistence and cleanup if the Context has been collected.
     */
    public WeakReference<Context> contextRef;
    public Handler handler;

    /**
     * Listeners are held weakly. Cleared entries are skipped when notifying but are never removed
     * from the list.
     */
    public final ArrayList<WeakReference<ContentsManagerListener>> listeners = new ArrayList<>();

    /**
     * 更新エラーを含む状態を表す列挙型
     */
    public enum ContentsState {
        /**
         * 更新前の初期化完了状態。コンテンツ未更新の場合に初期状態
         */
        INIT,

        /**
         * コンテンツ更新中の状態
         */
        EXTRACTING,

        /**
         * コンテンツ更新エラーが発生している状態。
         */
        EXTRACT_ERROR,

        /**
         * コンテンツ更新完了状態。
         */
        READY
    }

    /**
     * Set to READY by BaseApplication.onCreate when the contents are valid, to EXTRACTING by
     * beginExtraction, and to the extraction outcome by onExtractEnded.
     */
    public ContentsState state = ContentsState.INIT;

    /**
     * ローカルディレクトリ型
     */
    public enum LocalDirectoryRoot {

        /**
         * キャッシュディレクトリ
         */
        CACHE,

        /**
         * 外部キャッシュディレクトリ
         */
        EXTERNAL_CACHE,

        /**
         * ファイルディレクトリ
         */
        FILES,

        /**
         * コンテンツフォルダ
         */
        CONTENTS
    }

    /**
     * contentsのパスを取得します。
     *
     * @param version コンテンツのバージョン
     * @param context Context
     * @param hexDigest Hashダイジェスト
     * @return コンテンツディレクトリ
     */
    public static File getContentsDir(int version, Context context, String hexDigest) {
        // Builds noBackupFilesDir/contents/<version>/<hexDigest>; for example, version 16 and
        // digest "abcd" give .../contents/16/abcd. Locale.ENGLISH keeps the version digits ASCII
        // whatever the device locale.
        return new File(new File(context.getNoBackupFilesDir(), "contents"),
                String.format(Locale.ENGLISH, "%d%s%s", version, File.separator, hexDigest));
    }

    /**
     * ContentsManagerのインスタンスを保持するクラス
     */
    public static final class InstanceHolder {
        /**
         * Created when the holder class is first initialized, which happens on the first
         * getInstance call; JVM class initialization yields a single instance.
         */
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    /**
     * インスタンスを取得します。
     *
     * @return ContentsManagerのインスタンス
     */
    public static ContentsManager getInstance() {
        return ContentsManager.InstanceHolder.INSTANCE;
    }

    @Override
    public final void onExtractStarted() {
    }

    /**
     * コンテンツのzipファイルの展開を開始します。
     *
     * @param context Context
     * @param pendingFile 展開するzipファイル
     * @param updateCallback 更新完了コールバック
     * @return 展開を開始できた場合は真を返します
     */
    public final boolean beginExtraction(Context context, File pendingFile, ContentsUpdateCallback updateCallback) {
        this.zipExtractor = new ZipExtractor();
        // On an open failure or a digest failure the method returns false, and no field except
        // zipExtractor has changed.
        if (!zipExtractor.open(pendingFile)) {
            return false;
        }

        byte[] digestBytes = new SHA().digestFile(pendingFile);
        if (null == digestBytes) {
            return false;
        }
        // Hex-encodes the digest of the whole zip file with two lowercase digits per byte, so byte
        // 0x0a becomes "0a". The resulting string names the extraction directory and becomes
        // currentDigest on success.
        StringBuilder digest = new StringBuilder(digestBytes.length * 2);
        for (byte b : digestBytes) {
            digest.append(String.format("%02x", b));
        }
        this.digest = digest.toString();
        this.updateCallback = updateCallback;
        this.pendingFile = pendingFile;

        this.contentsDir = getContentsDir(pendingVersion, context, this.digest);

        this.contextRef = new WeakReference<>(context);
        this.zipExtractor.listener = new WeakReference<>(this);
        // The state is set first: extraction runs on its own thread and may end before extract returns.
        setState(ContentsState.EXTRACTING);
        this.zipExtractor.extract(this.contentsDir);

        return true;
    }

    /**
     * @param context context値
     * @param uriString Stringパス
     * @param rootHint スキームが無い場合のルートディレクトリ
     * @return Dirファイルを返す
     */
    public final File resolveFile(Context context, String uriString, LocalDirectoryRoot rootHint) {
        // Maps one of two inputs to a File inside a root directory: a file: URI whose first path
        // segment names the root, or a scheme-less path resolved against rootHint. Any other
        // scheme returns null.
        File cacheDir = context.getCacheDir();
        File externalCacheDir = context.getExternalCacheDir();
        File filesDir = context.getFilesDir();
        File contentsDir = null;
        // When no contents are installed, the contents root stays null, and resolveInside then
        // returns null for that root.
        if (null != this.currentDigest && -1 != this.currentVersion) {
            contentsDir = getContentsDir(this.currentVersion, context, this.currentDigest);
        }

        String path;

        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            // a) ファイルがローカルパスを示している場合
            path = uri.getPath();
            if (null == path) {
                return null;
            }
            String[] components = path.split("\\/");
            // Fewer than two components means there is no root segment to select.
            if (2 > components.length) {
                return null;
            }
            File baseDir;
            switch (components[1]) {
                case "cache":
                    baseDir = cacheDir;
                    break;
                case "external-cache":
                    if (null == externalCacheDir) {
                        return null;
                    }
                    baseDir = externalCacheDir;
                    break;
                case "files":
                    baseDir = filesDir;
                    break;
                case "contents":
                    baseDir = contentsDir;
                    break;
                default:
                    return null;
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 2; i < components.length; ++i) {
                stringBuilder.append(File.separator);
                stringBuilder.append(components[i]);
            }
            path = stringBuilder.toString();
            return resolveInside(baseDir, path);

        } else if (null == scheme) {
            // b) ファイルがローカルパスを示していない場合
            File baseDir;
            if (null == rootHint) {
                return null;
            }
            switch (rootHint) {
                case CACHE:
                    baseDir = cacheDir;
                    break;
                case EXTERNAL_CACHE:
                    // Unlike the file: branch, a null external cache directory is not rejected
                    // here; resolveInside returns null for it instead.
                    baseDir = externalCacheDir;
                    break;
                case FILES:
                    baseDir = filesDir;
                    break;
                case CONTENTS:
                    baseDir = contentsDir;
                    break;
                default:
                    return null;
            }

            // The whole string is used as the path under the chosen root; for example, "img/x.png"
            // with FILES resolves under filesDir.
            path = uriString;
            return resolveInside(baseDir, path);

        } else {
            // c) 定義外
            return null;
        }
    }

    /**
     * ベースディレクトリ配下に収まる場合のみファイルを返します。
     *
     * @param baseDir ベースディレクトリ
     * @param path ベースディレクトリからのパス
     * @return ファイル、ベースディレクトリ外を指す場合はnull
     */
    private static File resolveInside(File baseDir, String path) {
        if (null == baseDir) {
            return null;
        }
        // Both sides are canonicalized, which resolves ".." segments and symlinks before the
        // prefix check. Example: base /d/files with path "../x" resolves to /d/x and returns null.
        File file = new File(baseDir, path);
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /d/files2 from counting as inside
            // /d/files, while the base directory itself is accepted.
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * LC#onAppCreateイベント
     *
     * @param context アプリケーションコンテキスト
     */
    @Override
    public final void onAppCreate(Context context) {
        // Cancels a suspension queued by onAppDestroy, so a quick return to the foreground does
        // not suspend the server right after it resumes.
        this.handler.removeCallbacks(this.stopServerTask);

        int port = 0;
        LocalContentsServer contentsServer = this.contentsServer;
        if (null != contentsServer) {
            // A suspended server is resumed and a listening one keeps its port. If neither gives a
            // port, the value stays 0 and falls through to getServerPort, which may start a new
            // server and can return -1.
            if (contentsServer.isSuspended()) {
                port = this.contentsServer.resumeListening();
            } else if (this.contentsServer.isListening()) {
                port = this.contentsServer.getListenPortNumber();
            }
        }

        if (0 == port) {
            port = getServerPort(context);
        }

        // Listeners are notified only when the port differs from the last recorded value, for
        // example after a resume that lands on a different port.
        if (port != this.serverPort) {
            synchronized (this.listeners) {
                for (WeakReference<ContentsManagerListener> wr : this.listeners) {
                    ContentsManagerListener listener = wr.get();
                    if (null == listener) {
                        continue;
                    }

                    listener.onServerPortChanged();
                }
            }
        }
        this.serverPort = port;
    }

    /**
     * LC#onAppDestroyイベント
     */
    @Override
    public final void onAppDestroy() {
        // Removing any queued task first leaves at most one suspension pending.
        this.handler.removeCallbacks(this.stopServerTask);
        if (null != this.zipExtractor) {
            // インストール処理が走っていれば中止する。
            this.zipExtractor.cancel();
        }

        // A zero delay still queues the suspension on the handler's thread to run after the
        // current message, rather than running it inline.
        this.handler.postDelayed(this.stopServerTask, 0L);
    }

    /**
     * URLを正規化します
     *
     * @param urlString Stringパス
     * @return Stringパスを返す
     */
    public final String normalizeLocalhostUrl(String urlString) {
        if (null == urlString) {
            return urlString;
        }
        Uri uri = Uri.parse(urlString);
        if (this.serverPort != uri.getPort()) {
            return urlString;
        }
        if (!"http".equalsIgnoreCase(uri.getScheme())) {
            return urlString;
        }
        if (!"localhost".equalsIgnoreCase(uri.getHost())) {
            return urlString;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.scheme(null).authority(null);
        return builder.build().toString();
    }

    /**
     * 展開終了時の処理を行います。
     *
     * @param status statusの確認
     */
    @Override
    public final void onExtractEnded(int status) {
        if (null != this.contextRef) {
            final Context context = this.contextRef.get();
            if (null != context) {
                // Status 0 is success. The digest and version are saved under the keys
                // BaseApplication.onCreate reads, and since apply writes asynchronously, the
                // in-memory fields are updated right away before onUpdateSuccess runs.
                if (0 == status) {
                    // 新しいコンテンツへの切り替え
                    SharedPreferences sharedPreferences = context.getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("current_contents_digest", this.digest);
                    editor.putInt("current_contents_version", this.pendingVersion);
                    editor.apply();
                    this.currentDigest = this.digest;
                    this.currentVersion = this.pendingVersion;

                    if (null != this.updateCallback) {
                        this.updateCallback.onUpdateSuccess();
                    }

                } else {
                    if (null != this.updateCallback) {
                        // コールバックを呼んでおく
                        this.updateCallback.onUpdateFailed();
                    }
                }

                {
                    // 現在のバージョン以外のLocalContentsを削除する
                    String currentVersion = String.valueOf(this.currentVersion);
                    // Cleanup runs after both success and failure, using currentVersion as it
                    // stands at this point. A failed delete ends that loop early and leaves the
                    // remaining entries in place.
                    File[] deletingDirs = new File(context.getNoBackupFilesDir(), "contents").listFiles(new ExcludeNameFilter(0, currentVersion));
                    if (null != deletingDirs) {
                        for (File deletingDir : deletingDirs) {
                            if (null == deletingDir) {
                                continue;
                            }
                            if (!FileUtilities.deleteRecursively(deletingDir, true)) {
                                break;
                            }
                        }
                    }

                    // 現在のダイジェスト値以外のLocalContentsを削除する。
                    File[] deletingFiles = new File(new File(context.getNoBackupFilesDir(), "contents"), currentVersion)
                            .listFiles(new ExcludeNameFilter(1, this));
                    if (null != deletingFiles) {
                        for (File deletingFile : deletingFiles) {
                            if (null == deletingFile) {
                                continue;
                            }
                            if (!FileUtilities.deleteRecursively(deletingFile, true)) {
                                break;
                            }
                        }
                    }
                }

            }

            this.contextRef = null;
        }

        // These resets run even when the Context was collected, so the next beginExtraction starts
        // with cleared fields.
        if (null != this.pendingFile) {
            this.pendingFile.delete();
            this.pendingFile = null;
        }

        this.digest = null;
        this.pendingVersion = -1;
        this.contentsDir = null;

        this.zipExtractor = null;
        this.updateCallback = null;

        ContentsState nextState;
        // Status maps to state as follows: 0 gives READY, 1 gives INIT, and any other value, such
        // as 2 or -1, gives EXTRACT_ERROR.
        switch (status) {
            case 0:
                nextState = ContentsState.READY;
                break;

            case 1:
                nextState = ContentsState.INIT;
                break;

            default:
                nextState = ContentsState.EXTRACT_ERROR;
                break;
        }
        setState(nextState);
    }

    /**
     * @return サーバーのベースURL
     */
    public final String getServerBaseUrl() {
        LocalContentsServer contentsServer = this.contentsServer;
        if (null == contentsServer) {
            return null;
        }
        int port = contentsServer.getListenPortNumber();
        if (0 >= port) {
            return null;
        }

        try {
            return new URL("http", "localhost", port, "/").toString();
        } catch (MalformedURLException e) {
            return null;
        }

    }

    /**
     * 初期URL取得メソッド
     *
     * @param path path
     * @return String値の返し
     */
    public final String getServerUrl(String path) {
        LocalContentsServer contentsServer = this.contentsServer;
        if (null == contentsServer) {
            return null;
        }
        int port = contentsServer.getListenPortNumber();
        if (0 >= port) {
            return null;
        }
        if (null == this.config) {
            return null;
        }

        try {
            return new URL("http", "localhost", port, null == path ? this.config.startPath : path).toString();
        } catch (MalformedURLException e) {
            return null;
        }

    }

    /**
     * NavigationBarの色を取得する
     *
     * @param url NavigationBarURL
     * @return NavigationBarの色表示を返す
     */
    public final ContentsConfig.NavigationBarRule getNavigationBarRule(String url) {
        ContentsConfig.NavigationBarRule rule = null;
        if (null != this.config) {
            if (null != url) {
                // Keys are regular expressions tried in the map's iteration order. The first one
                // found anywhere in the URL wins, and a key that fails to compile is skipped.
                for (Map.Entry<String, ContentsConfig.NavigationBarRule> entry : this.config.navigationBarRules.entrySet()) {
                    try {
                        Pattern pattern = Pattern.compile(entry.getKey());
                        if (pattern.matcher(url).find()) {
                            rule = entry.getValue();
                            break;
                        }
                    } catch (PatternSyntaxException e) {
                        continue;
                    }
                }
            }
        }
        // Without a config, a URL or a match, the rule is built from statusBarColor, so callers
        // always receive a non-null rule.
        return null == rule ? new ContentsConfig.NavigationBarRule(this.statusBarColor) : rule;
    }

    @Override
    public final void onExtractProgress(File source, File destination, int value1, int value2) {

    }

    /**
     * StatusBarの色を取得する
     *
     * @param url StatusBarURL
     * @return StatusBarの色表示を返す
     */
    public final ContentsConfig.StatusBarRule getStatusBarRule(String url) {
        ContentsConfig.StatusBarRule rule = null;
        if (null != this.config) {
            if (null != url) {
                // Uses the same first-match search as getNavigationBarRule, applied to the status
                // bar rules.
                for (Map.Entry<String, ContentsConfig.StatusBarRule> entry : this.config.statusBarRules.entrySet()) {
                    try {
                        Pattern pattern = Pattern.compile(entry.getKey());
                        if (pattern.matcher(url).find()) {
                            rule = entry.getValue();
                            break;
                        }
                    } catch (PatternSyntaxException e) {
                        continue;
                    }
                }
            }
        }
        return null == rule ? new ContentsConfig.StatusBarRule(this.statusBarColor) : rule;
    }

    /**
     * 登録されているコンテンツが有効な場合は真を、無効な場合は偽を返します。
     * <p>
     * 検証内容は次のとおりです。
     *   <ul>
     *       <li>ディレクトリが存在していること</li>
     *       <li>バージョンが15より大きいこと もしくは バージョンが15であり、ハッシュが指定値と一致すること</li>
     *   </ul>
     * </p>
     *
     * @param context コンテキスト
     * @return boolean値　このメソッドの処理結果、有効なコンテンツが登録されていれば真を、そうでなければ偽を返します。
     */
    public final boolean isCurrentContentsValid(Context context) {
        boolean result = false;

        File dir = null;
        if (null != this.currentDigest && -1 != this.currentVersion) {
            dir = getContentsDir(this.currentVersion, context, this.currentDigest);
        }
        if (null != dir) {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    result = true;
                } else {
                    // A path that exists but is not a directory leaves the result false and is
                    // passed to listDeletedFiles.
                    FileUtilities.listDeletedFiles(dir, false);
                }
            }
        }

        // ディレクトリが有効でも、バージョンが15未満の場合や、
        // バージョンが15でダイジェストが期待値と一致しない場合は無効と判断します。
        if (result && !(15 < this.currentVersion
                || (15 == this.currentVersion && this.expectedDigest.equals(this.currentDigest)))) {
            // Examples with an existing directory: version 16 stays valid, version 15 is valid
            // only if currentDigest equals expectedDigest, and version 14 is invalid.
            result = false;
        }

        return result;
    }

    /**
     * Configファイルを読み込む
     *
     * @param context ConfigURLのコンテキスト
     */
    public final void loadConfig(Context context) {
        File configJsonFile = null;
        if (null != this.currentDigest && -1 != this.currentVersion) {
            File contentsDir = getContentsDir(this.currentVersion, context, this.currentDigest);
            configJsonFile = new File(contentsDir, "contents.config.json");
        }
        JSONObject configJsonObject = null;
        // A missing file, a read error or a JSON error leaves configJsonObject null, and an empty
        // object is used in its place.
        if (null != configJsonFile && configJsonFile.isFile()) {
            FileReader reader = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                reader = new FileReader(configJsonFile);
                char[] buffer = new char[4096];
                // Reads in 4096-character chunks and appends only the characters actually read.
                while (reader.ready()) {
                    int n = reader.read(buffer);
                    if (0 < n) {
                        stringBuilder.append(buffer, 0, n);
                    }
                }
                configJsonObject = new JSONObject(stringBuilder.toString());
            } catch (IOException e) {
            } catch (JSONException e) {
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        final JSONObject safeObject;
        if (null == configJsonObject) {
            safeObject = new JSONObject();
        } else {
            safeObject = configJsonObject;
        }

        // Config is replaced on every call, so it is non-null afterwards whenever the
        // ContentsConfig constructor returns; startServer relies on this.
        this.config = new ContentsConfig(context, safeObject);

        // ローカルの通知状態を合わせます
        BaseNotification.getInstance().cleanupChannels(context);
    }

    /**
     * リッスンポート番号を取得します。
     * <p>
     * 中断中の場合はリッスンを再開し、リッスン中の場合はそのポート番号を返します。
     * </p>
     * <p>
     * どちらでもない場合、サーバーを開始します。
     * </p>
     * @param context アプリケーションのコンテキスト
     * @return リッスンポート番号
     */
    public final int getServerPort(Context context) {
        // When there is no server, or it is neither suspended nor listening, this falls back to
        // startServer on port 0. Resumed and listening ports are stored in serverPort, while
        // startServer's early -1 returns leave serverPort at 0.
        LocalContentsServer contentsServer = this.contentsServer;
        if (null != contentsServer) {
            if (contentsServer.isSuspended()) {
                this.serverPort = this.contentsServer.resumeListening();
                return this.serverPort;
            } else if (this.contentsServer.isListening()) {
                this.serverPort = this.contentsServer.getListenPortNumber();
                return this.serverPort;
            }
        }
        return startServer(context, 0);
    }

    /**
     * 内蔵コンテンツ配信サーバーを開始します。
     * <p>
     * 渡されたポート番号でサーバーを起動します。
     * 既に起動中の場合は一度停止してから起動します。
     * </p>
     * <p>
     * 失敗した場合は、-1を返します。
     * </p>
     *
     * @param context コンテキスト
     * @param port リッスンするポート番号
     * @return ポート番号、失敗した場合は-1を返し、それ以外は有効なポート番号を返します。
     */
    public final int startServer(Context context, int port) {
        // Cancels any pending suspension so it cannot reach the server started below.
        this.handler.removeCallbacks(this.stopServerTask);

        LocalContentsServer contentsServer = this.contentsServer;
        if (null != contentsServer) {
            if (contentsServer.isListening()) {
                this.contentsServer.stopListening();
            }
            this.contentsServer = null;
        }
        // Reset before any failure path, so a failed start leaves serverPort at 0 while the method
        // returns -1.
        this.serverPort = 0;

        File contentsDirectory = null;
        if (null != this.currentDigest && -1 != this.currentVersion) {
            contentsDirectory = getContentsDir(this.currentVersion, context, this.currentDigest);
        }
        if (null == contentsDirectory) {
            return -1;
        }

        // Reloads config from the current contents on every start, so redirects, index files and
        // the document root always follow the active version.
        this.loadConfig(context);
        if (null == this.config) {
            return -1;
        }

        File documentRoot = new File(contentsDirectory, this.config.documentRoot).getAbsoluteFile();
        try {
            LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
            {
                // A missing or non-directory document root throws into the catch below, and the
                // method returns -1.
                if (!documentRoot.exists() || !documentRoot.isDirectory()) {
                    throw new FileNotFoundException();
                }
                builder.rootPath = documentRoot.getCanonicalPath();
            }
            builder.tlsEnabled = false;
            builder.publicAccess = false;
            for (ContentsConfig.UrlRedirectRule rule : this.config.urlRedirectRules) {
                // Each redirect rule becomes a pattern and target pair, added in config order.
                builder.pathRules.add(new String[] { rule.pattern, rule.redirectUrl });
            }
            for (String fileName : this.config.indexFiles) {
                builder.indexFiles.add(fileName);
            }

            this.contentsServer = builder.build();
            this.serverPort = this.contentsServer.startListening(port);
            return this.serverPort;

        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * ファイルの絶対パスを、ルート名（cache、external-cache、files、contents）からの相対パスに変換します。
     *
     * @param context コンテキスト
     * @param file Fileオブジェクト
     * @return Fileオブジェクト、いずれのルートにも属さない場合はnull
     */
    public final File toContentsPath(Context context, File file) {
        // Inverse of resolveFile's file: form. For example, with cacheDir /d/cache, the file
        // /d/cache/a/b gives the relative path "/a/b", and File("cache", "/a/b") yields cache/a/b.
        File cacheDir = context.getCacheDir();
        File externalCacheDir = context.getExternalCacheDir();
        File filesDir = context.getFilesDir();
        File contentsDir = null;
        if (null != this.currentDigest && -1 != this.currentVersion) {
            contentsDir = getContentsDir(this.currentVersion, context, this.currentDigest);
        }

        String relativePath;
        String root;
        String path = file.getAbsolutePath();
        // Roots are checked in the order cache, external-cache, files, contents using a plain
        // string prefix test, so the first root that matches wins.
        if (path.startsWith(cacheDir.getAbsolutePath())) {
            relativePath = path.substring(cacheDir.getAbsolutePath().length());
            root = "cache";
        } else if (null != externalCacheDir
                && path.startsWith(externalCacheDir.getAbsolutePath())) {
            relativePath = path.substring(externalCacheDir.getAbsolutePath().length());
            root = "external-cache";
        } else if (path.startsWith(filesDir.getAbsolutePath())) {
            relativePath = path.substring(filesDir.getAbsolutePath().length());
            root = "files";
        } else if (null != contentsDir
                && path.startsWith(contentsDir.getAbsolutePath())) {
            relativePath = path.substring(contentsDir.getAbsolutePath().length());
            root = "contents";
        } else {
            return null;
        }

        return new File(root, relativePath);
    }

    public final void setState(ContentsState state) {
        // Setting the same state again does nothing.
        if (this.state == state) {
            return;
        }
        this.state = state;
    }
}

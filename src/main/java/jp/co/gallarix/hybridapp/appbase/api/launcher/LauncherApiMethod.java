/*
 * Runs one launcher API call from script and answers it through the Launcher's fireEvent or
 * reportErrorCode, keyed by callbackId. The type code fixed at construction picks the action. Type
 * 0 reports whether a URL has a real handler, 1 opens a URL in another app with optional header
 * extras, 2 starts an intent parsed by the Launcher, and 3 reports whether such an intent
 * resolves. Any other code opens the URL in the in-app WebViewActivity with toolbar options. Every
 * branch reports code 1 for bad arguments before any side effect, and casts the Launcher's context
 * to an Activity.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.emoji2.text.n_2;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherApiMethod implements ApiExecutor.ObjectArgsMethod {

    /**
     * Chooses the branch in invoke: 0 to 3 are separate actions and every other value falls to the
     * content browser branch.
     */
    public final int type;
    /**
     * Supplies the context, argument parsing and the reply channel that all branches share.
     */
    public final Launcher launcher;

    public LauncherApiMethod(Launcher launcher, int type) {
        this.type = type;
        this.launcher = launcher;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        switch (type) {
            case 0: {
                // URL を開けるアプリが存在するかを返す
                String url;
                try {
                    // A missing or non-string url throws here, so the caller gets error code 1 and
                    // nothing is resolved.
                    url = JSONUtilities.getStringRequired("url", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportErrorCode(1, callbackId);
                    return;
                }
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Context context = (Activity) launcher.context;
                    // The intent is only resolved, never started, so this branch stays a pure
                    // query.
                    ComponentName name = new Intent(Intent.ACTION_VIEW, uri)
                            .resolveActivity(context.getPackageManager());
                    // A match to the system fallback activity counts as no handler, so a URL that
                    // only that stub would take reports false.
                    launcher.fireEvent(callbackId, name != null
                            && !"{com.android.fallback/com.android.fallback.Fallback}".equals(name.toShortString()));
                    return;
                }
                launcher.reportErrorCode(1, callbackId);
                return;
            }
            case 1: {
                // URL を外部アプリで開く
                String url;
                JSONObject headers;
                Bundle headerBundle = null;
                try {
                    url = JSONUtilities.getStringRequired("url", args).get();
                    // headers is optional; when it is absent this gives null and no extra is
                    // attached.
                    headers = JSONUtilities.getObjectOption("headers", args).orNull();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportErrorCode(1, callbackId);
                    return;
                }
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    if (headers != null) {
                        try {
                            // Converting before the intent is built means a malformed headers
                            // object ends with code 1 before anything is started.
                            headerBundle = JSONUtilities.toBundle(headers);
                        } catch (JSONException e) {
                            launcher.reportErrorCode(1, callbackId);
                            return;
                        }
                    }
                    Activity activity = (Activity) launcher.context;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (headerBundle != null) {
                        // The headers travel as a Bundle extra under this key for the receiving
                        // app to read.
                        intent.putExtra("com.android.browser.headers", headerBundle);
                    }
                    try {
                        // Success is reported only after startActivity returns; when no app
                        // accepts the intent the caller gets 1000 instead.
                        activity.startActivity(intent);
                        launcher.fireEvent(callbackId);
                    } catch (ActivityNotFoundException e) {
                        launcher.reportErrorCode(1000, callbackId);
                    }
                    return;
                }
                launcher.reportErrorCode(1, callbackId);
                return;
            }
            case 2: {
                // アプリを起動する
                boolean requestForResult;
                try {
                    // Defaults to false when the key is absent, so no result is awaited unless the
                    // script asks for one.
                    requestForResult = JSONUtilities.getBooleanOrDefault(args, "requestForResult", Boolean.FALSE).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportErrorCode(1, callbackId);
                    return;
                }
                // A null intent means the arguments did not describe a target, which yields code
                // 1.
                Intent intent = launcher.parseIntent(args);
                if (intent != null) {
                    Context context = launcher.context;
                    if (requestForResult) {
                        // 起動結果を受け取る
                        LaunchAppResultCallback callback = new LaunchAppResultCallback(launcher, callbackId);
                        // The callback carries callbackId, so on this path the reply comes with
                        // the launched activity's result rather than right away.
                        ApiTask task = new ApiTask(launcher, intent, callback, 1);
                        ((Activity) context).runOnUiThread(task);
                        return;
                    }
                    n_2 task = new n_2(launcher, intent, callbackId, 3);
                    ((Activity) context).runOnUiThread(task);
                    return;
                }
                launcher.reportErrorCode(1, callbackId);
                return;
            }
            case 3: {
                // アプリを起動できるかを返す
                Intent intent = launcher.parseIntent(args);
                if (intent == null) {
                    launcher.reportErrorCode(1, callbackId);
                } else {
                    PackageManager packageManager = ((Activity) launcher.context).getPackageManager();
                    boolean launchable;
                    // An explicit component is looked up directly; the fallback check is needed
                    // only for implicit intents.
                    if (intent.getComponent() != null) {
                        launchable = intent.resolveActivityInfo(packageManager, 0) != null;
                    } else {
                        ComponentName name = intent.resolveActivity(packageManager);
                        launchable = name != null
                                && !"{com.android.fallback/com.android.fallback.Fallback}".equals(name.toShortString());
                    }
                    launcher.fireEvent(callbackId, launchable);
                }
                return;
            }
            default: {
                // コンテンツブラウザで URL を開く
                String url;
                JSONObject topToolBar = null;
                JSONObject bottomToolBar;
                try {
                    url = JSONUtilities.getStringRequired("url", args).get();
                    // toolBar, top and bottom are all optional, and an absent one leaves that bar
                    // unset; IllegalArgumentException is also mapped to code 1 here.
                    JSONObject toolBar = JSONUtilities.getObjectOption("toolBar", args).orNull();
                    if (toolBar != null) {
                        topToolBar = JSONUtilities.getObjectOption("top", toolBar).orNull();
                        bottomToolBar = JSONUtilities.getObjectOption("bottom", toolBar).orNull();
                    } else {
                        bottomToolBar = null;
                    }
                } catch (JSONException | NoSuchElementException | IllegalArgumentException e) {
                    launcher.reportErrorCode(1, callbackId);
                    return;
                }
                ContentsWebViewOption.Builder builder = new ContentsWebViewOption.Builder();
                Context context = launcher.context;
                BaseActivity activity = (BaseActivity) context;
                // One density value is passed to setToolBarOption for both bars.
                float density = activity.getResources().getDisplayMetrics().density;
                try {
                    if (topToolBar != null) {
                        // The last argument tells setToolBarOption whether it sets the top bar
                        // (true) or the bottom bar (false).
                        Launcher.setToolBarOption(activity, builder, topToolBar, density, true);
                    }
                    if (bottomToolBar != null) {
                        Launcher.setToolBarOption(activity, builder, bottomToolBar, density, false);
                    }
                } catch (JSONException | NoSuchElementException e) {
                    launcher.reportErrorCode(1, callbackId);
                    return;
                }
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    BaseActivity.LaunchMode launchMode = activity.launchMode;
                    // 内部起動やランチャー API から開かれた画面からは開かない
                    if (launchMode != BaseActivity.LaunchMode.INTERNAL
                            && launchMode != BaseActivity.LaunchMode.LAUNCHER_API) {
                        // An explicit intent to WebViewActivity, with a custom action and the
                        // built options under webview_options.
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.setAction("action.VIEW_LAUNCHER");
                        intent.setData(uri);
                        intent.putExtra("webview_options", builder.build());
                        ContentBrowserResultCallback callback = new ContentBrowserResultCallback(launcher, callbackId);
                        // Started for a result so that ContentBrowserResultCallback can answer
                        // callbackId when the activity returns.
                        ApiTask task = new ApiTask(launcher, intent, callback, 1);
                        ((Activity) context).runOnUiThread(task);
                        return;
                    }
                    // Code 1003 means the request came from a screen that was itself opened
                    // internally or by this API.
                    launcher.reportErrorCode(1003, callbackId);
                    return;
                }
                launcher.reportErrorCode(1, callbackId);
                return;
            }
        }
    }
}

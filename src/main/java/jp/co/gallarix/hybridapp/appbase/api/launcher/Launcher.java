/*
 * Implements the launcher API: the constructor registers five object-argument methods, each a
 * LauncherApiMethod whose integer picks its behaviour. Two helpers feed them: the static
 * setToolBarOption turns a page's toolbar JSON into ContentsWebViewOption.Builder settings, with a
 * default for every missing value, and parseIntent turns launchApp or canLaunchApp arguments into
 * an Intent, or null when they are unusable.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewToolBarButton;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher API: opens URLs and apps, and the content browser.
 */
public final class Launcher extends ApiExecutor {

    /**
     * Reads one side of the content browser's toolbar: "buttons" [{title, action}] with action
     * back, forward, reload or close, "height" in dp (44), "alignment" (space-around), "rowCount"
     * (1), "columnCount" (buttons per row), "textTruncate" (end) and "layoutWeights". Bad values
     * throw JSONException.
     */
    public static void setToolBarOption(BaseActivity activity, ContentsWebViewOption.Builder builder, JSONObject toolBar, float density, boolean top) throws JSONException {
        JSONArray items = toolBar.optJSONArray("buttons");
        // No buttons array means a toolbar with no buttons rather than an error.
        int count = items != null ? items.length() : 0;
        ContentsWebViewToolBarButton[] buttons = new ContentsWebViewToolBarButton[count];
        for (int i = 0; i < count; i++) {
            // getJSONObject and getString throw JSONException for a non-object entry or a missing
            // action, and it reaches the caller.
            JSONObject item = items.getJSONObject(i);
            String action = item.getString("action");
            // String.matches tests the whole string, so "backward" or "Back" is rejected.
            if (!action.matches("back|forward|reload|close")) throw new JSONException("unknown action: " + action);
            // A missing title falls back to the action name, e.g. "reload".
            buttons[i] = new ContentsWebViewToolBarButton(item.optString("title", action), action);
        }
        // rowCount is at least 1, which also keeps the division below from being by zero.
        int rowCount = Math.max(1, toolBar.optInt("rowCount", 1));
        // The default rounds up: 5 buttons over 2 rows gives (5 + 2 - 1) / 2 = 3 columns, and 0
        // buttons gives 1; an explicit columnCount is taken unchanged.
        int columnCount = toolBar.optInt("columnCount", Math.max(1, (count + rowCount - 1) / rowCount));
        JSONArray weights = toolBar.optJSONArray("layoutWeights");
        try {
            // height is in dp and converted to px here, so the default 44 at density 2.0 becomes
            // 88; failed enum lookups throw IllegalArgumentException, rethrown below as
            // JSONException so callers handle one exception type.
            builder.setToolBar(top,
                    ContentsWebViewOption.ToolBarButtonAlignment.of(toolBar.optString("alignment", "space-around")),
                    (float) toolBar.optDouble("height", 44) * density, rowCount, columnCount,
                    ContentsWebViewOption.ToolBarTextTruncate.of(toolBar.optString("textTruncate", "end")),
                    weights != null ? JSONUtilities.toIntArray(weights) : null, buttons);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public Launcher(Context context) {
        super(context);
        // The type selects the branch of LauncherApiMethod.
        registerObjectArgsMethod("canOpenURL", new LauncherApiMethod(this, 0));
        registerObjectArgsMethod("openURL", new LauncherApiMethod(this, 1));
        registerObjectArgsMethod("launchApp", new LauncherApiMethod(this, 2));
        registerObjectArgsMethod("canLaunchApp", new LauncherApiMethod(this, 3));
        registerObjectArgsMethod("openContentBrowser", new LauncherApiMethod(this, 4));
    }

    /**
     * Builds the intent of launchApp and canLaunchApp from "packageName", "className", "action",
     * "url", "type", "categories" and "extras". A package alone means its launcher activity.
     * Returns null when none of package, action and url is given, or a value has the wrong type.
     */
    public final Intent parseIntent(JSONObject args) {
        try {
            String packageName = JSONUtilities.getStringOptional("packageName", args).orNull();
            String className = JSONUtilities.getStringOptional("className", args).orNull();
            String action = JSONUtilities.getStringOptional("action", args).orNull();
            String url = JSONUtilities.getStringOptional("url", args).orNull();
            String type = JSONUtilities.getStringOptional("type", args).orNull();
            JSONArray categories = JSONUtilities.getArrayOption("categories", args).orNull();
            JSONObject extras = JSONUtilities.getObjectOption("extras", args).orNull();
            // With no package, action or URL there is nothing to target, so no Intent is built.
            if (packageName == null && action == null && url == null) return null;
            // An explicit action wins; otherwise a URL means ACTION_VIEW and a package alone
            // ACTION_MAIN, e.g. {"packageName": "p"} becomes MAIN with package p and
            // CATEGORY_LAUNCHER.
            Intent intent = new Intent(action != null ? action : url != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
            // setDataAndType sets both at once because Intent.setData and setType each clear the
            // other.
            if (url != null || type != null) intent.setDataAndType(url != null ? Uri.parse(url) : null, type);
            if (packageName != null) {
                // className makes the intent explicit for that component; without it setPackage
                // only limits resolution to the package.
                if (className != null) intent.setClassName(packageName, className);
                else intent.setPackage(packageName);
                if (action == null && url == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            if (categories != null) {
                for (int i = 0; i < categories.length(); i++) intent.addCategory(categories.getString(i));
            }
            if (extras != null) intent.putExtras(JSONUtilities.toBundle(extras));
            return intent;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

}

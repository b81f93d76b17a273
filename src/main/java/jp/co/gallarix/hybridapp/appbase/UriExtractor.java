/*
 * Pulls a notification's click URL out of its Bundle; a null Bundle throws NullPointerException,
 * while an absent or differently typed extra yields null.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.os.Bundle;

/**
 * 通知のBundleからクリックURLをUriとして取り出します（API 33以降の型付き取得）。
 */
public final class UriExtractor {

    /**
     * @param data 通知のBundle
     * @return the "native_notification_click_url" extra as a Uri, or null when absent or of another type
     */
    public static Uri extractUri(Bundle data) {
        return data.getParcelable("native_notification_click_url", Uri.class);
    }
}

/*
 * Answers a WebView geolocation request from the outcome of a runtime permission request, using
 * the origin and callback kept from that request.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.webkit.GeolocationPermissions;

import java.util.Map;

/**
 * 位置情報取得要求に対するレスポンスを処理します。
 */
public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    /**
     * 保持している位置情報取得要求に対する応答を行います。
     * @param origin WebView に要求を渡した URI
     * @param callback {@link WebView} に位置情報要求を渡したインスタンス
     */
    public GeolocationPermissionHandler(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onRequestPermissionsResult(Map map) {
        Map<String, Boolean> permissions = (Map<String, Boolean>) map;

        Boolean allowed = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
        // A missing or null ACCESS_FINE_LOCATION entry counts as denied, and false as the third
        // argument tells the WebView not to remember this decision.
        this.callback.invoke(this.origin, allowed != null && allowed, false);
    }
}

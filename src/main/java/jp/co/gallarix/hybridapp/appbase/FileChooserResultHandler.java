/*
 * Delivers the outcome of a file chooser activity to the API bridge of the given client, either at
 * once or as a pending result. Mode 0 turns an OK result's data URI into a string, while any other
 * mode always reports null. When the bridge has no result callback yet, the value is parked in
 * pendingResult with hasPendingResult set, for later delivery.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

/**
 * ファイル選択ダイアログの選択結果を処理します。
 */
public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final ContentsWebViewClient client;

    public final int mode;

    /**
     * 選択ダイアログの選択結果をハンドリングします。
     * @param client {@link WebView} からのイベントを処理する {@link WebViewClient} の実装
     * @param mode 0 なら選択結果を渡し、それ以外は結果なしとして扱います。
     */
    public FileChooserResultHandler(ContentsWebViewClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        int mode = this.mode;
        ContentsWebViewClient client = this.client;
        switch (mode) {
            case 0:
                String file = null;

                // file stays null unless the result code is RESULT_OK and the intent carries a data
                // URI.
                if (Activity.RESULT_OK == result.getResultCode()) {
                    Intent intent = result.getData();
                    if (null != intent) {
                        Uri uri = intent.getData();
                        if (null != uri) {
                            file = uri.toString();
                        }
                    }
                }

                // With a callback present, the pending fields are cleared before sendResult so an
                // older parked value is not delivered again; without one, the new value overwrites
                // any earlier pending value.
                if (client.apiBridge.resultCallback == null) {
                    client.apiBridge.hasPendingResult = true;
                    client.apiBridge.pendingResult = file;
                } else {
                    client.apiBridge.hasPendingResult = false;
                    client.apiBridge.pendingResult = null;
                    client.apiBridge.sendResult(file);
                }
                break;
            default:
                // Same hand-off as mode 0, with null as the result.
                if (client.apiBridge.resultCallback == null) {
                    client.apiBridge.hasPendingResult = true;
                    client.apiBridge.pendingResult = null;
                } else {
                    client.apiBridge.hasPendingResult = false;
                    client.apiBridge.pendingResult = null;
                    client.apiBridge.sendResult(null);
                }
        }
    }
}

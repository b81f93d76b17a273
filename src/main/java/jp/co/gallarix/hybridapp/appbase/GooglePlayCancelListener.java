package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

/**
 * 「Google Play services」インストールを促すダイアログがキャンセルされたときの処理
 */
public final class GooglePlayCancelListener implements DialogInterface.OnCancelListener {
    public final BaseActivity activity;
    public IGooglePlayServicesPlugin plugin;

    /**
     * ダイアログのキャンセル時に処理を実行するリスナーを生成します。
     * @param context キャンセル時に処理を実行する Activity
     * @param plugin Google Services 系の処理を実装したプラグインクラス
     */
    public GooglePlayCancelListener(BaseActivity context, GooglePlayServicesPluginImpl plugin) {
        activity = context;
    }

    /**
     * ダイアログのコールバック処理を実行します。
     * ユーザーがダイアログ外のエリアをタッチした場合などに発火します。
     * @param dialog Google Play services インストールを促すダイアログ
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel, such as a touch outside the dialog, still goes on to installContents on the
        // activity and does not stop the app.
        activity.installContents();
    }
}

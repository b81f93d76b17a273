/*
 * Answers a JavaScript dialog when one of its buttons is clicked, choosing confirm or cancel from
 * the mode; the clicked button is not consulted.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * JavaScript のダイアログでボタンが押されたとき、結果を JavaScript に返します。
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int mode;

    /**
     * 渡された結果をボタン押下時に確定／取り消しします。
     * @param result JavaScript メソッド呼び出しの結果
     * @param mode 0 と 2 は確定、1 は取り消し、それ以外は prompt の取り消し
     */
    public JsResultClickListener(JsResult result, int mode) {
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        JsResult result = this.result;
        switch (mode) {
            case 0:
                result.confirm();
                break;
            case 1:
                result.cancel();
                break;
            case 2:
                result.confirm();
                break;
            default:
                // Modes 0 and 2 both confirm. Any other mode casts to JsPromptResult, so it must
                // only be paired with a prompt result or it throws ClassCastException.
                JsPromptResult promptResult = (JsPromptResult) result;
                promptResult.cancel();
        }
    }
}

package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * JavaScript の prompt ダイアログで OK が押されたとき、入力値を結果として返します。
 */
public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    /**
     * 渡された結果とテキスト入力エリアを保持します。
     * @param result JavaScript メソッド呼び出しの結果
     * @param input  ユーザーの入力を受け取るテキスト入力ウィジェット
     */
    public PromptConfirmListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    /**
     * Prompt ダイアログの OK ボタンが押下された際の処理です。
     * ユーザーの入力を JavaScript に返します。
     * @param dialog 処理を実行する Prompt ダイアログ
     * @param which その他のダイアログアクション識別子
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read when OK is pressed. An empty field confirms an empty string and does
        // not cancel.
        String value = this.input.getText().toString();
        this.result.confirm(value);
    }
}

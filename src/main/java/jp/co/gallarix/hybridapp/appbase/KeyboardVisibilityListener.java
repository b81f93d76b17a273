package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * ソフトウェアキーボードの表示/非表示を取得するためにViewTreeObserverに登録するリスナー
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity activity;

    /**
     * 指定 Activity に対するキーボード表示状態イベントを監視します。
     * @param context 表示状態を監視する Activity
     */
    public KeyboardVisibilityListener(BaseActivity context) {
        activity = context;
    }

    /**
     * ソフトウェアキーボードの表示/非表示監視処理です。
     * 監視処理では、現在の RootView と Window の可視領域を比較し、
     * 差分と基準値から表示状態を判断します。
     * 入力を受け付けているかどうかは InputMethodManager で判定します。
     */
    @Override
    public final void onGlobalLayout() {
        // This runs on every global layout pass, so it returns at once when the content view is
        // not attached.
        View contentView = this.activity.findViewById(android.R.id.content);
        if (contentView == null) return;

        Rect visibleRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(visibleRect);

        View rootView = contentView.getRootView();
        int rootViewHeight = rootView.getHeight();
        // Example: with a root height of 2000 px and a visible bottom of 1200, the difference is
        // 800, which is above the 300 px threshold, so the keyboard counts as shown.
        int heightDiff = rootViewHeight - visibleRect.bottom;

        InputMethodManager manager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // While no view is accepting text, the keyboard counts as hidden.
        if (manager == null) return;

        // 差分が画面の高さの 15% を超えていればキーボード表示中とみなす
        boolean isKeyboardShown = manager.isActive() && manager.isAcceptingText() && heightDiff > (rootViewHeight * 0.15f);
        this.activity.liveData.f(isKeyboardShown);
    }
}

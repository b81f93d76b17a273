/*
 * Sets or clears one window flag on an Activity when run: mode 0 toggles FLAG_SECURE, which keeps
 * the window out of screenshots and non-secure displays, and any other mode toggles
 * FLAG_KEEP_SCREEN_ON.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * {@link Window} オブジェクトの属性を変更します。
 */
public final class WindowFlagSetter implements Runnable {
    public final Activity activity;
    public final boolean enabled;
    public final int mode;


    /**
     * 指定した Activity に関するフラグを有効化／無効化します。
     * @param activity フラグを設定する Activity
     * @param enabled 有効／無効
     * @param mode 0 なら画面キャプチャ禁止、それ以外は画面点灯維持のフラグを対象にします。
     */
    public WindowFlagSetter(Activity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean enabled = this.enabled;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 casts to BaseActivity, so a plain Activity throws ClassCastException
                // here; the other mode accepts any Activity.
                BaseActivity context = (BaseActivity) activity;
                Window window = context.getWindow();
                // addFlags and clearFlags touch only the named flag, leaving the window's other
                // flags as they are.
                if (enabled)
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                break;
            default:
                final Window l_window = activity.getWindow();
                if (enabled)
                    l_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    l_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}

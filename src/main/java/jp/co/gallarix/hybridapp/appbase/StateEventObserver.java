/*
 * Turns a boolean from the observed source into a named event on the fragment's API bridge: mode 0
 * sends keyboardshown or keyboardhidden, any other mode sends online or offline.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.y_2;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * キーボードの表示状態やネットワークの接続状態の変化を受け取るオブザーバ
 */
public final class StateEventObserver implements y_2 {
    public final int mode;
    public final ContentsFragment fragment;

    public StateEventObserver(ContentsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final void c(Object value) {
        int mode = this.mode;
        ContentsFragment fragment = this.fragment;
        switch (mode) {
            case 0:
                boolean isKeyboardShown = (boolean) value;
                // The bridge is read at each call, and while it is null the change is dropped
                // rather than queued.
                final ApiBridge bridge = fragment.apiBridge;
                if (bridge != null) bridge.dispatchEvent(isKeyboardShown ? "keyboardshown" : "keyboardhidden", null);
                break;
            default:
                boolean isOnline = (boolean) value;
                final ApiBridge apiBridge = fragment.apiBridge;
                if (apiBridge != null) apiBridge.dispatchEvent(isOnline ? "online" : "offline", null);
                break;
        }
    }

}

/*
 * Routes a result callback to the handler currently registered on the observer, then unregisters
 * it, so each handler receives at most one result. Mode 0 passes an ActivityResult to
 * activityResultHandler; any other mode passes a permission map to permissionsResultHandler.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * Activity の結果や権限要求の結果を、登録されたハンドラに渡します。
 */
public final class ResultDispatcher implements ActivityResultCallback {
    public final ContentsFragment.MyLifeCycleObserver observer;

    public final int mode;

    /**
     * @param observer 結果ハンドラを保持するオブザーバ
     * @param mode 0 なら Activity の結果、それ以外は権限要求の結果を扱います。
     */
    public ResultDispatcher(ContentsFragment.MyLifeCycleObserver observer, int mode) {
        this.mode = mode;
        this.observer = observer;
    }

    @Override
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public final void onActivityResult(Object value) {
        int mode = this.mode;
        ContentsFragment.MyLifeCycleObserver observer = this.observer;
        // Mode 0 expects an ActivityResult and other modes expect a Map. A value of the wrong type throws
        // ClassCastException.
        switch (mode) {
            case 0:
                final ContentsFragment.OnActivityResultHandler handler;
                ActivityResult result = (ActivityResult) value;
                handler = observer.activityResultHandler;
                if (handler != null) {
                    handler.onActivityResult(result);
                    // The field is cleared after the call, so a result arriving with no handler
                    // set is dropped, and a handler that registers a new one during its own call
                    // has it cleared too.
                    observer.activityResultHandler = null;
                }
                break;
            default:
                final Map<String, Boolean> map = (Map<String, Boolean>) value;
                final ContentsFragment.OnRequestPermissionsResultHandler permissionsHandler = observer.permissionsResultHandler;
                if (permissionsHandler != null) {
                    permissionsHandler.onRequestPermissionsResult(map);
                    // Cleared after the call for the same one-shot reason as in mode 0.
                    observer.permissionsResultHandler = null;
                }
                break;
        }
    }
}

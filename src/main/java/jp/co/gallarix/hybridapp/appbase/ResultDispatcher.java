package jp.co.gallarix.hybridapp.appbase;

import java.util.Map;

/**
 * Activity の結果や権限要求の結果を、登録されたハンドラに渡します。
 */
public final class ResultDispatcher implements androidx.activity.result.c_2 {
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
    public final void a(Object value) {
        int mode = this.mode;
        ContentsFragment.MyLifeCycleObserver observer = this.observer;
        // Mode 0 expects a b_2 and other modes expect a Map. A value of the wrong type throws
        // ClassCastException.
        switch (mode) {
            case 0:
                final ContentsFragment.OnActivityResultHandler handler;
                androidx.activity.result.b_2 result = (androidx.activity.result.b_2) value;
                handler = observer.activityResultHandler;
                if (handler != null) {
                    handler.onActivityResult(result);
                    // The handler is cleared after the call, so each handler runs once. A handler
                    // registered from inside the callback is cleared too.
                    observer.activityResultHandler = null;
                }
                break;
            default:
                final Map<String, Boolean> map = (Map<String, Boolean>) value;
                final ContentsFragment.OnRequestPermissionsResultHandler permissionsHandler = observer.permissionsResultHandler;
                if (permissionsHandler != null) {
                    permissionsHandler.onRequestPermissionsResult(map);
                    // The handler is cleared after the call, so each handler runs once. With no
                    // handler registered, the result is discarded.
                    observer.permissionsResultHandler = null;
                }
                break;
        }
    }
}

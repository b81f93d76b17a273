/*
 * Plugin with empty lifecycle hooks: onCreate, onDestroy and onReset do nothing, and both nested
 * listener interfaces declare no methods.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebasePlugin implements IPluginBase {
    //region method override
    @Override
    public final void
    onCreate(BaseApplication application) {
    }

    @Override
    public final void
    onDestroy(BaseApplication application) {
    }

    @Override
    public final void onReset() {
    }
    //endregion

    //region inner class
    public interface OnGetInstanceIdListener {
    }

    public interface OnInstanceIdDeletedListener {
    }
    //endregion
}

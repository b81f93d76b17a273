/*
 * Runs an activity-creation hook chosen by a number fixed at construction. Only kind 23 does
 * anything: it registers Media's pick launchers on each new activity, and every other kind is a
 * no-op.
 */
package callback;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.media.Media;

/**
 * An ApiClassSpec hook chosen by kind. Kind 23 (Media) binds Media's photo-picker launchers to
 * each activity as it is created.
 */
public final class SpecCallback implements ApiClassSpec.OnActivityCreate {

    public final int kind;

    public SpecCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCreate(BaseActivity activity) {
        if (kind == 23) Media.registerPickLaunchers(activity);
    }

}

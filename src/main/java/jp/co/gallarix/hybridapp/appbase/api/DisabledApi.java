/*
 * Placeholder executor that passes its Context to ApiExecutor and registers nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

/**
 * Stands for an API name nobody registered: it has no methods, so every call answers error 4.
 */
public final class DisabledApi extends ApiExecutor {

    public DisabledApi(Context context) {
        super(context);
    }

}

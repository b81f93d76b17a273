/*
 * Executor for the contents API; it only forwards its Context to ApiExecutor and registers
 * nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "contents" API. It registers no method, so every call answers error 4.
 */
public final class Contents extends ApiExecutor {

    public Contents(Context context) {
        super(context);
    }

}

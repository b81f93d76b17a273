/*
 * Executor for the console API that hands its Context to ApiExecutor and adds no methods of its
 * own.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "console" API. It registers no method, so every call answers error 4.
 */
public final class Console extends ApiExecutor {

    public Console(Context context) {
        super(context);
    }

}

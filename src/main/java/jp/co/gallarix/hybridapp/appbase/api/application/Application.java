/*
 * Executor for the application API; its constructor only passes the Context to ApiExecutor and
 * registers no method.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "application" API. It registers no method, so every call answers error 4.
 */
public final class Application extends ApiExecutor {

    public Application(Context context) {
        super(context);
    }

}

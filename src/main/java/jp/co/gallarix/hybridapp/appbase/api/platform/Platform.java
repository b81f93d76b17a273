/*
 * Holds its context through ApiExecutor and adds no method of its own, so nothing is ever
 * dispatched to it.
 */
package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "platform" API. It registers no method, so every call answers error 4.
 */
public final class Platform extends ApiExecutor {

    public Platform(Context context) {
        super(context);
    }

}

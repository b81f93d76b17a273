/*
 * Holds its context through ApiExecutor and adds no method of its own, so nothing is ever
 * dispatched to it.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "utilities" API. It registers no method, so every call answers error 4.
 */
public final class Utilities extends ApiExecutor {

    public Utilities(Context context) {
        super(context);
    }

}

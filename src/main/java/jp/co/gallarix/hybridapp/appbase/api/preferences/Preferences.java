/*
 * Holds its context through ApiExecutor and adds no method of its own, so no call is ever
 * dispatched to it.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "preferences" API. It registers no method, so every call answers error 4.
 */
public final class Preferences extends ApiExecutor {

    public Preferences(Context context) {
        super(context);
    }

}

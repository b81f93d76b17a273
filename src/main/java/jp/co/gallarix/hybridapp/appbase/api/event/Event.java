/*
 * Executor for the event API whose constructor only forwards the Context to ApiExecutor,
 * registering no methods.
 */
package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "event" API. It registers no method, so every call answers error 4.
 */
public final class Event extends ApiExecutor {

    public Event(Context context) {
        super(context);
    }

}

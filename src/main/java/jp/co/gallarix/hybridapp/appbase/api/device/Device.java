/*
 * Executor for the device API, built from a Context passed straight to ApiExecutor, with no
 * methods registered.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "device" API. It registers no method, so every call answers error 4.
 */
public final class Device extends ApiExecutor {

    public Device(Context context) {
        super(context);
    }

}

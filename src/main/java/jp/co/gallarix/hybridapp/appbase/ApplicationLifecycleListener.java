/*
 * Callback contract given a Context when the app is created, and told when it is destroyed.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

public interface ApplicationLifecycleListener {

    void onAppCreate(Context context);
    void onAppDestroy();
}

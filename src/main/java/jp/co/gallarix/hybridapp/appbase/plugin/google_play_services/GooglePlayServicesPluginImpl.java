/*
 * Asks a provider installer to update the security provider and reports the outcome to a
 * SecurityProviderUpdateListener. updateSecurityProvider checks its preconditions and starts an
 * InstallTask. The task reports back through the inner InstallerListener, which sorts failures
 * into recoverable and unrecoverable ones. A recoverable failure hands back this plugin, so the
 * caller can show the matching error with showErrorDialog. The lifecycle hooks are empty, so
 * nothing is kept between calls.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import providerinstaller.InstallListener;
import providerinstaller.InstallTask;
import providerinstaller.Installer;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.GooglePlayCancelListener;

import playservices.ApiAvailability;
import playservices.ApiAvailabilityLight;
import playservices.PlayServicesUtil;

public class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin {
    public final void showErrorDialog(Activity activity, int resultCode,
                                      GooglePlayCancelListener listener) {
        // The activity, result code and listener are passed straight through to the dialog call.
        ApiAvailability.instance.showErrorDialogFragment(activity, resultCode, 1000, listener);
    }

    @Override
    public final void updateSecurityProvider(Context context, SecurityProviderUpdateListener listener) {
        // A null listener is allowed: each adapter callback checks for null, and the results are
        // then dropped.
        InstallerListener installerListener = new InstallerListener(listener);
        // Reading the field makes sure the installer class is initialized.
        ApiAvailabilityLight availability = Installer.availability;
        // Both checks run before the task starts, so a bad call throws and no install is started.
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called on the UI thread");
        }
        // The call returns at once, and the outcome arrives later through installerListener.
        new InstallTask(context, installerListener).execute(new Void[0]);
    }

    public class InstallerListener implements InstallListener {
        public final SecurityProviderUpdateListener listener;

        public InstallerListener(SecurityProviderUpdateListener listener) { this.listener = listener; }

        @Override
        public final void onInstalled() {
            if (listener != null) listener.onUpdateSucceeded();
        }

        @Override
        public final void onInstallFailed(int resultCode, Intent intent) {
            // Reading the fields makes sure the availability classes are initialized.
            Object lock = ApiAvailability.lock;
            AtomicBoolean flag = PlayServicesUtil.flag;

            // 1, 2, 3 and 9 are the error codes the user can resolve
            if (!(resultCode == 1
                || resultCode == 2
                || resultCode == 3
                || resultCode == 9)) {
                if (listener != null)
                    listener.onUnrecoverableError();
            } else {
                if (listener != null)
                    listener.onRecoverableError(GooglePlayServicesPluginImpl.this, resultCode);
            }
        }
    }

    @Override
    public final void onCreate(BaseApplication app) { }

    @Override
    public final void onDestroy(BaseApplication app) { }

    @Override
    public final void onReset() { }
}

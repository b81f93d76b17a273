/*
 * Tests how the app start reacts to the result of the security provider installer. The installer's
 * static resultCode is set before each activity is built. Code 2 must show a dialog and keep the
 * contents at INIT until that dialog is cancelled. Codes 0 and 7 must install the contents without
 * any dialog, and only 0 sets BaseActivity.securityProviderUpdated. A final loop feeds codes 1 to
 * 20 straight to InstallerListener and sorts them into recoverable and unrecoverable.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.obdania.app.obdania.AppActivity;
import jp.co.obdania.app.obdania.AppStartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import providerinstaller.Installer;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesPluginImplTest {

    @After
    public void resetInstaller() {
        // resultCode is static, so it is set back to 0 for the tests that follow.
        Installer.resultCode = 0;
    }

    /** Starts the activity with the installer answering resultCode; the contents are not installed yet. */
    private static AppActivity start(int resultCode) {
        Installer.resultCode = resultCode;
        // These static flags survive earlier activities, so they are reset before setup() runs the
        // new activity through create, start and resume.
        BaseActivity.securityProviderUpdated = false;
        ContentsManager.getInstance().state = ContentsManager.ContentsState.INIT;
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void recoverableErrorShowsTheDialogWhoseCancelInstallsTheContents() throws Exception {
        AppActivity activity = start(2);
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper for up to 5 s until some dialog exists; if none appears,
        // getLatestDialog stays null and the next line throws a NullPointerException.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ContentsManager.ContentsState.INIT, ContentsManager.getInstance().state);
        dialog.cancel();
        // Only the cancel lets the start go on, and the provider is still not marked as updated
        // afterwards.
        assertNotNull(AppStartTest.startAndWait(activity, 20000));
        assertFalse(BaseActivity.securityProviderUpdated);
    }

    @Test
    public void successAndOtherErrorsInstallTheContents() throws Exception {
        assertNotNull(AppStartTest.startAndWait(start(0), 20000));
        assertTrue(BaseActivity.securityProviderUpdated);
        assertNotNull(AppStartTest.startAndWait(start(7), 20000));
        assertFalse(BaseActivity.securityProviderUpdated);
        assertNull(ShadowDialog.getLatestDialog());

        // Only 1, 2, 3 and 9 are resolvable; the other codes are not.
        final List<Integer> recoverable = new ArrayList<>();
        // A one-element array lets the anonymous listener increment a count that the test can
        // read.
        final int[] unrecoverable = {0};
        for (int code = 1; code <= 20; code++) {
            new GooglePlayServicesPluginImpl().new InstallerListener(new SecurityProviderUpdateListener() {
                public void onUpdateSucceeded() { }
                public void onRecoverableError(GooglePlayServicesPluginImpl p, int errorCode) { recoverable.add(errorCode); }
                public void onUnrecoverableError() { unrecoverable[0]++; }
            }).onInstallFailed(code, null);
        }
        assertEquals(Arrays.asList(1, 2, 3, 9), recoverable);
        // Twenty codes less the four recoverable ones leaves 16.
        assertEquals(16, unrecoverable[0]);
    }
}

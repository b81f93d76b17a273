// Stand-in for Google Play services' availability checker: its error dialog is a plain
// AlertDialog that reports a cancel to the caller's listener.
package playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ApiAvailability extends ApiAvailabilityLight {
    public static final Object lock = new Object();
    public static final ApiAvailability instance = new ApiAvailability();

    /**
     * Shows the error for the code (the requestCode is kept for a resolution the stand-in never
     * starts); cancelling the dialog, or its button, calls cancelListener.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(cancelListener)
                .show();
        // Always true, unlike Play services, which gives false and shows nothing when the code has
        // no error dialog, as for success.
        return true;
    }
}

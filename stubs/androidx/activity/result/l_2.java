// Stand-in for the activity library's PickVisualMediaRequest: what the system photo picker offers.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

public final class l_2 {
    /** The media type to offer. */
    public PickVisualMedia.VisualMediaType a;
}

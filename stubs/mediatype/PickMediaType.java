// Stand-in for the activity library's visual media type of a photo-picker request
// (PickVisualMedia.VisualMediaType): the kind of media the system photo picker offers.
package mediatype;

public abstract class PickMediaType {

    /**
     * The MIME filter given to the photo picker; null offers both images and videos.
     */
    public final String mimeType;

    PickMediaType(String mimeType) {
        this.mimeType = mimeType;
    }

}

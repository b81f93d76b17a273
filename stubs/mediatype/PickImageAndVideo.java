// Stand-in for the activity library's photo-picker media type offering images and videos (PickVisualMedia.ImageAndVideo).
package mediatype;

public final class PickImageAndVideo extends PickMediaType {

    public static final PickImageAndVideo INSTANCE = new PickImageAndVideo();

    private PickImageAndVideo() {
        super(null);
    }

}

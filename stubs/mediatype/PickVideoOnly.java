// Stand-in for the activity library's photo-picker media type offering videos only (PickVisualMedia.VideoOnly).
package mediatype;

public final class PickVideoOnly extends PickMediaType {

    public static final PickVideoOnly INSTANCE = new PickVideoOnly();

    private PickVideoOnly() {
        super("video/*");
    }

}

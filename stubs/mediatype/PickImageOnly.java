// Stand-in for the activity library's photo-picker media type offering images only (PickVisualMedia.ImageOnly).
package mediatype;

public final class PickImageOnly extends PickMediaType {

    public static final PickImageOnly INSTANCE = new PickImageOnly();

    private PickImageOnly() {
        super("image/*");
    }

}

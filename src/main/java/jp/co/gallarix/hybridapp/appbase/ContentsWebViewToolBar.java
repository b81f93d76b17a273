/*
 * Holds a toolbar's layout settings (button alignment, height, row and column counts, text
 * truncation, per-slot weights and buttons) and moves them through Android Parcels. writeToParcel
 * writes the fields in a fixed order. The Parcel constructor reads them back in that same order,
 * and CREATOR routes every parcel to that constructor. Both enums travel as their int value field
 * and are turned back into constants by explicit switches, so the two sides must change together.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

class ContentsWebViewToolBar implements Parcelable {

    public final float height;
    public final int rowCount;
    public final int columnCount;
    @NonNull
    public final ContentsWebViewOption.ToolBarButtonAlignment alignment;
    @NonNull
    public final ContentsWebViewOption.ToolBarTextTruncate textTruncate;
    public final int[] layoutWeights;
    public final ContentsWebViewToolBarButton[] buttons;

    public ContentsWebViewToolBar(@NonNull ContentsWebViewOption.ToolBarButtonAlignment alignment, float height, int rowCount, int columnCount,
                                  @NonNull ContentsWebViewOption.ToolBarTextTruncate textTruncate, int[] layoutWeights, ContentsWebViewToolBarButton[] buttons) {
        this.alignment = alignment;
        this.height = height;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.textTruncate = textTruncate;
        this.layoutWeights = layoutWeights;
        this.buttons = buttons;
    }

    public ContentsWebViewToolBar(Parcel in) {
        // writeToParcel stores alignment.value. These cases decode codes 0 to 4 as LEFT, CENTER,
        // RIGHT, SPACE_BETWEEN and SPACE_AROUND, so they work only while they agree with the
        // values declared in ContentsWebViewOption. Any other code throws IllegalArgumentException
        // and the parcel cannot be read.
        switch (in.readInt()) {
            case 0: {
                this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.LEFT;
                break;
            }
            case 1: {
                this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.CENTER;
                break;
            }
            case 2: {
                this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.RIGHT;
                break;
            }
            case 3: {
                this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_BETWEEN;
                break;
            }
            case 4: {
                this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_AROUND;
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        // Reads must follow the exact write order: alignment, height, rowCount, columnCount,
        // truncation, weights, buttons. Moving one read or write shifts every later field.
        this.height = in.readFloat();
        this.rowCount = in.readInt();
        this.columnCount = in.readInt();
        // Truncation codes 0 to 3 decode as NONE, START, END and MIDDLE. Any other code throws, as
        // with alignment.
        switch (in.readInt()) {
            case 0: {
                this.textTruncate = ContentsWebViewOption.ToolBarTextTruncate.NONE;
                break;
            }
            case 1: {
                this.textTruncate = ContentsWebViewOption.ToolBarTextTruncate.START;
                break;
            }
            case 2: {
                this.textTruncate = ContentsWebViewOption.ToolBarTextTruncate.END;
                break;
            }
            case 3: {
                this.textTruncate = ContentsWebViewOption.ToolBarTextTruncate.MIDDLE;
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        // These match writeIntArray and writeTypedArray, so a null array that was written comes
        // back as null rather than empty.
        this.layoutWeights = in.createIntArray();
        this.buttons = in.createTypedArray(ContentsWebViewToolBarButton.CREATOR);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        // The enums are written by their value field, not by ordinal, and decoded by the
        // constructor's switches.
        out.writeInt(this.alignment.value);
        out.writeFloat(this.height);
        out.writeInt(this.rowCount);
        out.writeInt(this.columnCount);
        out.writeInt(this.textTruncate.value);
        out.writeIntArray(this.layoutWeights);
        out.writeTypedArray(this.buttons, flags);
    }

    /**
     * Parcel and Bundle reads of this type create instances through this creator, which delegates
     * to the Parcel constructor.
     */
    public static final Creator<ContentsWebViewToolBar> CREATOR = new Creator<ContentsWebViewToolBar>()
    {
        @Override
        public ContentsWebViewToolBar createFromParcel(Parcel in)
        {
            return new ContentsWebViewToolBar(in);
        }

        @Override
        public ContentsWebViewToolBar[] newArray(int size)
        {
            return new ContentsWebViewToolBar[size];
        }
    };
}

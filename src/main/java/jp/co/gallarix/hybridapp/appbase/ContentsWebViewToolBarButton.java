/*
 * Title and action of one toolbar button, written to a Parcel as two strings so it can travel
 * inside ContentsWebViewOption.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * コンテンツブラウザのツールバーボタン. action は back, forward, reload, close のいずれかです.
 */
public final class ContentsWebViewToolBarButton implements Parcelable {
    public final String title;
    public final String action;

    public ContentsWebViewToolBarButton(String title, String action) {
        this.title = title;
        this.action = action;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(action);
    }

    public static final Creator<ContentsWebViewToolBarButton> CREATOR = new Creator<ContentsWebViewToolBarButton>() {
        @Override
        public ContentsWebViewToolBarButton createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the title
            // and the second the action, matching the order in writeToParcel.
            return new ContentsWebViewToolBarButton(in.readString(), in.readString());
        }

        @Override
        public ContentsWebViewToolBarButton[] newArray(int size) {
            return new ContentsWebViewToolBarButton[size];
        }
    };
}

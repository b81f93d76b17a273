/*
 * Holds the optional top and bottom toolbar settings of the content browser and carries them
 * across an Intent as a Parcelable. The Builder collects each side through setToolBar, which
 * builds a ContentsWebViewToolBar from the raw values, and build() wraps whatever was set; a side
 * never set stays null. writeToParcel and CREATOR must handle the two toolbars in the same order,
 * top first. The nested enums turn the page's lowercase names into constants whose Parcel value is
 * their position.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * コンテンツブラウザの表示オプション (上下のツールバー). Intent の "webview_options" で渡します.
 */
public final class ContentsWebViewOption implements Parcelable {

    /** ツールバーのボタン配置. value は Parcel に書く値です. */
    public enum ToolBarButtonAlignment {
        LEFT, CENTER, RIGHT, SPACE_BETWEEN, SPACE_AROUND;

        /**
         * value is the ordinal, e.g. LEFT 0 and SPACE_AROUND 4, so reordering the constants
         * changes the numbers written to the Parcel.
         */
        public final int value = ordinal();

        /** "left", "center", "right", "space-between", "space-around" から取得します. */
        public static ToolBarButtonAlignment of(String name) {
            // Locale.ROOT keeps the upper-casing independent of the device locale; "space-between"
            // becomes SPACE_BETWEEN, an unknown name throws IllegalArgumentException and a null
            // name throws NullPointerException.
            return valueOf(name.toUpperCase(java.util.Locale.ROOT).replace('-', '_'));
        }
    }

    /** ボタンタイトルの省略位置. value は Parcel に書く値です. */
    public enum ToolBarTextTruncate {
        NONE, START, END, MIDDLE;

        public final int value = ordinal();

        /** "none", "start", "end", "middle" から取得します. */
        public static ToolBarTextTruncate of(String name) {
            return valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }
    }

    public final ContentsWebViewToolBar topToolBar;
    public final ContentsWebViewToolBar bottomToolBar;

    public ContentsWebViewOption(ContentsWebViewToolBar topToolBar, ContentsWebViewToolBar bottomToolBar) {
        this.topToolBar = topToolBar;
        this.bottomToolBar = bottomToolBar;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // writeTypedObject writes a null marker first, so a missing toolbar comes back from
        // readTypedObject as null.
        out.writeTypedObject(topToolBar, flags);
        out.writeTypedObject(bottomToolBar, flags);
    }

    public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
        @Override
        public ContentsWebViewOption createFromParcel(Parcel in) {
            return new ContentsWebViewOption(in.readTypedObject(ContentsWebViewToolBar.CREATOR),
                    in.readTypedObject(ContentsWebViewToolBar.CREATOR));
        }

        @Override
        public ContentsWebViewOption[] newArray(int size) {
            return new ContentsWebViewOption[size];
        }
    };

    public static final class Builder {
        public ContentsWebViewToolBar topToolBar;
        public ContentsWebViewToolBar bottomToolBar;

        /**
         * 上 (top が true) または下のツールバーを設定します.
         * @param height ツールバーの高さ (px)
         */
        public final Builder setToolBar(boolean top, ToolBarButtonAlignment alignment, float height, int rowCount, int columnCount,
                                        ToolBarTextTruncate textTruncate, int[] layoutWeights, ContentsWebViewToolBarButton[] buttons) {
            ContentsWebViewToolBar toolBar = new ContentsWebViewToolBar(alignment, height, rowCount, columnCount, textTruncate, layoutWeights, buttons);
            // Calling again for the same side replaces the toolbar set earlier.
            if (top) topToolBar = toolBar;
            else bottomToolBar = toolBar;
            return this;
        }

        public final ContentsWebViewOption build() {
            return new ContentsWebViewOption(topToolBar, bottomToolBar);
        }
    }
}

package jp.co.gallarix.hybridapp.appbase;

/**
 * ビルド時の情報をコードから参照するためのクラスです。
 */
public final class BuildConfig {

    /**
     * AppBaseが何のアプリケーションの一部であるかを示す、applicationIdのリスト
     */
    public static final String[] applicationIds = new String[] {
        "jp.co.obdania.app.obdania",
    };

}

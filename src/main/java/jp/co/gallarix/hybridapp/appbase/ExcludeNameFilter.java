package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 除外するファイル名とマッチするか判定するフィルタ
 */
public final class ExcludeNameFilter implements FilenameFilter {
    public final int mode;
    public final Object value;

    /**
     * 渡された名前をファイル名とマッチングするフィルタです。
     * @param mode  0 なら value を除外するファイル名として、それ以外は {@link ContentsManager} として扱います。
     * @param value 除外するファイル名、または {@link ContentsManager}
     */
    public ExcludeNameFilter(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    /**
     * ファイルが指定したファイル名に一致するか判定します。
     * 文字列一致に加え、ディレクトリかどうかも判定しています。
     * @param dir FilenameFilter 実行元のディレクトリ
     * @param name マッチング対象の文字列
     * @return 一致した場合は false を、それ以外は true を返します。
     */
    @Override
    public final boolean accept(File dir, String name) {
        int mode = this.mode;
        Object value = this.value;
        switch (mode) {
            case 0:
                String excludeName = (String) value;
                // dir is the directory being listed, not the entry. An entry with the excluded
                // name is rejected whether it is a file or a directory.
                if (dir.isDirectory()) {
                    if (name.equals(excludeName)) return false;
                }
                return true;
            default:
                ContentsManager contentsManager = (ContentsManager) value;
                if (dir.isDirectory()) {
                    // currentDigest is read on every call, not captured at construction. While it
                    // is null, nothing is excluded.
                    if (name.equals(contentsManager.currentDigest)) return false;
                }

                return true;
        }
    }
}

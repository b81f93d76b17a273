package jp.co.gallarix.hybridapp;

import java.io.File;

/**
 * {@link ZipExtractor} の展開イベントを受け取ります。
 */
public interface ZipExtractorListener {

    /**
     * An entry is about to be extracted.
     */
    void onExtractStarted();

    /**
     * Progress of an entry: its source and destination, and the first two numeric values.
     */
    void onExtractProgress(File source, File destination, int value1, int value2);

    /**
     * Extraction ended: 0 done, 1 cancelled, any other value an error.
     */
    void onExtractEnded(int status);
}

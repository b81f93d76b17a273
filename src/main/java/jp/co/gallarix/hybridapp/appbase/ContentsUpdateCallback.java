package jp.co.gallarix.hybridapp.appbase;

/**
 * コンテンツ更新の完了コールバックです。
 */
public interface ContentsUpdateCallback {

    /**
     * The new contents were extracted and are now current.
     */
    void onUpdateSuccess();

    /**
     * Extraction failed or was cancelled; the current contents are unchanged.
     */
    void onUpdateFailed();
}

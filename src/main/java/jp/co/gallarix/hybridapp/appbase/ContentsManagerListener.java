package jp.co.gallarix.hybridapp.appbase;

/**
 * {@link ContentsManager} の状態変化を受け取ります。
 */
public interface ContentsManagerListener {

    /**
     * The local contents server's port changed (a failed start counts as a change).
     */
    void onServerPortChanged();
}

package jp.co.gallarix.hybridapp.appbase;

/**
 * {@link ContentsFragment} の処理を実行する Runnable です。
 */
public final class ContentsFragmentRunner implements Runnable {
    public final int mode;
    public final ContentsFragment fragment;


    /**
     * 指定した Fragment の処理を実行します。
     * @param fragment 処理を実行する Fragment
     * @param mode 処理の種別
     */
    public ContentsFragmentRunner(ContentsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ContentsFragment fragment = this.fragment;
        // Both branches make the same call on the fragment, so the mode value does not change what
        // runs.
        switch (mode) {
            case 0:
                fragment.loadUrl(fragment.pendingUrl);
                break;
            default:
                fragment.loadUrl(fragment.pendingUrl);
        }
    }
}

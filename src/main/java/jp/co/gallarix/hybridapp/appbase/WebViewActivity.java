package jp.co.gallarix.hybridapp.appbase;

/**
 * コンテンツブラウザ. ランチャー API が action.VIEW_LAUNCHER, URL, ツールバー設定 ("webview_options") で起動します.
 * 表示と操作は {@link BaseActivity} と {@link ContentsFragment} が行います.
 */
public class WebViewActivity extends BaseActivity {
}

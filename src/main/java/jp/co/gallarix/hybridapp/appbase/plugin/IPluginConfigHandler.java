package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * pluginの設定変更を処理するcallback インターフェース。
 * クラス宣言する際には、{@link IPluginBase}を継承する必要がある。
 */
public interface IPluginConfigHandler {
    /**
     * 設定変更があった場合に呼び出されるcallback。
     * {@link PluginClassSpec}で指定されたconfig keyの値が、変更されたconfigに含まれる場合に
     * このメソッドは呼ばれる。
     */
    void onConfigChanged();
}

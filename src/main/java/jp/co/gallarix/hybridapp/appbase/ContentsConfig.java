/*
 * Parses the contents configuration JSON once, in the constructor, into final fields and ordered
 * collections that the rest of the app reads. Scalars fall back to defaults, and arrays and
 * objects are walked entry by entry. An entry that is not an object, lacks a required key or has
 * an unparsable color is dropped rather than failing the whole parse. Status and navigation bar
 * rules take their default color from the ContentsManager singleton, so that instance must be
 * available before a config is built. The getters then answer per-channel and per-group lookups,
 * returning null or DEFAULT for an unknown id.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * コンテンツの設定ファイル（contents.config.json）の内容です。
 * <p>
 * Missing members take their defaults; a malformed entry is skipped. Rule maps keep the file's order.
 * </p>
 */
public final class ContentsConfig {

    public final String documentRoot; // ドキュメントルート（コンテンツディレクトリからの相対パス）
    public final String startPath; // 開始ページのパス（"/"始まり）
    /**
     * Holds only index.html when the key is absent; an explicit empty array leaves it empty, and
     * each item is read with optString.
     */
    public final ArrayList<String> indexFiles = new ArrayList<>();
    /**
     * Kept in the array's order, with one entry per object that has both pattern and redirectUrl.
     */
    public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();
    /**
     * Keyed by member name, in the order keys() returned them; the navigation bar, channel and
     * group maps below are filled the same way.
     */
    public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();
    public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();
    public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();
    public final LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
    public final LinkedHashMap<String, ChannelGroup> channelGroups = new LinkedHashMap<>();

    /**
     * @param context コンテキスト
     * @param json 設定ファイルのJSON（空のオブジェクトなら全て既定値）
     */
    public ContentsConfig(Context context, JSONObject json) {
        this.documentRoot = json.optString("documentRoot", "www");
        // For example, "main.html" becomes "/main.html", while "/main.html" is kept as it is.
        String path = json.optString("startPath", "/index.html");
        // The server URL is built as host + path, so the path must start with "/".
        this.startPath = path.startsWith("/") ? path : "/" + path;

        JSONArray array = json.optJSONArray("indexFiles");
        // Absent or not an array gives the single default, whereas the rule arrays below simply
        // stay empty in that case.
        if (null == array) {
            this.indexFiles.add("index.html");
        } else {
            for (int i = 0; i < array.length(); ++i) {
                this.indexFiles.add(array.optString(i));
            }
        }

        array = json.optJSONArray("urlRedirectRules");
        // The null check sits in the loop condition, so an absent array skips the loop without a
        // separate branch.
        for (int i = 0; null != array && i < array.length(); ++i) {
            JSONObject rule = array.optJSONObject(i);
            // Both keys must be present, and their values are kept as strings; the pattern is not
            // compiled or validated here.
            if (null != rule && rule.has("pattern") && rule.has("redirectUrl")) {
                this.urlRedirectRules.add(new UrlRedirectRule(rule.optString("pattern"), rule.optString("redirectUrl")));
            }
        }

        array = json.optJSONArray("backKeyRules");
        for (int i = 0; null != array && i < array.length(); ++i) {
            JSONObject rule = array.optJSONObject(i);
            if (null != rule) {
                // A missing pattern gives null and a missing consumes gives false; an invalid
                // regex does not drop the rule, because BackKeyRule turns it into a null pattern.
                this.backKeyRules.add(new BackKeyRule(rule.optString("pattern", null), rule.optBoolean("consumes")));
            }
        }

        // A rule without a color takes the theme's status bar color, as unmatched URLs do.
        int defaultColor = ContentsManager.getInstance().statusBarColor;
        JSONObject object = json.optJSONObject("statusBarRules");
        for (Iterator<String> keys = null == object ? null : object.keys(); null != keys && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject rule = object.optJSONObject(key);
            // The try covers parseColor, so a color that Color.parseColor rejects drops only this
            // rule and parsing continues with the next key.
            try {
                if (null != rule) {
                    this.statusBarRules.put(key, new StatusBarRule(parseColor(rule, defaultColor),
                            rule.optBoolean("hidden"), rule.optBoolean("overlay"),
                            "light".equals(rule.optString("style")) ? StatusBarStyle.LIGHT : StatusBarStyle.DARK));
                }
            } catch (IllegalArgumentException e) {
            }
        }
        object = json.optJSONObject("navigationBarRules");
        for (Iterator<String> keys = null == object ? null : object.keys(); null != keys && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject rule = object.optJSONObject(key);
            try {
                if (null != rule) {
                    // A navigation bar rule without a color also falls back to the same
                    // defaultColor read from the status bar setting.
                    this.navigationBarRules.put(key, new NavigationBarRule(parseColor(rule, defaultColor),
                            rule.optBoolean("hidden"), rule.optBoolean("overlay"),
                            "light".equals(rule.optString("style")) ? NavigationBarStyle.LIGHT : NavigationBarStyle.DARK));
                }
            } catch (IllegalArgumentException e) {
            }
        }

        object = json.optJSONObject("notificationChannels");
        for (Iterator<String> keys = null == object ? null : object.keys(); null != keys && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject channel = object.optJSONObject(key);
            if (null != channel) {
                // A missing name, description or group stays null; importance goes through
                // ChannelImportance.of, so a missing or unknown value becomes DEFAULT.
                this.channels.put(key, new Channel(channel.optString("name", null), channel.optString("description", null),
                        channel.optString("group", null), ChannelImportance.of(channel.optString("importance"))));
            }
        }
        object = json.optJSONObject("notificationChannelGroups");
        for (Iterator<String> keys = null == object ? null : object.keys(); null != keys && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject group = object.optJSONObject(key);
            if (null != group) {
                // Groups are stored on their own; nothing here checks that a channel's group id
                // has an entry in this map.
                this.channelGroups.put(key, new ChannelGroup(group.optString("name", null), group.optString("description", null)));
            }
        }
    }

    private static int parseColor(JSONObject rule, int defaultColor) {
        // "#RRGGBB" (or "#AARRGGBB"); anything else throws IllegalArgumentException.
        return rule.has("color") ? Color.parseColor(rule.optString("color")) : defaultColor;
    }

    /**
     * @return 通知チャンネル名、未設定の場合はnull
     */
    public String getChannelName(String channelId) {
        Channel channel = this.channels.get(channelId);
        // Gives null both for an unknown id and for a known channel that has no name.
        return null == channel ? null : channel.name;
    }

    public String getChannelDescription(String channelId) {
        Channel channel = this.channels.get(channelId);
        return null == channel ? null : channel.description;
    }

    public String getChannelGroupId(String channelId) {
        Channel channel = this.channels.get(channelId);
        return null == channel ? null : channel.group;
    }

    /**
     * @return 通知チャンネルの重要度、未設定の場合はDEFAULT
     */
    public ChannelImportance getChannelImportance(String channelId) {
        Channel channel = this.channels.get(channelId);
        // Unlike the string getters, an unknown id yields DEFAULT rather than null.
        return null == channel ? ChannelImportance.DEFAULT : channel.importance;
    }

    public String getGroupName(String groupId) {
        ChannelGroup group = this.channelGroups.get(groupId);
        return null == group ? null : group.name;
    }

    public String getGroupDescription(String groupId) {
        ChannelGroup group = this.channelGroups.get(groupId);
        return null == group ? null : group.description;
    }

    /**
     * URLリダイレクトルール（リクエストパスの正規表現 → リダイレクト先）
     */
    public static final class UrlRedirectRule {
        /**
         * The regex source as written in the file, kept uncompiled, unlike BackKeyRule, which
         * compiles its own pattern.
         */
        public final String pattern;
        public final String redirectUrl;

        public UrlRedirectRule(String pattern, String redirectUrl) {
            this.pattern = pattern;
            this.redirectUrl = redirectUrl;
        }
    }

    /**
     * バックキールール。pattern（URLの正規表現、不正な場合はnull）に一致したとき、consumesならbackbuttonイベントをページに送らず、バックキーをシステムに任せます。
     */
    public static final class BackKeyRule {
        public final Pattern pattern;
        public final boolean consumes;

        public BackKeyRule(String pattern, boolean consumes) {
            // A null source stays null and an invalid regex is caught and also gives null, so a
            // null pattern can mean either case.
            Pattern compiled = null;
            try {
                compiled = null == pattern ? null : Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
            }
            this.pattern = compiled;
            this.consumes = consumes;
        }
    }

    public enum StatusBarStyle {
        LIGHT,
        DARK
    }

    public enum NavigationBarStyle {
        LIGHT,
        DARK
    }

    /**
     * ステータスバーのルール
     */
    public static final class StatusBarRule {
        public final int color;
        public final boolean hidden;
        public final boolean overlay;
        public final StatusBarStyle style;

        /**
         * Shorthand for a visible, non-overlaid bar in DARK style.
         */
        public StatusBarRule(int color) {
            this(color, false, false, StatusBarStyle.DARK);
        }

        public StatusBarRule(int color, boolean hidden, boolean overlay, StatusBarStyle style) {
            this.color = color;
            this.hidden = hidden;
            this.overlay = overlay;
            this.style = style;
        }
    }

    /**
     * ナビゲーションバーのルール
     */
    public static final class NavigationBarRule {
        public final int color;
        public final boolean hidden;
        public final boolean overlay;
        public final NavigationBarStyle style;

        public NavigationBarRule(int color) {
            this(color, false, false, NavigationBarStyle.DARK);
        }

        public NavigationBarRule(int color, boolean hidden, boolean overlay, NavigationBarStyle style) {
            this.color = color;
            this.hidden = hidden;
            this.overlay = overlay;
            this.style = style;
        }
    }

    /**
     * 通知チャンネルの重要度（この順序がBaseNotification26の対応付けに使われます）
     */
    public enum ChannelImportance {
        UNSPECIFIED,
        NONE,
        MIN,
        LOW,
        DEFAULT,
        HIGH,
        MAX;

        /**
         * @return the value named (any case), DEFAULT for an unknown or empty name
         */
        public static ChannelImportance of(String name) {
            try {
                // Matching ignores case, so "High" becomes HIGH; the constructor passes
                // optString's result, which is never null, so only an empty or unknown name
                // reaches the catch, for example "urgent" becomes DEFAULT.
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return DEFAULT;
            }
        }
    }

    public static final class Channel {
        public final String name;
        public final String description;
        public final String group;
        public final ChannelImportance importance;

        public Channel(String name, String description, String group, ChannelImportance importance) {
            this.name = name;
            this.description = description;
            this.group = group;
            this.importance = importance;
        }
    }

    public static final class ChannelGroup {
        public final String name;
        public final String description;

        public ChannelGroup(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }
}

/*
 * Loads and serves the SDK's own ads. The L14 and L15 parsers replace the in-memory ad and
 * template lists and cache the raw JSON. The download methods and loadLotteryData fetch every
 * referenced file and track each in downloading; loadLotteryData also builds the per-location
 * table that pick draws from. At show time a weighted draw picks an ad and its template is matched
 * by ad_type. The downloaded template is then filled in, or for video a query string is built, and
 * passed to the handler's onSuccess. State is static and shared by every caller until
 * clearAllData.
 */
package jp.valdelix.sdk.common.adview;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自家広告のデータ。L14 の list は広告（own_ad_id, creative_id, ad_location, ad_model, ad_type, weight,
 * title, default_package, launch_class, target_url, image_url、動画広告は movie_url, poster_url）、
 * L15 の list はテンプレート（template_id, ad_type, html_url、動画用は parts）です。
 * 応答の JSON は丸ごと ValdelixCache に置き、画像・HTML・動画は StorageFileManager でダウンロードします。
 * テンプレートの {OWN_AD_ID} {CREATIVE_ID} {TITLE} {IMAGE} {TARGET_URL} {LOCATION} {VALIGN} を広告の値で埋めて
 * 表示用の HTML にします。広告は広告箇所ごとに weight の重みで抽選します。
 */
public class ValdelixAdViewOwn {

    private static final String L14_KEY = "ValdelixAdViewOwn_L14";
    private static final String L15_KEY = "ValdelixAdViewOwn_L15";
    /**
     * 86400 (60*60*24), given to ValdelixCache as each cached response's lifetime.
     */
    private static final long JSON_LIFETIME = 60L * 60 * 24;
    private static final Random random = new Random();

    private static volatile boolean initialized = false;
    private static volatile int externalAdDisplayStatus = 0;
    /**
     * The lists and the lottery map are replaced whole, never changed in place, so a volatile read
     * always sees a complete collection.
     */
    private static volatile List<OwnParseList> ownAds = Collections.emptyList();
    private static volatile List<JSONObject> templates = Collections.emptyList();
    private static volatile Map<String, List<OwnParseList>> lottery = Collections.emptyMap();
    /** ダウンロード済みファイル：URL → ローカルパス。 */
    private static final Map<String, String> files = new ConcurrentHashMap<>();
    /** makeHtml が作った HTML → その L15 テンプレートの template_id。 */
    private static final Map<String, String> htmlTemplateIds = new ConcurrentHashMap<>();
    /**
     * URLs with a download in progress; IsInitialize stays false while any remain.
     */
    private static final Set<String> downloading = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * 自家広告1件。
     */
    public static class OwnParseList {
        private final JSONObject json;

        OwnParseList(JSONObject json) {
            this.json = json;
        }

        public boolean checkInstall() {
            return Utils.isInstalledAppli(getDefaultPackage());
        }

        public String getDefaultPackage() {
            return str(json, "default_package");
        }

        public String getLaunchClass() {
            return str(json, "launch_class");
        }

        public String getTargetUrl() {
            return str(json, "target_url");
        }
    }

    public static String get_L14_AD_DATA_DISPLAY_FOR_KEY() {
        return L14_KEY;
    }

    public static String get_L15_AD_DATA_TEMPLATE_FOR_KEY() {
        return L15_KEY;
    }

    /**
     * L14 の応答を読み、キャッシュします。
     */
    public static void AdJsonParseL14(JSONObject json, ValdelixNetworkHandler handler) {
        try {
            // A missing list or a non-object element throws before any field is assigned, so a bad
            // response leaves the previous ads and cache untouched.
            JSONArray list = json.getJSONArray("list");
            List<OwnParseList> ads = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                ads.add(new OwnParseList(list.getJSONObject(i)));
            }
            ownAds = ads;
            externalAdDisplayStatus = json.optInt("external_ad_display_status", 0);
            ValdelixCache.setCache(L14_KEY, json, JSON_LIFETIME);
            handler.onSuccess(json);
        } catch (JSONException e) {
            handler.onFailure(e);
        }
    }

    /**
     * L15 の応答を読み、キャッシュします。
     */
    public static void AdjsonparseL15(JSONObject json, ValdelixNetworkHandler handler) {
        try {
            JSONArray list = json.getJSONArray("list");
            List<JSONObject> parsed = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                parsed.add(list.getJSONObject(i));
            }
            // As with L14, templates and the cache change only after every element has parsed.
            templates = parsed;
            ValdelixCache.setCache(L15_KEY, json, JSON_LIFETIME);
            handler.onSuccess(json);
        } catch (JSONException e) {
            handler.onFailure(e);
        }
    }

    public static void getTemplateFiles() {
        for (JSONObject template : templates) {
            // download skips null or empty URLs, so templates without html_url are passed over.
            download(str(template, "html_url"));
        }
    }

    /**
     * 広告箇所ごとの抽選表を作り、広告の画像をダウンロードします。
     */
    public static void loadLotteryData() {
        Map<String, List<OwnParseList>> table = new HashMap<>();
        for (OwnParseList ad : ownAds) {
            // optString gives "" for a missing ad_location, so such ads share the "" entry.
            String location = ad.json.optString("ad_location");
            if (!table.containsKey(location)) {
                table.put(location, new ArrayList<>());
            }
            table.get(location).add(ad);
            download(str(ad.json, "image_url"));
        }
        // Assigned only once the table is complete, so pick never sees a partial table.
        lottery = table;
    }

    public static void getVideoPosterImages() {
        for (OwnParseList ad : ownAds) {
            download(str(ad.json, "poster_url"));
        }
    }

    public static void getVideoParts() {
        for (JSONObject template : templates) {
            JSONArray parts = template.optJSONArray("parts");
            // Templates without a parts array are skipped.
            for (int i = 0; parts != null && i < parts.length(); i++) {
                download(parts.optString(i));
            }
        }
    }

    public static void getMovieData() {
        for (OwnParseList ad : ownAds) {
            download(str(ad.json, "movie_url"));
        }
    }

    public static void setInitialized() {
        initialized = true;
    }

    /**
     * L14/L15 がキャッシュにあり、データ取得が済み（ダウンロードもすべて終わっている）なら true。
     */
    public static boolean IsInitialize() {
        // Failed downloads also leave the set, so they do not block this. Their files then fall
        // back to the remote URLs in local.
        return initialized && downloading.isEmpty()
                && ValdelixCache.getCache(L14_KEY) != null && ValdelixCache.getCache(L15_KEY) != null;
    }

    public static void clearAllData() {
        initialized = false;
        externalAdDisplayStatus = 0;
        ownAds = Collections.emptyList();
        templates = Collections.emptyList();
        lottery = Collections.emptyMap();
        // Clears memory only; the cached JSON is dropped separately by removeJsonCache.
        files.clear();
        htmlTemplateIds.clear();
    }

    public static void removeJsonCache() {
        ValdelixCache.setCache(L14_KEY, null);
        ValdelixCache.setCache(L15_KEY, null);
    }

    public static int getExternalAdDisplayStatus() {
        return externalAdDisplayStatus;
    }

    public static OwnParseList getOwnParseList(String ownAdId) {
        for (OwnParseList ad : ownAds) {
            // Linear scan: the first ad with that own_ad_id wins, or null if there is none.
            if (ad.json.optString("own_ad_id").equals(ownAdId)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * その広告モデルと広告箇所の広告タイプ。該当する広告がなければ 0。
     */
    public static int getAdType(int adModel, String adLocation) {
        for (OwnParseList ad : ownAds) {
            // The first match in list order decides; missing ad_model or ad_type read as 0.
            if (ad.json.optInt("ad_model") == adModel && ad.json.optString("ad_location").equals(adLocation)) {
                return ad.json.optInt("ad_type");
            }
        }
        return 0;
    }

    /**
     * バナーエリアの HTML を onSuccess に渡します。広告がなければ ""。
     */
    public static void getOpenAdAreaUrl(int adModel, String adLocation, AdVerticalAlign vAlign, ValdelixNetworkHandler handler) {
        // "" results both when no ad matches and when the template HTML is not downloaded or
        // cannot be read.
        handler.onSuccess(makeHtml(pick(adLocation, adModel, false), adLocation, vAlign));
    }

    /**
     * インタースティシャルの HTML を onSuccess に渡します。広告がなければ ""。
     */
    public static void getOpenInterstitialURL(String adLocation, ValdelixNetworkHandler handler, AdVerticalAlign vAlign) {
        handler.onSuccess(makeHtml(pick(adLocation, AdModel.INTERSTITIAL.getAdModel(), false), adLocation, vAlign));
    }

    /**
     * 動画インタースティシャルの videoQuery（movie, poster, parts, target_url, own_ad_id, creative_id, valign の
     * クエリ文字列。ファイルはダウンロード済みならローカルの file:// URL）を onSuccess に渡します。広告がなければ ""。
     */
    public static void getOpenInterstitialMovie(String adLocation, ValdelixNetworkHandler handler, AdVerticalAlign vAlign) {
        // adModel is passed as 0 because movie selection does not check ad_model.
        OwnParseList ad = pick(adLocation, 0, true);
        if (ad == null) {
            handler.onSuccess("");
            return;
        }
        StringBuilder parts = new StringBuilder();
        JSONArray partUrls = template(ad).optJSONArray("parts");
        for (int i = 0; partUrls != null && i < partUrls.length(); i++) {
            // Parts are joined with commas before encoding, so getQueryParameter on the player
            // side returns the comma list for splitting.
            parts.append(i == 0 ? "" : ",").append(local(partUrls.optString(i)));
        }
        // Each value is URL-encoded and missing values become empty. valign is lowercase enum text
        // and needs no encoding.
        handler.onSuccess("movie=" + enc(local(str(ad.json, "movie_url"))) + "&poster=" + enc(local(str(ad.json, "poster_url")))
                + "&parts=" + enc(parts.toString()) + "&target_url=" + enc(ad.getTargetUrl())
                + "&own_ad_id=" + enc(ad.json.optString("own_ad_id")) + "&creative_id=" + enc(ad.json.optString("creative_id"))
                + "&valign=" + align(vAlign));
    }

    /**
     * 広告箇所の抽選表から重み付きで1件選びます。movie なら動画広告、そうでなければその広告モデルの広告。
     */
    private static OwnParseList pick(String adLocation, int adModel, boolean movie) {
        List<OwnParseList> candidates = new ArrayList<>();
        int total = 0;
        List<OwnParseList> entries = lottery.get(adLocation);
        for (OwnParseList ad : entries == null ? Collections.<OwnParseList>emptyList() : entries) {
            // An ad counts as video whenever movie_url is present and not JSON null.
            boolean isMovie = str(ad.json, "movie_url") != null;
            if (movie ? isMovie : !isMovie && ad.json.optInt("ad_model") == adModel) {
                candidates.add(ad);
                // Weights below 1, zero or negative included, count as 1, so every candidate keeps
                // a chance.
                total += Math.max(1, ad.json.optInt("weight", 1));
            }
        }
        if (total == 0) {
            return null;
        }
        int n;
        synchronized (random) {
            // n falls in 0..total-1. E.g. with weights 3 and 1, total is 4: n from 0 to 2 selects
            // the first ad and n=3 selects the second.
            n = random.nextInt(total);
        }
        for (OwnParseList ad : candidates) {
            // Subtract until n goes negative: with weights 3,1 and n=3, 3-3=0 keeps going, then
            // 0-1=-1 selects the second ad.
            n -= Math.max(1, ad.json.optInt("weight", 1));
            if (n < 0) {
                return ad;
            }
        }
        return null;
    }

    private static String makeHtml(OwnParseList ad, String adLocation, AdVerticalAlign vAlign) {
        // The template comes from ad_type, and its html_url must already be in files; otherwise
        // the ad cannot be shown and "" is returned.
        String path = ad == null ? null : files.get(String.valueOf(str(template(ad), "html_url")));
        if (path == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(new File(path), "UTF-8")) {
            // The \A delimiter makes next() return the whole file; an empty file gives "".
            String html = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            html = html.replace("{OWN_AD_ID}", ad.json.optString("own_ad_id"))
                    .replace("{CREATIVE_ID}", ad.json.optString("creative_id"))
                    .replace("{TITLE}", ad.json.optString("title"))
                    .replace("{IMAGE}", String.valueOf(local(str(ad.json, "image_url"))))
                    .replace("{TARGET_URL}", ad.json.optString("target_url"))
                    .replace("{LOCATION}", adLocation)
                    .replace("{VALIGN}", align(vAlign));
            // Keyed by the final HTML, so loadHtml in ValdelixAdViewCore can look up this
            // template_id from the same string.
            htmlTemplateIds.put(html, template(ad).optString("template_id"));
            return html;
        } catch (Exception e) {
            // Any read failure, such as a file deleted after download, is logged and treated as no
            // ad.
            LogUtils.printStackTrace(e);
            return "";
        }
    }

    /** その HTML を作ったテンプレートの template_id（ビューの instanceId）。自家広告の HTML でなければ ""。 */
    public static String getTemplateId(String html) {
        String id = htmlTemplateIds.get(html);
        return id == null ? "" : id;
    }

    private static JSONObject template(OwnParseList ad) {
        for (JSONObject template : templates) {
            // Takes the first template with the same ad_type. Otherwise it returns an empty object
            // whose lookups give null or "", so callers need no null check.
            if (template.optInt("ad_type") == ad.json.optInt("ad_type")) {
                return template;
            }
        }
        return new JSONObject();
    }

    private static void download(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Marked before the request so IsInitialize turns false at once; both callbacks remove it.
        downloading.add(url);
        StorageFileManager.getFile(url, "own/" + url.substring(url.lastIndexOf('/') + 1), new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String fileUrl, String path) {
                // files is filled before the URL leaves downloading, so once IsInitialize sees no
                // downloads, the path is already there.
                files.put(url, path);
                downloading.remove(url);
            }

            @Override
            public void onFailed(String fileUrl, Exception e) {
                LogUtils.debug("own ad file download failed: " + url);
                downloading.remove(url);
            }
        });
    }

    /** ダウンロード済みならローカルファイルの URL、まだなら元の URL。 */
    private static String local(String url) {
        String path = url == null ? null : files.get(url);
        return path == null ? url : "file://" + path;
    }

    private static String str(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null, and both give null. Other values
        // come back as text through optString.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String align(AdVerticalAlign vAlign) {
        // Null means MIDDLE, giving "middle"; TOP gives "top".
        return (vAlign == null ? AdVerticalAlign.MIDDLE : vAlign).name().toLowerCase(Locale.ROOT);
    }

    private static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch exists only to satisfy the checked
            // exception.
            return "";
        }
    }
}

// Stand-in for the SDK's ad/analytics server (see README): the replies of its endpoints, computed from the
// request, the data files (stubs/server-data/data.json, own_ads.json) and what earlier requests sent.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.valdelix.sdk.common.ValdelixApiUrl;

final class AdEndpoints {

    /** The endpoints: the SDK's ValdelixApiUrl.URL constants. */
    static final Set<String> CONSTANTS = Arrays.stream(ValdelixApiUrl.URL.values()).map(Enum::name).collect(Collectors.toSet());

    static final String OK = "100000000";
    static final String PARAMETER_ERROR = "202400002";
    static final String NOT_FOUND = "202400001";
    static final String LOGIN_ERROR = "202403001";
    /** Viewer key of requests without a UDID (the *_UNKNOWN_* endpoints). */
    private static final String ANONYMOUS = "-";

    static final class Reply {
        final String json;
        final String cookie;

        Reply(String json, String cookie) {
            this.json = json;
            this.cookie = cookie;
        }
    }

    private static final class Session {
        final boolean reward;
        final String udid;
        final String appId;

        Session(boolean reward, String udid, String appId) {
            this.reward = reward;
            this.udid = udid;
            this.appId = appId;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String base;
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final JsonArray recommendApps;
    private final JsonArray rewardApps;
    private final JsonObject own;
    private volatile boolean rewardUsable = true;

    // What the SDK has sent, kept to answer later requests.
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Set<String>> read = new HashMap<>();          // viewer -> own_ad_ids shown (AN2) or clicked (AN3)
    private final Map<String, Set<String>> installed = new HashMap<>();     // udid -> reward appli_ids reported (R8)
    private final Set<String> installs = new HashSet<>();                   // "L1|app|udid", "R1|app|udid"
    private final Map<String, String> userIds = new HashMap<>();            // udid -> user id
    private final Map<String, String> destinations = new HashMap<>();       // viewer -> country code (D1)
    private final Map<String, List<String>> events = new HashMap<>();       // viewer -> AN1 action_type[:result_id]

    AdEndpoints(Path dataDir, String base) throws IOException {
        this.base = base;
        JsonObject data = read(dataDir.resolve("data.json"));
        for (JsonElement app : data.getAsJsonArray("apps")) {
            apps.put(str(app.getAsJsonObject(), "appli_id", ""), app.getAsJsonObject());
        }
        recommendApps = data.has("recommend_apps") ? data.getAsJsonArray("recommend_apps") : new JsonArray();
        rewardApps = data.has("reward_apps") ? data.getAsJsonArray("reward_apps") : new JsonArray();
        own = withBase(read(dataDir.resolve("own_ads.json"))).getAsJsonObject();
    }

    void setRewardUsable(boolean usable) {
        rewardUsable = usable;
    }

    /** null for a path that is no endpoint. */
    synchronized Reply reply(String constant, String method, String env, Map<String, String> p, String cookie) {
        if (!CONSTANTS.contains(constant)) return null;
        boolean unknown = constant.contains("_UNKNOWN_");
        Session session = cookie == null ? null : sessions.get(cookie);
        Session rec = session != null && !session.reward ? session : null;
        Session rew = session != null && session.reward ? session : null;
        String appId = first(val(p, "ua_appli_id"), val(p, "appli_id"), session == null ? null : session.appId);
        JsonObject app = appId == null ? null : apps.get(appId);
        String viewer = unknown ? ANONYMOUS : rec != null ? rec.udid : first(val(p, "udid"), ANONYMOUS);

        // Endpoints that need a login (the UNKNOWN variants run without one).
        switch (constant) {
            case "RECOMMEND_L4_APP_GET_BANNER_STATUS": case "RECOMMEND_L11_APP_READ_CHECKALLREAD":
            case "RECOMMEND_L13_APP_GET_DISPLAYINFO": case "RECOMMEND_L14_APP_DATA_FOR_DISPLAY":
            case "RECOMMEND_L15_APP_GET_DISP_TEMPLATE": case "ANALYSIS_AN2_LIST_REGIST":
            case "ANALYSIS_AN3_CLICK_REGIST":
                if (rec == null) return json(fail(LOGIN_ERROR, "authorization"));
                break;
            case "REWARD_R8_APP_INSTALL_REPORT_REGIST": case "REWARD_R9_APP_INSTALLED_APPLIID_INDEX":
            case "REWARD_R10_APP_BANNER_STATUS": case "REWARD_R11_APP_CHECK_ALL_INSTALLED":
            case "REWARD_R14_APP_GET_DISPLAYINFO":
                if (rew == null) return json(fail(LOGIN_ERROR, "authorization"));
                break;
            default:
        }
        String missing = missing(constant, method, p);
        if (missing != null) return json(fail(PARAMETER_ERROR, "parameter_error"), "missing", missing);
        boolean needsApp = !constant.startsWith("RECOMMEND_LA2") && !constant.startsWith("REWARD_RA3");
        if (needsApp && app == null) {
            String code = constant.endsWith("_LOGIN") ? LOGIN_ERROR : NOT_FOUND;
            return json(fail(code, constant.endsWith("_LOGIN") ? "authorization" : "not_found"), "appli_id", appId);
        }

        JsonObject r = ok();
        switch (constant) {
            case "APP_A3_APP_ENV_DETAIL":
                r.addProperty("env_setting_flg", integer(app, "env_setting_flg", 0));
                r.addProperty("env", integer(app, "env", 0));
                break;
            case "APP_A2_APP_SETTING":
                r.addProperty("reward", rewardUsable ? str(app, "reward", "0") : "0");
                r.addProperty("init", str(app, "init", "0"));
                break;
            case "DESTINATION_D1_REGIST": {
                String cc = val(p, "country_code").toUpperCase();
                if (!countries(app).contains(cc)) {
                    r = fail(PARAMETER_ERROR, "parameter_error");
                    r.addProperty("message", "country_code " + cc + " is not served for appli_id " + appId);
                    break;
                }
                destinations.put("GET".equals(method) ? val(p, "udid") : viewer, cc);
                r.addProperty("country_code", cc);
                break;
            }
            case "RECOMMEND_LA1_LOGIN":
            case "REWARD_RA1_LOGIN": {
                boolean reward = constant.startsWith("REWARD");
                if (reward && !(rewardUsable && "1".equals(str(app, "reward", "0")))) {
                    r = fail(LOGIN_ERROR, "authorization");
                    break;
                }
                String udid = val(p, "udid");
                if (val(p, "user_id") != null) userIds.put(udid, val(p, "user_id"));
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, new Session(reward, udid, appId));
                r.addProperty("login_status", true);
                if (userIds.containsKey(udid)) r.addProperty("user_id", userIds.get(udid));
                return new Reply(gson.toJson(r), id);
            }
            case "RECOMMEND_LA2_LOGIN_CHECK":
                r.addProperty("login_status", rec != null);
                break;
            case "REWARD_RA3_LOGIN_CHECK":
                r.addProperty("login_status", rew != null);
                break;
            case "RECOMMEND_L1_APP_INSTALL":
                if (!val(p, "category_id").equals(str(app, "category_id", ""))) {
                    r = fail(PARAMETER_ERROR, "parameter_error");
                    r.addProperty("message", "category_id does not match appli_id " + appId);
                    break;
                }
                r.addProperty("first_install", installs.add("L1|" + appId + "|" + val(p, "udid")) ? 1 : 0);
                break;
            case "RECOMMEND_L3_APP_GET_DETAIL":
            case "RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL":
                r.addProperty("category_id", str(app, "category_id", "0"));
                r.addProperty("country_code", country(app, viewer, p));
                if ("1".equals(val(p, "add_package_flg"))) r.add("list", advertised(appId));
                break;
            case "RECOMMEND_L4_APP_GET_BANNER_STATUS":
            case "RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS":
                r.add("info", banner(app, val(p, "ad_model")));
                break;
            case "RECOMMEND_L7_APP_ADID_INDEX":
                r.add("list", advertised(appId));
                break;
            case "RECOMMEND_L11_APP_READ_CHECKALLREAD":
            case "RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD":
                r.addProperty("unread_count", unread(viewer, val(p, "ad_location")));
                break;
            case "RECOMMEND_L13_APP_GET_DISPLAYINFO":
            case "RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO":
                r.addProperty("banner_display_status", banner(app, val(p, "ad_model")).get("status").getAsInt());
                r.addProperty("unread_count", unread(viewer, val(p, "ad_location")));
                break;
            case "RECOMMEND_L14_APP_DATA_FOR_DISPLAY":
            case "RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY":
                r.addProperty("external_ad_display_status", integer(own, "external_ad_display_status", 0));
                r.add("list", ownAds());
                break;
            case "RECOMMEND_L15_APP_GET_DISP_TEMPLATE":
            case "RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE":
                r.add("list", own.has("templates") ? own.get("templates") : new JsonArray());
                break;
            case "REWARD_R1_APP_INSTALL":
                r.addProperty("campaign_flg", integer(app, "campaign_flg", 0));
                r.addProperty("first_install", installs.add("R1|" + appId + "|" + first(val(p, "udid"), ANONYMOUS)) ? 1 : 0);
                break;
            case "REWARD_R7_APP_APPLIID_INDEX":
            case "REWARD_R9_APP_INSTALLED_APPLIID_INDEX":
                r.add("list", rewardApps);
                break;
            case "REWARD_R8_APP_INSTALL_REPORT_REGIST": {
                Set<String> known = rewardIds();
                Set<String> mine = installed.computeIfAbsent(rew.udid, k -> new HashSet<>());
                int added = 0;
                for (int i = 0; i < 10; i++) {
                    String id = val(p, "appli_id_list[" + i + "]");
                    if (id != null && known.contains(id) && mine.add(id)) added++;
                }
                r.addProperty("registered_count", added);
                r.addProperty("installed_count", mine.size());
                break;
            }
            case "REWARD_R10_APP_BANNER_STATUS":
                r.add("info", rewardBanner(app));
                break;
            case "REWARD_R11_APP_CHECK_ALL_INSTALLED":
                r.addProperty("all_install_flg", allInstalled(rew.udid));
                break;
            case "REWARD_R14_APP_GET_DISPLAYINFO":
                r.addProperty("all_install_flg", allInstalled(rew.udid));
                r.add("info", rewardBanner(app));
                break;
            case "ANALYSIS_AN1_REGIST":
            case "ANALYSIS_AN1_UNKNOWN_REGIST": {
                if (!unknown && val(p, "user_id") != null) userIds.put(val(p, "udid"), val(p, "user_id"));
                String action = val(p, "action_type");
                List<String> mine = events.computeIfAbsent(viewer, k -> new ArrayList<>());
                mine.add(val(p, "result_id") == null ? action : action + ":" + val(p, "result_id"));
                r.addProperty("count", (int) mine.stream().filter(e -> e.equals(action) || e.startsWith(action + ":")).count());
                break;
            }
            case "ANALYSIS_AN2_LIST_REGIST":
            case "ANALYSIS_AN2_UNKNOWN_LIST_REGIST":
            case "ANALYSIS_AN3_CLICK_REGIST":
            case "ANALYSIS_AN3_UNKNOWN_CLICK_REGIST": {
                boolean click = constant.startsWith("ANALYSIS_AN3");
                List<String> ownAdIds = new ArrayList<>();
                if (click) {
                    ownAdIds.add(val(p, "appli_id_to"));
                } else {
                    for (String id; (id = val(p, "appli_id_to_list[" + ownAdIds.size() + "]")) != null; ) ownAdIds.add(id);
                }
                String unknownId = ownAdIds.stream().filter(id -> ownAd(id) == null).findFirst().orElse(null);
                if (unknownId != null) {
                    r = fail(PARAMETER_ERROR, "parameter_error");
                    r.addProperty("message", "unknown own ad " + unknownId);
                    break;
                }
                read.computeIfAbsent(viewer, k -> new HashSet<>()).addAll(ownAdIds);
                r.addProperty("unread_count", unread(viewer, val(p, "ad_location")));
                break;
            }
            case "ANALYSIS_AN5_BROWSER_URL":
                r.addProperty("url", base + "/" + env + "/page/recommend?appli_id=" + appId);
                break;
            case "ANALYSIS_AN7_BROWSER_STATUS":
                r.addProperty("browser", str(app, "browser", "0"));
                r.addProperty("version", str(app, "browser_version", "1"));
                break;
            default:
        }
        return json(r);
    }

    /** The first required parameter that is missing (missing, empty and "null" alike), or null. */
    private static String missing(String constant, String method, Map<String, String> p) {
        String[] required;
        switch (constant) {
            case "DESTINATION_D1_REGIST":
                required = "GET".equals(method) ? new String[]{"udid", "country_code"} : new String[]{"country_code"};
                break;
            case "RECOMMEND_LA1_LOGIN": required = new String[]{"udid"}; break;
            case "REWARD_RA1_LOGIN": required = new String[]{"udid", "user_id"}; break;
            case "RECOMMEND_L1_APP_INSTALL": required = new String[]{"category_id", "udid"}; break;
            case "RECOMMEND_L3_APP_GET_DETAIL": required = new String[]{"appli_id", "udid"}; break;
            case "RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL": case "REWARD_R1_APP_INSTALL":
                required = new String[]{"appli_id"};
                break;
            case "RECOMMEND_L4_APP_GET_BANNER_STATUS": case "RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS":
            case "RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO":
                required = new String[]{"ad_model"};
                break;
            case "RECOMMEND_L11_APP_READ_CHECKALLREAD": case "RECOMMEND_L13_APP_GET_DISPLAYINFO":
                required = new String[]{"ad_model", "ad_location"};
                break;
            case "RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY": required = new String[]{"country_code"}; break;
            case "REWARD_R8_APP_INSTALL_REPORT_REGIST": required = new String[]{"appli_id_list[0]"}; break;
            case "ANALYSIS_AN1_REGIST": required = new String[]{"udid", "action_type"}; break;
            case "ANALYSIS_AN1_UNKNOWN_REGIST": required = new String[]{"action_type"}; break;
            case "ANALYSIS_AN2_LIST_REGIST": case "ANALYSIS_AN2_UNKNOWN_LIST_REGIST":
                required = new String[]{"impression_id", "ad_location", "appli_id_to_list[0]"};
                break;
            case "ANALYSIS_AN3_CLICK_REGIST": case "ANALYSIS_AN3_UNKNOWN_CLICK_REGIST":
                required = new String[]{"ad_location", "appli_id_to", "click_id"};
                break;
            case "ANALYSIS_AN5_BROWSER_URL": required = new String[]{"udid"}; break;
            default: required = new String[0];
        }
        for (String key : required) if (val(p, key) == null) return key;
        return null;
    }

    /** HTML of a list screen: "recommend" lists the advertised apps, "reward" the reward apps. */
    synchronized String page(String kind, String env, Map<String, String> p) {
        boolean reward = kind.equals("reward");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(reward ? "Reward offers" : "Recommended apps").append("</title></head><body>\n<h1>")
                .append(reward ? "Reward offers" : "Recommended apps").append("</h1>\n<ul>\n");
        for (JsonElement e : reward ? rewardApps : advertised(first(val(p, "ua_appli_id"), val(p, "appli_id")))) {
            JsonObject item = reward ? e.getAsJsonObject().getAsJsonObject("appli_info") : e.getAsJsonObject();
            String id = str(item, reward ? "appli_id" : "ad_id", "");
            html.append("<li data-id=\"").append(escape(id)).append("\">")
                    .append(escape(str(item, "name", str(item, "default_package", id)))).append("</li>\n");
        }
        return html.append("</ul>\n<p>env ").append(escape(env)).append("</p>\n</body></html>\n").toString();
    }

    private JsonArray advertised(String appId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : recommendApps) {
            if (!str(e.getAsJsonObject(), "ad_id", "").equals(appId)) list.add(e);
        }
        return list;
    }

    private Set<String> rewardIds() {
        Set<String> ids = new HashSet<>();
        for (JsonElement e : rewardApps) ids.add(str(e.getAsJsonObject().getAsJsonObject("appli_info"), "appli_id", ""));
        return ids;
    }

    /** 1 when every reward app of the data has been reported installed by this udid (R8), else 0. */
    private int allInstalled(String udid) {
        return installed.getOrDefault(udid, Set.of()).containsAll(rewardIds()) ? 1 : 0;
    }

    /** Own ads for that location (all locations when none is given) that this viewer has not seen or clicked. */
    private int unread(String viewer, String location) {
        Set<String> seen = read.getOrDefault(viewer, Set.of());
        int n = 0;
        for (JsonElement e : ownAds()) {
            JsonObject ad = e.getAsJsonObject();
            String loc = str(ad, "ad_location", null);
            if ((location == null || loc == null || loc.equals(location)) && !seen.contains(str(ad, "own_ad_id", ""))) n++;
        }
        return n;
    }

    private JsonArray ownAds() {
        return own.has("own_ads") ? own.getAsJsonArray("own_ads") : new JsonArray();
    }

    private JsonObject ownAd(String id) {
        for (JsonElement e : ownAds()) {
            if (str(e.getAsJsonObject(), "own_ad_id", "").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** {"status":…, "expire":…} of the app's banner flags for that ad model ("default" for any other). */
    private static JsonObject banner(JsonObject app, String adModel) {
        JsonObject banners = app.has("banner") ? app.getAsJsonObject("banner") : new JsonObject();
        JsonObject b = adModel != null && banners.has(adModel) ? banners.getAsJsonObject(adModel)
                : banners.has("default") ? banners.getAsJsonObject("default") : new JsonObject();
        return info(b);
    }

    private static JsonObject rewardBanner(JsonObject app) {
        return info(app.has("reward_banner") ? app.getAsJsonObject("reward_banner") : new JsonObject());
    }

    private static JsonObject info(JsonObject b) {
        JsonObject info = new JsonObject();
        info.addProperty("status", integer(b, "status", 0));
        info.addProperty("expire", integer(b, "expire", 300));
        return info;
    }

    private List<String> countries(JsonObject app) {
        List<String> list = new ArrayList<>();
        if (app.has("country_codes")) for (JsonElement e : app.getAsJsonArray("country_codes")) list.add(e.getAsString());
        return list;
    }

    /** The viewer's registered destination (D1), else the request's region if the app serves it, else its first. */
    private String country(JsonObject app, String viewer, Map<String, String> p) {
        if (destinations.containsKey(viewer)) return destinations.get(viewer);
        List<String> served = countries(app);
        String region = val(p, "ua_region");
        if (region != null && served.contains(region.toUpperCase())) return region.toUpperCase();
        return served.isEmpty() ? "JP" : served.get(0);
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("status", true);
        r.addProperty("error_code", OK);
        return r;
    }

    private static JsonObject fail(String code, String kind) {
        JsonObject r = new JsonObject();
        r.addProperty("status", false);
        r.addProperty("error_code", code);
        r.addProperty("kind", kind);
        return r;
    }

    private Reply json(JsonObject r) {
        return new Reply(gson.toJson(r), null);
    }

    private Reply json(JsonObject r, String key, String value) {
        r.addProperty(key, value);
        return json(r);
    }

    static String val(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    private static String first(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    private static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static int integer(JsonObject o, String key, int def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A copy with "{base}" in every string replaced by the server's base URL. */
    private JsonElement withBase(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) o.add(m.getKey(), withBase(m.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(withBase(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(e.getAsString().replace("{base}", base));
        return e;
    }
}

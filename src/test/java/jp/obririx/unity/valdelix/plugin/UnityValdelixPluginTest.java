/*
 * Exercises the plug-in's ad calls from end to end, the way a game makes them. Each test starts
 * the local ad server through GameMessages, builds a ValdelixActivity as host and calls
 * UnityValdelixPlugin. Results are read in three places: what the game received (next and rest),
 * the requests the server logged under each API constant (received and values), and the views or
 * activities the SDK put on screen. initialize() comes first in most tests because, without it,
 * each call answers 1. tearDown waits for the SDK's background work before stopping the server and
 * clears the system properties that some tests set.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import jp.valdelix.sdk.common.ValdelixActivity;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;
import standin.server.AdServer;

/**
 * The plug-in's calls other than the consent dialog's, as a game makes them, against the stand-in ad server.
 * Error codes the game receives: 1 need to initialize, 2 parameter error, 4 no ad content,
 * 5 ad tracking limited, 7 login error, 12 reward can not be used, 99 unexpected.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginTest {
    /**
     * This is the server's answer for a parameter error. Handed to setFailure, it makes an
     * endpoint fail, and the plug-in passes it on to the game as code 2.
     */
    private static final String PARAMETER_ERROR = "{\"status\":false,\"error_code\":\"0\",\"kind\":\"parameter_error\"}";

    private AdServer server;
    private GameMessages game;
    private Activity activity;
    private UnityValdelixPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // The server starts, and the SDK's statics are reset, before the activity and plug-in are
        // built.
        server = GameMessages.startServer();
        game = new GameMessages();
        activity = Robolectric.buildActivity(ValdelixActivity.class).setup().get();
        plugin = new UnityValdelixPlugin(activity);
    }

    @After
    public void tearDown() {
        game.close();
        GameMessages.stopServer(server);
        // System properties outlive a test, so they are cleared here, and each test that needs one
        // sets it again.
        System.clearProperty("gms.limitAdTracking");
        System.clearProperty("gms.available");
        System.clearProperty("valdelix.wait.timeout");
    }

    private void initialize(String appId, String env) {
        // The success answer alone is not enough for the own-ad calls, so the helper also waits
        // until the own ad data has loaded.
        plugin.initialize(appId, env, "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
    }

    private List<Map<String, String>> received(String constant, int atLeast) {
        // It polls, running the main looper, until the server has logged at least that many
        // requests to the constant, then returns all of them in arrival order.
        GameMessages.waitFor(constant, () -> server.received(constant).size() >= atLeast);
        return server.received(constant);
    }

    /**
     * This reads without waiting, so callers use it after received(), waitFor or sdkIdle.
     */
    private List<String> values(String constant, String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> request : server.received(constant)) values.add(request.get(key));
        return values;
    }

    /** The front ad view of that kind, once the SDK has put it on the activity's content. */
    private ValdelixAdViewCore shown(Class<? extends ValdelixAdViewCore> type) {
        // The search returns null until the SDK has added a view of that type, so the wait polls
        // it first.
        GameMessages.waitFor(type.getSimpleName(), () -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type) != null);
        ValdelixAdViewCore view = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type);
        // The view must hang directly on the content frame, which is why placement() can cast its
        // layout params to FrameLayout.
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        return view;
    }

    private static String html(WebView view) {
        // Ad views load their HTML with loadDataWithBaseURL, and the last such load is the one on
        // screen.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static List<Integer> placement(View view) {
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The list gives left, top, width and height; width and height may be MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2).
        return List.of(at.leftMargin, at.topMargin, at.width, at.height);
    }

    @Test
    public void initializeThenResumeAndSetUserId() {
        // Environment 3 selects the sandbox; unknownEnvironmentAndAdModelFallBack covers other
        // values.
        initialize("1001", "3");
        // A3 is asked in the release environment, the rest in the sandbox the game chose
        assertEquals("release", received("APP_A3_APP_ENV_DETAIL", 1).get(0).get("_env"));
        assertEquals("sandbox", received("APP_A2_APP_SETTING", 1).get(0).get("_env"));
        // The same udid appears again in the list page URLs in
        // listScreensOpenInTheSdkActivityAndReportTheirClose.
        assertEquals("6f1c2a9e-0b7d-4c55-9a3e-5d2f8e1b7c40", received("RECOMMEND_L3_APP_GET_DETAIL", 1).get(0).get("udid"));
        // Both install registrations, for recommend and for reward, have been sent once by this
        // point.
        assertEquals(1, received("RECOMMEND_L1_APP_INSTALL", 1).size());
        assertEquals(1, received("REWARD_R1_APP_INSTALL", 1).size());
        // resume: analytics, and the own ads fetched once logged in (cookie of LA1 sent back)
        assertTrue(values("ANALYSIS_AN1_REGIST", "action_type").contains("first_boot"));
        assertNotNull(received("RECOMMEND_L14_APP_DATA_FOR_DISPLAY", 1).get(0).get("_cookie"));

        plugin.setUserId("player-7");
        // The user id is reported through analytics in the background, so the test waits for the
        // set_userid action before checking the id.
        GameMessages.waitFor("user id", () -> values("ANALYSIS_AN1_REGIST", "action_type").contains("set_userid"));
        assertTrue(values("ANALYSIS_AN1_REGIST", "user_id").contains("player-7"));

        // After a second resume, the test waits for its reward list request and then for the SDK
        // to go quiet, so later counts are final.
        plugin.resume();
        GameMessages.waitFor("reward list", () -> server.received("REWARD_R9_APP_INSTALLED_APPLIID_INDEX").size() == 1);
        GameMessages.sdkIdle();
        // This resume fetches neither the own ad data nor the login again, so both counts stay at
        // 1.
        assertEquals(1, server.received("RECOMMEND_L14_APP_DATA_FOR_DISPLAY").size());
        assertEquals(1, server.received("RECOMMEND_LA1_LOGIN").size());
        // Apart from the init answer already taken, the game received nothing.
        assertTrue(game.rest().isEmpty());
    }

    @Test
    public void statusQueries() {
        initialize("1001", "3");
        plugin.setUserId("player-7");
        // Each query answers on its own target, with values taken from the server's data for app
        // 1001.
        plugin.isEnableRecommendBanner("RECTANGLE", "Game", "OnBanner");
        assertEquals("on", game.next("Game.OnBanner"));
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "OnUnread");
        // The unread count arrives in the form success=N.
        assertEquals("success=3", game.next("Game.OnUnread"));
        plugin.getExternalAdStatus("Game", "OnExternal");
        assertEquals("true", game.next("Game.OnExternal"));
        plugin.isEnableRewardBanner("Game", "OnReward");
        assertEquals("on", game.next("Game.OnReward"));
        plugin.getRewardInstallableFlag("Game", "OnInstallable");
        assertEquals("yes", game.next("Game.OnInstallable"));
        // Reward queries log in with the user id set above; without one they answer 99, as
        // rewardCallsWithoutUserIdFail shows.
        assertEquals("player-7", received("REWARD_RA1_LOGIN", 1).get(0).get("user_id"));

        // app 1002: banners off, reward not used
        plugin.initialize("1002", "3", "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        plugin.isEnableRecommendBanner("LIST", "Game", "OnBanner");
        // The LIST banner is off for app 1002.
        assertEquals("off", game.next("Game.OnBanner"));
    }

    @Test
    public void ownAdImpressionsAndTaps() throws Exception {
        // This package is installed in the shadow package manager, so own ad 301's app counts as
        // installed and its launch activity can be resolved.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.cardquest";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        initialize("1001", "3");

        // An impression sends no answer to the game; the first entries of its list carry the ad id
        // and the install flag.
        plugin.showOwnAd("title", "301", "1");
        Map<String, String> impression = received("ANALYSIS_AN2_LIST_REGIST", 1).get(0);
        assertEquals("301", impression.get("appli_id_to_list[0]"));
        assertEquals("1", impression.get("install_flg_list[0]"));

        // installed: its launch activity is started; the tap reuses the impression id
        plugin.touchOwnAd("title", "301", "1", "Game", "OnTouch");
        // The launch intent is already recorded when touchOwnAd returns, so it is read without
        // waiting.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.cardquest.MainActivity", launch.getComponent().getClassName());
        Map<String, String> click = received("ANALYSIS_AN3_CLICK_REGIST", 1).get(0);
        assertEquals(impression.get("impression_id"), click.get("impression_id"));
        assertEquals("1", click.get("install_flg"));

        // not installed: the store page opens in the SDK's WebView, and the click is kept for later
        plugin.touchOwnAd("title", "302", "2", "Game", "OnTouch");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The store WebView is the last child of the content frame, added on top of what was
        // already there.
        WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(server.baseUrl() + "/files/store.html?app=302", shadowOf(page).getLastLoadedUrl());
        page.getChildAt(0).performClick(); // its Close button
        assertNull(page.getParent());
        assertEquals("closed", game.next("Game.OnTouch"));
        // The test waits until the click for 302 has been logged, which makes it the second AN3
        // request.
        received("ANALYSIS_AN3_CLICK_REGIST", 2);
        // The saved clicks are read back the same way they were stored: the preference key is the
        // SHA-256 of the file name, and the value decrypts with that name as its first argument.
        String key = EncryptionUtils.sha256("valdelix_click_ids.json");
        GameMessages.waitFor("click id", () -> Utils.getSharedPreferenceDataString(null, key) != null);
        String clicks = EncryptionUtils.decryptAES128("valdelix_click_ids.json", Utils.getSharedPreferenceDataString(null, key));
        assertTrue(clicks, clicks.contains("\"appli_id\":\"302\""));

        // an unknown own ad, and an empty creative id
        plugin.touchOwnAd("title", "999", "1", "Game", "OnTouch");
        // Code 4 answers an ad the server does not know, and code 2 answers an empty creative id;
        // neither logs a click, so AN3 stays at 2.
        assertEquals("4", game.next("Game.OnTouch"));
        plugin.touchOwnAd("title", "301", "", "Game", "OnTouch");
        assertEquals("2", game.next("Game.OnTouch"));
        // The test waits for the SDK to go quiet first, so that no late click could still raise
        // the count.
        GameMessages.sdkIdle();
        assertEquals(2, server.received("ANALYSIS_AN3_CLICK_REGIST").size());
    }

    @Test
    public void setVerboseSetsThePluginLogLevel() {
        // The level in force before this call drops this call's own line; from here on, level 2
        // logs each call.
        plugin.setVerbose(2);
        plugin.resume();
        plugin.setVerbose(0);
        // At level 0 this second resume is not logged.
        plugin.resume();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(activity.toString())) logged.add(item.msg);
        // each line is filtered by the level in force before the call
        assertEquals(List.of("resume", "setVerbose: 0"), logged);
    }

    @Test
    public void callsBeforeInitializeAnswerNeedToInitialize() {
        // setUserId has no receiver: it answers nothing and stores no id, as the null check below
        // shows.
        plugin.setUserId("dropped");
        plugin.isEnableRecommendBanner("RECTANGLE", "Game", "On");
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "On");
        plugin.getExternalAdStatus("Game", "On");
        plugin.isEnableRewardBanner("Game", "On");
        plugin.getRewardInstallableFlag("Game", "On");
        plugin.touchOwnAd("title", "301", "1", "Game", "On");
        plugin.openRecommendList("LIST", "title", "Game", "On");
        plugin.openRewardList("title", "Game", "On");
        plugin.openRecommendAdArea("RECTANGLE", "title", 0, 0, 0, 0, "TOP", "Game", "On");
        plugin.openRecommendInterstitial("title", "Game", "On");
        plugin.openRecommendPosInterstitial("title", 0, 0, 100, "TOP", "Game", "On");
        plugin.openRecommendInterstitialMovie("title", "Game", "On");
        // an impression has no answer: it reaches no server
        plugin.showOwnAd("title", "301", "1");
        // nCopies checks both count and order: the twelve calls with a receiver each answered 1.
        assertEquals(Collections.nCopies(12, "Game.On: 1"), game.rest());
        assertNull(ValdelixSettings.getUserId());
        // The SDK must be quiet before the checks that nothing happened, or a late request could
        // be missed.
        GameMessages.sdkIdle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.received("ANALYSIS_AN2_LIST_REGIST").isEmpty());
    }

    @Test
    public void unknownEnvironmentAndAdModelFallBack() {
        // An unknown environment string falls back to the sandbox, as 3 does, while 0 selects
        // release further down.
        initialize("1001", "staging");
        assertEquals("sandbox", received("APP_A2_APP_SETTING", 1).get(0).get("_env"));
        // Ad model names are sent in lower case, so SQUARE goes out as square, and both names are
        // answered on.
        plugin.isEnableRecommendBanner("SQUARE", "Game", "OnBanner");
        assertEquals("on", game.next("Game.OnBanner"));
        plugin.isEnableRecommendBanner("rectangle", "Game", "OnBanner");
        assertEquals("on", game.next("Game.OnBanner"));
        assertEquals(List.of("square", "rectangle"), values("RECOMMEND_L4_APP_GET_BANNER_STATUS", "ad_model"));

        plugin.initialize("1001", "0", "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        assertEquals("release", received("APP_A2_APP_SETTING", 2).get(1).get("_env"));
    }

    @Test
    public void rewardCallsWithoutUserIdFail() {
        initialize("1001", "3");
        plugin.isEnableRewardBanner("Game", "OnReward");
        assertEquals("99", game.next("Game.OnReward"));
        assertTrue(server.received("REWARD_RA1_LOGIN").isEmpty());
    }

    @Test
    public void limitAdTrackingUsesTheUnknownEndpoints() {
        // With this property set, ad tracking is reported as limited, and the SDK uses the UNKNOWN
        // endpoints, which carry a country code and no udid.
        System.setProperty("gms.limitAdTracking", "true");
        initialize("1001", "3");
        assertFalse(received("RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL", 1).get(0).containsKey("udid"));
        assertEquals("US", received("RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY", 1).get(0).get("country_code"));
        GameMessages.sdkIdle();
        // No install registration is sent while tracking is limited.
        assertTrue(server.received("RECOMMEND_L1_APP_INSTALL").isEmpty());
        plugin.isEnableRecommendBanner("RECTANGLE", "Game", "OnBanner");
        assertEquals("on", game.next("Game.OnBanner"));
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "OnUnread");
        assertEquals("success=4", game.next("Game.OnUnread"));
        plugin.getExternalAdStatus("Game", "OnExternal");
        // External ads and the movie interstitial answer 5 (ad tracking limited), while banner
        // status and the unread count still work through the UNKNOWN endpoints.
        assertEquals("5", game.next("Game.OnExternal"));
        plugin.openRecommendInterstitialMovie("title", "Game", "OnMovie");
        assertEquals("5", game.next("Game.OnMovie"));
        plugin.showOwnAd("title", "301", "1");
        assertEquals("US", received("ANALYSIS_AN2_UNKNOWN_LIST_REGIST", 1).get(0).get("country_code"));
        assertEquals(1, server.received("RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS").size());
        // The SDK does not log in while tracking is limited.
        assertTrue(server.received("RECOMMEND_LA1_LOGIN").isEmpty());

        // without Play services the UDID cannot be made, and initialize fails before any request
        System.setProperty("gms.available", "false");
        plugin.initialize("1001", "3", "Game", "OnInit");
        assertEquals("99", game.next("Game.OnInit"));
        // The count of A3 requests is still 1, so this failed initialize sent no request.
        assertEquals(1, server.received("APP_A3_APP_ENV_DETAIL").size());
    }

    @Test
    public void serverParameterErrorAndFailedLogin() {
        initialize("1001", "3");
        // setFailure makes the server answer that endpoint with the given body from now on.
        server.setFailure("RECOMMEND_L4_APP_GET_BANNER_STATUS", PARAMETER_ERROR);
        plugin.isEnableRecommendBanner("RECTANGLE", "Game", "OnBanner");
        assertEquals("2", game.next("Game.OnBanner"));

        // The login check reports the user as logged out and the login itself fails with an
        // authorization error, so the unread count answers 7 (login error).
        server.setFailure("RECOMMEND_LA2_LOGIN_CHECK", "{\"status\":true,\"error_code\":\"100000000\",\"login_status\":false}");
        server.setFailure("RECOMMEND_LA1_LOGIN", "{\"status\":false,\"error_code\":\"202403001\",\"kind\":\"authorization\"}");
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "OnUnread");
        assertEquals("7", game.next("Game.OnUnread"));

        // With R1 failing, app 1002, which does not use reward, still initializes, while app 1003
        // answers 99.
        server.setFailure("REWARD_R1_APP_INSTALL", PARAMETER_ERROR);
        plugin.initialize("1002", "3", "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        plugin.initialize("1003", "3", "Game", "OnInit");
        assertEquals("99", game.next("Game.OnInit"));
    }

    @Test
    public void listScreensOpenInTheSdkActivityAndReportTheirClose() {
        initialize("1001", "3");
        plugin.setUserId("player-7");
        // The list opens in ValdelixWebViewActivity, started for a result; started() builds that
        // activity from its intent so its page can be checked.
        plugin.openRecommendList("LIST", "title", "Game", "OnList");
        Activity screen = GameMessages.started(activity, ValdelixWebViewActivity.class);
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Both list URLs share this query and differ only in the page path and the ad model.
        String query = "?appli_id=1001&udid=6f1c2a9e-0b7d-4c55-9a3e-5d2f8e1b7c40&ad_model=";
        assertEquals(server.baseUrl() + "/sandbox/page/recommend" + query + "list&ad_location=title", shadowOf(page).getLastLoadedUrl());
        Button close = (Button) page.getChildAt(0);
        assertEquals("Close", close.getText().toString());
        // Close finishes the screen, and finished() hands its result to the host, after which the
        // game receives closed.
        close.performClick();
        GameMessages.finished(activity, screen);
        assertEquals("closed", game.next("Game.OnList"));

        plugin.openRewardList("title", "Game", "OnReward");
        screen = GameMessages.started(activity, ValdelixWebViewActivity.class);
        assertEquals("RewordNetwork", screen.getIntent().getStringExtra("sdktype"));
        page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.baseUrl() + "/sandbox/page/reward" + query + "rewardview&ad_location=title", shadowOf(page).getLastLoadedUrl());
        // The back button finishes the reward screen, and the game receives closed just as it did
        // for Close.
        screen.onBackPressed();
        GameMessages.finished(activity, screen);
        assertEquals("closed", game.next("Game.OnReward"));
        assertTrue(game.rest().isEmpty());
    }

    @Test
    public void bannerIsPlacedHiddenShownAndClosed() {
        initialize("1001", "3");
        // A rect of all zeros means no explicit placement, so the banner takes the full width,
        // wraps its height and sits at the BOTTOM gravity.
        plugin.openRecommendAdArea("RECTANGLE", "title", 0, 0, 0, 0, "BOTTOM", "Game", "OnArea");
        ValdelixAdViewCore banner = shown(ValdelixAdViewArea.class);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(List.of(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), placement(banner));
        String html = html(banner);
        // The banner's HTML names own ad 301 and points at its image in the SDK's cache folder.
        assertTrue(html, html.contains("data-own-ad-id=\"301\"") && html.contains("/ValdelixCacheDir/own/banner_301.png\""));
        // Visibility 0 sets GONE and 1 shows the banner again; closing it removes the view and
        // answers closed.
        plugin.setRecommendAdAreaVisible(0);
        assertEquals(View.GONE, banner.getVisibility());
        plugin.setRecommendAdAreaVisible(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        plugin.closeRecommendAdArea();
        assertNull(banner.getParent());
        assertEquals("closed", game.next("Game.OnArea"));

        // a Rect places it; the ad is the one of that location
        plugin.openRecommendAdArea("RECTANGLE", "shop", 10, 20, 330, 70, "TOP", "Game", "OnShop");
        banner = shown(ValdelixAdViewArea.class);
        // The rect 10, 20, 330, 70 gives left 10 and top 20, with width 330 - 10 = 320 and height
        // 70 - 20 = 50.
        assertEquals(List.of(10, 20, 320, 50), placement(banner));
        // The location shop shows own ad 304 rather than 301.
        assertTrue(html(banner).contains("data-own-ad-id=\"304\""));
        plugin.closeRecommendAdArea();
        assertEquals("closed", game.next("Game.OnShop"));
        // nothing open
        plugin.closeRecommendAdArea();
        plugin.setRecommendAdAreaVisible(1);
        assertTrue(game.rest().isEmpty());
    }

    @Test
    public void closeAdViewClosesTheViewOfTheGivenTemplate() {
        initialize("1001", "3");
        plugin.openRecommendAdArea("RECTANGLE", "title", 0, 0, 0, 0, "BOTTOM", "Game", "OnArea");
        ValdelixAdViewCore banner = shown(ValdelixAdViewArea.class);
        // 12 is the interstitial's template: no view of it is shown
        ValdelixCore.CloseAdView(SdkType.SDK_RECOMMEND, 12);
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
        // 11 is the banner's
        ValdelixCore.CloseAdView(SdkType.SDK_RECOMMEND, 11);
        // Closing through template 11 removes the banner and sends its closed answer.
        assertNull(banner.getParent());
        assertEquals("closed", game.next("Game.OnArea"));
        assertTrue(game.rest().isEmpty());
    }

    @Test
    public void interstitialsCoverTheScreenOrTheirSquareAndClose() {
        initialize("1001", "3");
        plugin.openRecommendInterstitial("title", "Game", "OnInterstitial");
        ValdelixAdViewCore interstitial = shown(ValdelixAdViewInterstitial.class);
        // The plain interstitial fills the screen in both directions, and its HTML uses the middle
        // class.
        assertEquals(List.of(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), placement(interstitial));
        assertTrue(html(interstitial).contains("class=\"middle\" data-own-ad-id=\"302\""));
        plugin.closeRecommendInterstitial();
        assertNull(interstitial.getParent());
        assertEquals("closed", game.next("Game.OnInterstitial"));

        // x 40, y 80 and size 240 give a 240 by 240 square; TOP selects the top class in its HTML.
        plugin.openRecommendPosInterstitial("title", 40, 80, 240, "TOP", "Game", "OnPos");
        interstitial = shown(ValdelixAdViewInterstitial.class);
        assertEquals(List.of(40, 80, 240, 240), placement(interstitial));
        assertTrue(html(interstitial).contains("class=\"top\" data-own-ad-id=\"302\""));
        // the user's Close button
        interstitial.getChildAt(0).performClick();
        assertNull(interstitial.getParent());
        // Closing it also takes it off the ad view stack, so the search finds nothing.
        assertNull(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class));
        assertEquals("closed", game.next("Game.OnPos"));
        // A close with no interstitial open sends nothing.
        plugin.closeRecommendInterstitial();
        assertTrue(game.rest().isEmpty());
    }

    @Test
    public void movieInterstitialPlaysInTheVideoActivity() {
        initialize("1001", "3");
        plugin.openRecommendInterstitialMovie("title", "Game", "OnMovie");
        // The movie opens in ValdelixVideoViewActivity, started for a result, with sdktype
        // RecommendNetwork in its intent.
        Activity player = GameMessages.started(activity, ValdelixVideoViewActivity.class);
        assertEquals("RecommendNetwork", player.getIntent().getStringExtra("sdktype"));
        ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) layout.getChildAt(0));
        // The movie plays as a file URI of movie_303.mp4 in the SDK's cache folder, and playback
        // has started.
        assertTrue(video.getVideoURIString(), video.getVideoURIString().matches("file:///.*/ValdelixCacheDir/own/movie_303\\.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // its close button shows the movie template's part (movie_close.png)
        assertTrue(layout.getChildAt(1).getBackground() instanceof BitmapDrawable);
        // Completion finishes the player, and once its result reaches the host the game receives
        // closed.
        video.getOnCompletionListener().onCompletion(null);
        GameMessages.finished(activity, player);
        assertEquals("closed", game.next("Game.OnMovie"));

        // a movie that cannot be played closes with an error
        plugin.openRecommendInterstitialMovie("title", "Game", "OnMovie");
        player = GameMessages.started(activity, ValdelixVideoViewActivity.class);
        layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // An error callback finishes the player, and the game then receives 4 twice, as the rest
        // list shows.
        shadowOf((VideoView) layout.getChildAt(0)).getOnErrorListener().onError(null, 1, 0);
        GameMessages.finished(activity, player);
        assertEquals(List.of("Game.OnMovie: 4", "Game.OnMovie: 4"), game.rest());
    }

    @Test
    public void opensWithoutAdOrBannerStatusOrRewardFail() {
        initialize("1001", "3");
        // The location nowhere has no ad and shop has no movie, so each call answers 4 and shows
        // nothing.
        plugin.openRecommendAdArea("RECTANGLE", "nowhere", 0, 0, 0, 0, "TOP", "Game", "OnArea");
        assertEquals("4", game.next("Game.OnArea"));
        plugin.openRecommendInterstitial("nowhere", "Game", "OnInterstitial");
        assertEquals("4", game.next("Game.OnInterstitial"));
        plugin.openRecommendInterstitialMovie("shop", "Game", "OnMovie");
        assertEquals("4", game.next("Game.OnMovie"));

        // app 1002: banners off, reward not used (one failure only)
        plugin.initialize("1002", "3", "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        plugin.openRecommendList("LIST", "title", "Game", "OnList");
        // With banners off for app 1002 the list answers 4, and because reward is not used the
        // reward list answers 12.
        assertEquals("4", game.next("Game.OnList"));
        plugin.openRewardList("title", "Game", "OnReward");
        assertEquals("12", game.next("Game.OnReward"));
        // Each failure sent exactly one answer and opened no screen or ad view.
        assertTrue(game.rest().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewCore.class));
    }

    @Test
    public void nativeOpensGiveUpWithoutTheOwnAdData() {
        // The own ad data request fails, yet initialize still answers success.
        server.setFailure("RECOMMEND_L14_APP_DATA_FOR_DISPLAY", PARAMETER_ERROR);
        plugin.initialize("1001", "3", "Game", "OnInit");
        assertEquals("success", game.next("Game.OnInit"));
        // This shortens the SDK's wait for the own ad data, so the opens below give up rather than
        // wait.
        System.setProperty("valdelix.wait.timeout", "100");
        plugin.openRecommendAdArea("RECTANGLE", "title", 0, 0, 0, 0, "TOP", "Game", "OnArea");
        // Giving up answers 1 (need to initialize) for the area, the interstitial and the movie
        // alike.
        assertEquals("1", game.next("Game.OnArea"));
        plugin.openRecommendInterstitial("title", "Game", "OnInterstitial");
        assertEquals("1", game.next("Game.OnInterstitial"));
        plugin.openRecommendInterstitialMovie("title", "Game", "OnMovie");
        assertEquals("1", game.next("Game.OnMovie"));
        // The own ad data never loaded.
        assertFalse(ValdelixAdViewOwn.IsInitialize());
    }
}

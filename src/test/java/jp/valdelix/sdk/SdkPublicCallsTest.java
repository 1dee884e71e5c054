/*
 * Exercises the SDK's app-facing entry points under Robolectric. Each test gets a fresh in-process
 * server and a running ValdelixActivity from setUp, and most call initialize() first. The tests
 * then drive RecommendNetwork, AnalysisNetwork, RewardNetworkCore and StorageFileManager and check
 * two things: the ordered lines the App handler recorded, and the posts the server received under
 * each endpoint constant. Callbacks and posts arrive on other threads, so reads go through
 * App.next(), received() and event(), which poll with GameMessages.waitFor. GameMessages.sdkIdle()
 * is awaited before asserting that nothing more arrived.
 */
package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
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

import jp.obririx.unity.valdelix.plugin.GameMessages;
import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixActivity;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetworkCore;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import standin.server.AdServer;

/**
 * The SDK's own public calls (those the Unity plug-in does not use) as an app makes them, against the
 * stand-in ad server. Error codes: 1 need to initialize, 2 parameter error, 4 no ad content, 5 ad tracking
 * limited, 99 unexpected.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPublicCallsTest {
    /**
     * Identifier the server is expected to hand out: the second initialize in the destination test
     * reports it as its success value, and install and destination posts carry it as udid.
     */
    private static final String UDID = "6f1c2a9e-0b7d-4c55-9a3e-5d2f8e1b7c40";

    /** The app's handler and listeners: what each got, one line each. */
    private static class App extends ValdelixNetworkHandler implements ValdelixWebViewListener, ValdelixWebViewListener3 {
        /**
         * Synchronized because SDK callbacks add from worker threads while the test thread
         * removes; it is the queue next() drains in arrival order, so each assertion on next()
         * consumes exactly one callback.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        /**
         * Last onSuccess payload, volatile so the test thread sees the write made on the callback
         * thread; tests cast it only after next() has returned that success line, as with
         * AdDisplayStatus.
         */
        volatile Object response;

        /**
         * Records the payload through string concatenation, so a null response reads as "success
         * null" and a string payload appears verbatim after the prefix.
         */
        public void onSuccess(Object response) {
            this.response = response;
            got.add("success " + response);
        }

        public void onFailure(Throwable e) {
            // Only a ValdelixException contributes a code, giving lines like "failure 2 parameter
            // error"; any other Throwable yields "failure " followed directly by its message.
            got.add("failure " + (e instanceof ValdelixException ? ((ValdelixException) e).getErrorCodeValue() + " " : "") + e.getMessage());
        }

        /**
         * The capitalised callbacks belong to the first listener kind and the lowercase ones,
         * which take a container, to the third; the recorded text keeps that case, so a test can
         * tell which interface the SDK called back.
         */
        public void OnClosed() {
            got.add("OnClosed");
        }

        /**
         * Only the code is recorded and the description dropped, so assertions do not depend on
         * message text.
         */
        public void OnClosedWithError(int errorCode, String description) {
            got.add("OnClosedWithError " + errorCode);
        }

        public void OnFailedOpen(ValdelixException e) {
            got.add("OnFailedOpen " + e.getErrorCodeValue());
        }

        public void onClosed(ValdelixListenerContainer container) {
            got.add("onClosed");
        }

        public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
            got.add("onClosedWithError " + errorCode);
        }

        /**
         * onFailed and onFailedOpen record distinct prefixes, so a failure while open is never
         * mistaken for a failure to open.
         */
        public void onFailed(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
            got.add("onFailed " + errorCode);
        }

        public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
            got.add("onFailedOpen " + errorCode);
        }

        /**
         * Removes the oldest line only after waitFor has seen the list non-empty, so lines are
         * consumed in arrival order and any unexpected extra stays queued for the tests' final
         * got.isEmpty() checks.
         */
        String next() {
            GameMessages.waitFor("the app's handler", () -> !got.isEmpty());
            return got.remove(0);
        }
    }

    /**
     * JUnit creates a new test object for each test method, so each test starts with an empty App
     * and no recorded lines carry over.
     */
    private final App app = new App();
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameMessages.startServer();
        // setup() takes the activity through create, start and resume, so it can host the area and
        // video views and start the list and video screens the tests open.
        activity = Robolectric.buildActivity(ValdelixActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        GameMessages.stopServer(server);
        // Cleared even when a test fails, since a leftover true would make the next test's
        // initialize run with ad tracking limited.
        System.clearProperty("gms.limitAdTracking");
    }

    /**
     * Initializes app 1001 in the sandbox, consumes its success line, then waits for the own-ad
     * data, so tests begin with an empty App queue and the own ads ready.
     */
    private void initialize() {
        ValdelixNetwork.initialize(activity, "1001", Environment.SANDBOX, app);
        assertTrue(app.next().startsWith("success "));
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
    }

    /**
     * Waits until at least atLeast posts exist under the constant, then returns all of them, so
     * the list can be longer than asked; callers index into it, e.g. get(1) after asking for 2.
     */
    private List<Map<String, String>> received(String constant, int atLeast) {
        GameMessages.waitFor(constant, () -> server.received(constant).size() >= atLeast);
        return server.received(constant);
    }

    /** The AN1 post of that action type. */
    private Map<String, String> event(String constant, String action) {
        // One constant carries several actions (reach_point, install_after_click, set_userid), so
        // posts are filtered by action_type; the first match is returned, so a repeated action
        // yields its earliest post.
        GameMessages.waitFor(action, () -> server.received(constant).stream().anyMatch(r -> action.equals(r.get("action_type"))));
        return server.received(constant).stream().filter(r -> action.equals(r.get("action_type"))).findFirst().get();
    }

    /**
     * Polls the recommend SDK's ad-view stack for a view of the given class and returns it once
     * present.
     */
    private static ValdelixAdViewCore shown(Class<? extends ValdelixAdViewCore> type) {
        GameMessages.waitFor(type.getSimpleName(), () -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type) != null);
        return ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type);
    }

    @Test
    public void listScreensUseTheRequestCodesAndReportTheirResult() {
        initialize();
        // Two codes, 0x7000 and 0x7001: each opened screen takes the next one, so the third screen
        // wraps back to 0x7000.
        ValdelixNetwork.setRequestCodeRange(0x7000, 0x7001);
        RecommendNetwork.openAppList(activity, "title", (ValdelixWebViewListener) app);
        Activity screen = GameMessages.started(activity, ValdelixWebViewActivity.class);
        // Backing out closes the screen without a result, which reaches the first listener kind as
        // OnClosed.
        screen.onBackPressed();
        assertEquals(0x7000, GameMessages.finished(activity, screen));
        assertEquals("OnClosed", app.next());

        RecommendNetwork.openAppList(activity, "title", (ValdelixWebViewListener3) app);
        screen = GameMessages.started(activity, ValdelixWebViewActivity.class);
        screen.onBackPressed();
        assertEquals(0x7001, GameMessages.finished(activity, screen));
        assertEquals("onClosed", app.next());
        // past the range's end it starts again; a cancelled screen is not reported
        RecommendNetwork.openAdScreen(activity, AdModel.LIST, "title", app);
        // The code is read from the launch intent's requestCode extra, -1 if absent, because this
        // screen is cancelled rather than finished.
        assertEquals(0x7000, GameMessages.started(activity, ValdelixWebViewActivity.class).getIntent().getIntExtra("requestCode", -1));
        // A RESULT_CANCELED with no data fed to handleActivityResult must add nothing; the final
        // isEmpty check confirms it.
        ValdelixNetwork.handleActivityResult(0x7000, Activity.RESULT_CANCELED, null);

        // a fixed code; a screen closed with an error
        ValdelixNetwork.setRequestCode(0x7100);
        RecommendNetwork.openAdScreen(activity, AdModel.LIST, "title", app);
        screen = GameMessages.started(activity, ValdelixWebViewActivity.class);
        // RESULT_OK carrying an errorCode extra of 4 is what turns the close into
        // OnClosedWithError 4 instead of OnClosed.
        screen.setResult(Activity.RESULT_OK, new Intent().putExtra("errorCode", 4));
        screen.finish();
        assertEquals(0x7100, GameMessages.finished(activity, screen));
        assertEquals("OnClosedWithError 4", app.next());
        assertTrue(app.got.isEmpty());
    }

    @Test
    public void bannerAndInterstitialWithTheFirstListenerKind() {
        initialize();
        // Rect takes left, top, right and bottom, so this area is 320 by 50 at (10, 20).
        RecommendNetwork.openAdArea(activity, null, new Rect(10, 20, 330, 70), AdModel.AREA_RECTANGLE, "title", AdVerticalAlign.TOP, app);
        shown(ValdelixAdViewArea.class);
        RecommendNetwork.closeAdArea(activity, null);
        assertEquals("OnClosed", app.next());
        // An interstitial for the unknown location nowhere fails with code 4 through OnFailedOpen
        // rather than onFailure.
        RecommendNetwork.openInterstitial(activity, "nowhere", (ValdelixWebViewListener) app);
        assertEquals("OnFailedOpen 4", app.next());
    }

    @Test
    public void videoViewAndVideoActivityPlayTheMovieOnATap() {
        initialize();
        String movie = server.baseUrl() + "/files/movie_303.mp4";
        RecommendNetwork.openVideoView(activity, movie, app);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // openVideoView adds the VideoView as the last child of the activity's content view, so it
        // is found by index, not by id.
        VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(movie, shadowOf(video).getVideoURIString());
        assertFalse(video.isPlaying());
        // Playback starts only on a tap, not when the view is shown.
        video.performClick();
        assertTrue(video.isPlaying());
        // Invoking the completion listener directly simulates the movie ending; the view must then
        // be detached and onClosed reported.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNull(video.getParent());
        assertEquals("onClosed", app.next());

        RecommendNetwork.openVideoActivty(activity, movie, app);
        Activity player = GameMessages.started(activity, ValdelixVideoViewActivity.class);
        // In the player activity the VideoView sits two levels below the content view, as the
        // first child of its first child.
        video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // the activity too waits for the tap
        assertEquals(movie, shadowOf(video).getVideoURIString());
        assertFalse(video.isPlaying());
    }

    @Test
    public void destinationIsRegisteredAndKeptForTheNextInitialize() {
        initialize();
        RecommendNetwork.setDestination("JP", app);
        // The payload here is the string success, so the recorded line reads "success success".
        assertEquals("success success", app.next());
        Map<String, String> destination = received("DESTINATION_D1_REGIST", 1).get(0);
        assertEquals(List.of("JP", "ad"), List.of(destination.get("country_code"), destination.get("system")));
        // the own ads are fetched again for it
        received("RECOMMEND_L15_APP_GET_DISP_TEMPLATE", 2);
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);

        // Re-initializing reports the UDID as its success value and registers the stored JP again,
        // this time with the udid, so the country survives to the next initialize.
        ValdelixNetwork.initialize(activity, "1001", Environment.SANDBOX, app);
        assertEquals("success " + UDID, app.next());
        destination = received("DESTINATION_D1_REGIST", 2).get(1);
        assertEquals(List.of("JP", UDID), List.of(destination.get("country_code"), destination.get("udid")));
        // recommend and reward keep what the first initialize stored
        GameMessages.sdkIdle();
        // One post each after sdkIdle shows the second initialize repeated neither the recommend
        // detail, recommend install nor reward install.
        assertEquals(1, server.received("RECOMMEND_L3_APP_GET_DETAIL").size());
        assertEquals(1, server.received("RECOMMEND_L1_APP_INSTALL").size());
        assertEquals(1, server.received("REWARD_R1_APP_INSTALL").size());

        // a country the app is not served in: the server's failure; an empty one is refused before any request
        RecommendNetwork.setDestination("FR", app);
        // FR gets the server's refusal, reported with code 99.
        assertTrue(app.next().startsWith("failure 99 "));
        RecommendNetwork.setDestination("", app);
        // The empty country fails locally with code 99; the total of three registrations (first,
        // re-initialize, FR) proves no request went out for it.
        assertEquals("failure 99 countryCode not set", app.next());
        GameMessages.sdkIdle();
        assertEquals(3, server.received("DESTINATION_D1_REGIST").size());
    }

    @Test
    public void statusQueries() {
        initialize();
        RecommendNetwork.getAppListStatus(app);
        assertEquals("success 1", app.next());
        // The repeated query is served from the status cache; only after clearAdStatusCache does
        // the third reach the server, giving two posts, the second with ad_model list.
        RecommendNetwork.getAppListStatus(app);
        assertEquals("success 1", app.next());
        RecommendNetwork.clearAdStatusCache();
        RecommendNetwork.getAppListStatus(app);
        assertEquals("success 1", app.next());
        assertEquals(2, received("RECOMMEND_L4_APP_GET_BANNER_STATUS", 2).size());
        assertEquals("list", server.received("RECOMMEND_L4_APP_GET_BANNER_STATUS").get(1).get("ad_model"));

        RecommendNetwork.getAdDisplayStatus(AdModel.AREA_RECTANGLE, "title", app);
        app.next();
        // The payload is an AdDisplayStatus; this server answers banner status 1 with 3 unread.
        RecommendNetwork.AdDisplayStatus status = (RecommendNetwork.AdDisplayStatus) app.response;
        assertEquals(List.of(1, 3), List.of(status.getBannerDisplayStatus(), status.getUnreadCount()));
        assertEquals("title", received("RECOMMEND_L13_APP_GET_DISPLAYINFO", 1).get(0).get("ad_location"));
        // A null location is refused with code 2.
        RecommendNetwork.getAdDisplayStatus(AdModel.AREA_RECTANGLE, null, app);
        assertEquals("failure 2 parameter error", app.next());

        // The test app's own package counts as installed; an arbitrary package name does not.
        assertTrue(RecommendNetwork.isInstalledAppli(activity.getPackageName()));
        assertFalse(RecommendNetwork.isInstalledAppli("com.example.alpha"));

        // the own-ad data is fetched again once its cache is gone
        ValdelixCache.removeAllCache();
        // After removeAllCache the template is fetched a second time, and success is not reported
        // to the handler, as the final isEmpty check shows.
        RecommendNetwork.makeNativeAdDataCache(app);
        received("RECOMMEND_L15_APP_GET_DISP_TEMPLATE", 2);
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
        assertTrue(app.got.isEmpty());
    }

    @Test
    public void fileCacheReportsAFileItCouldNotKeepAsFailed() {
        initialize();
        // A separate list, since this handler is a StorageManagerHandler, not the App.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        StorageFileManager.StorageManagerHandler handler = new StorageFileManager.StorageManagerHandler() {
            public void onFinished(String url, String path) {
                got.add("finished " + url);
            }

            public void onFailed(String url, Exception e) {
                got.add("failed " + url);
            }
        };
        // a text answer is no file
        String text = server.baseUrl() + "/sandbox/ANALYSIS_AN7_BROWSER_STATUS";
        // A text response must end in onFailed, not onFinished.
        StorageFileManager.getFile(text, "own/status.json", handler);
        GameMessages.waitFor("the text answer", () -> !got.isEmpty());
        // a path that a folder takes cannot be written
        String page = server.baseUrl() + "/files/store.html";
        // A directory created at the target path leaves no room for the file, so the download must
        // fail; mkdirs is true only if it made the directory, guarding against leftovers.
        assertTrue(new File(StorageFileManager.getCacheDir(), "own/taken.html").mkdirs());
        StorageFileManager.getFile(page, "own/taken.html", handler);
        GameMessages.waitFor("the page", () -> got.size() > 1);
        GameMessages.sdkIdle();
        // Both outcomes are failures, in request order; sdkIdle first ensures no late onFinished
        // arrives.
        assertEquals(List.of("failed " + text, "failed " + page), got);
    }

    @Test
    public void analysisPosts() {
        initialize();
        // The URL is posted as result_id, and ua_sdk joins ValdelixNetwork and the SDK version
        // with no separator.
        AnalysisNetwork.postReachPointData("https://referrer.example/campaign?id=7&from=mail", app);
        assertEquals("success null", app.next());
        Map<String, String> reach = event("ANALYSIS_AN1_REGIST", "reach_point");
        assertEquals("https://referrer.example/campaign?id=7&from=mail", reach.get("result_id"));
        assertEquals("ValdelixNetwork" + ValdelixNetwork.getSdkVersion(), reach.get("ua_sdk"));

        // Click id, target app id and timestamp are posted as given, and the stored UDID is added.
        AnalysisNetwork.postInstallAfterClick("c0ffee-1", "302", "2024-05-01 12:34:56+0900", app);
        assertEquals("success null", app.next());
        Map<String, String> install = event("ANALYSIS_AN1_REGIST", "install_after_click");
        assertEquals(List.of("c0ffee-1", "302", "2024-05-01 12:34:56+0900", UDID),
                List.of(install.get("click_id"), install.get("appli_id_to"), install.get("created_at"), install.get("udid")));

        // collectDeviceInfo posts a set_userid action with the device model, which Robolectric
        // reports as robolectric.
        ValdelixNetwork.collectDeviceInfo();
        assertEquals("robolectric", event("ANALYSIS_AN1_REGIST", "set_userid").get("model"));

        // several own ads shown at once: each reaches the server
        AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "ad", 1, "imp-1", AdModel.AREA_RECTANGLE.getAdModel(), "title",
                List.of("301", "302"), List.of("1", "2"), List.of("REWARD_NONE", "REWARD_NONE"), List.of("true", "false"), app);
        assertTrue(app.next().startsWith("success "));
        // Both ads go in one AN2 post with indexed fields; the install flags true and false arrive
        // as 1 and 0.
        Map<String, String> shown = received("ANALYSIS_AN2_LIST_REGIST", 1).get(0);
        assertEquals(List.of("301", "302", "1", "0"), List.of(shown.get("appli_id_to_list[0]"), shown.get("appli_id_to_list[1]"),
                shown.get("install_flg_list[0]"), shown.get("install_flg_list[1]")));
    }

    /** Runs the browser check, which must answer success; the browser it started, or null. */
    private Intent openExternalWebBrowser() {
        // Consumes the success line, then returns the next started activity, or null when none was
        // started.
        AnalysisNetwork.openExternalWebBrowser(activity, "1001", Environment.SANDBOX, app);
        assertEquals("success null", app.next());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void browserConversionOpensTheBrowserOnce() {
        initialize();
        String url = server.baseUrl() + "/sandbox/page/recommend?appli_id=1001";
        // openWebBrowserWithAppliId only reports the URL; it starts nothing.
        AnalysisNetwork.openWebBrowserWithAppliId(activity, "1001", Environment.SANDBOX, app);
        assertEquals("success " + url, app.next());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // app 1001 has the browser link on: its handler hears once, when the browser has opened
        Intent browser = openExternalWebBrowser();
        assertEquals(List.of(Intent.ACTION_VIEW, url), List.of(browser.getAction(), browser.getDataString()));
        // each check that opens nothing is answered too
        assertNull(openExternalWebBrowser());

        // in conversion mode, a new version opens it again, the same version does not
        server.setFailure("ANALYSIS_AN7_BROWSER_STATUS", "{\"status\":true,\"error_code\":\"100000000\",\"browser\":\"2\",\"version\":\"2\"}");
        // The overridden answer is conversion mode at version 2: the first check opens the
        // browser, the repeat finds version 2 recorded and does not.
        assertNotNull(openExternalWebBrowser());
        assertNull(openExternalWebBrowser());
        // a recorded conversion without its advertising id counts as another device's
        Utils.getSDKSharedPreferences(SdkType.SDK_ANALYSIS).edit().remove("ValdelixNetwork.BrowserConversionIdfa").commit();
        // With the stored advertising id removed from the SDK preferences, the recorded conversion
        // no longer matches this device and the browser opens again.
        assertNotNull(openExternalWebBrowser());
        // the link off
        server.setFailure("ANALYSIS_AN7_BROWSER_STATUS", "{\"status\":true,\"error_code\":\"100000000\",\"browser\":\"0\",\"version\":\"3\"}");
        // browser 0 turns the link off, so even the new version 3 opens nothing.
        assertNull(openExternalWebBrowser());
        GameMessages.sdkIdle();
        assertEquals(4, server.received("ANALYSIS_AN5_BROWSER_URL").size());
        // No browser was started beyond those already taken.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(app.got.isEmpty());
    }

    @Test
    public void rewardOpensBeforeRewardIsInitializedFailOnce() {
        // app 1002 does not use reward, so the SDK is initialized without it; app 1001's reward install then fails
        ValdelixNetwork.initialize(activity, "1002", Environment.SANDBOX, app);
        // App 1002's initialize succeeds without reward.
        assertTrue(app.next().startsWith("success "));
        // The overridden answer makes the reward install fail with parameter_error.
        server.setFailure("REWARD_R1_APP_INSTALL", "{\"status\":false,\"error_code\":\"0\",\"kind\":\"parameter_error\"}");
        ValdelixNetwork.initialize(activity, "1001", Environment.SANDBOX, app);
        // The reward failure surfaces as code 99 with a Reward prefix.
        assertEquals("failure 99 Reward: parameter error", app.next());
        ValdelixListenerContainer listener = new ValdelixListenerContainer(null, AdModel.REWARDVIEW, null, (ValdelixWebViewListener) app);
        // Both opens fail with code 1 through OnFailedOpen, one line each, and no banner-status
        // request reaches the server, since reward never initialized.
        new RewardNetworkCore().openAdScreen(activity, "title", listener);
        new RewardNetworkCore().openAdArea(activity, null, new Rect(0, 0, 320, 50), "title", listener);
        GameMessages.sdkIdle();
        assertEquals(List.of("OnFailedOpen 1", "OnFailedOpen 1"), app.got);
        assertTrue(server.received("REWARD_R10_APP_BANNER_STATUS").isEmpty());
    }

    @Test
    public void callsBeforeInitializeFail() {
        // With nothing initialized, the four open calls fail with code 1 through OnFailedOpen or
        // onFailedOpen, and the next six calls through onFailure.
        RecommendNetwork.openAppList(activity, "title", (ValdelixWebViewListener) app);
        RecommendNetwork.openAppList(activity, "title", (ValdelixWebViewListener3) app);
        RecommendNetwork.openVideoView(activity, "movie.mp4", app);
        RecommendNetwork.openVideoActivty(activity, "movie.mp4", app);
        RecommendNetwork.getAppListStatus(app);
        RecommendNetwork.getAdDisplayStatus(AdModel.LIST, "title", app);
        RecommendNetwork.setDestination("JP", app);
        RecommendNetwork.makeNativeAdDataCache(app);
        AnalysisNetwork.postReachPointData("https://referrer.example/", app);
        AnalysisNetwork.postInstallAfterClick("c0ffee-1", "302", "2024-05-01 12:34:56+0900", app);
        ValdelixNetwork.collectDeviceInfo();
        // isInstalledAppli answers false rather than failing, and collectDeviceInfo, which has no
        // handler, posts nothing.
        assertFalse(RecommendNetwork.isInstalledAppli(activity.getPackageName()));
        GameMessages.sdkIdle();
        List<String> expected = new ArrayList<>(List.of("OnFailedOpen 1", "onFailedOpen 1", "onFailedOpen 1", "onFailedOpen 1"));
        expected.addAll(Collections.nCopies(6, "failure 1 SDK is not initialized"));
        assertEquals(expected, app.got);
        // No UDID exists and nothing was started or posted.
        assertNull(ValdelixNetwork.getUdid());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.received("ANALYSIS_AN1_REGIST").isEmpty());
    }

    @Test
    public void limitAdTrackingUsesTheUnknownEndpointsAndRefusesDestination() {
        // Set before initialize so the SDK starts with tracking limited; tearDown clears it.
        System.setProperty("gms.limitAdTracking", "true");
        initialize();
        assertEquals("", ValdelixNetwork.getUdid());
        RecommendNetwork.setDestination("JP", app);
        // With tracking limited, getUdid is empty and setDestination fails with code 5.
        assertEquals("failure 5 ad tracking limited", app.next());

        RecommendNetwork.getAdDisplayStatus(AdModel.AREA_RECTANGLE, "title", app);
        app.next();
        assertEquals(1, ((RecommendNetwork.AdDisplayStatus) app.response).getBannerDisplayStatus());
        // Display status goes to the UNKNOWN variant of the endpoint, which receives no
        // ad_location.
        assertFalse(received("RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO", 1).get(0).containsKey("ad_location"));
        AnalysisNetwork.postReachPointData("https://referrer.example/", app);
        assertEquals("success null", app.next());
        Map<String, String> reach = event("ANALYSIS_AN1_UNKNOWN_REGIST", "reach_point");
        // The reach post goes to the UNKNOWN register endpoint with country US and no udid.
        assertEquals("US", reach.get("country_code"));
        assertFalse(reach.containsKey("udid"));
        // no advertising id to link the browser to
        AnalysisNetwork.openWebBrowserWithAppliId(activity, "1001", Environment.SANDBOX, app);
        // Without an advertising id, the browser link fails with code 99.
        assertEquals("failure 99 unexpected error", app.next());
        assertTrue(server.received("DESTINATION_D1_REGIST").isEmpty());
    }

    @Test
    public void limitAdTrackingTurnedOnDropsTheStoredUdidEvenWithoutAHandler() {
        initialize();
        // Tracking is limited only after initialize has stored a UDID.
        System.setProperty("gms.limitAdTracking", "true");
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();
        // createUdid with a null handler must still drop the stored UDID; sdkIdle waits for that
        // work before getUdid is read.
        Udid.createUdid(null);
        GameMessages.sdkIdle();
        assertEquals("", ValdelixNetwork.getUdid());
    }
}

/*
 * Runs the SDK's public calls one after another inside a single Robolectric test and prints every
 * answer an app-side handler or listener receives. The handlers and listeners built by handler,
 * listener and listener3 all report through got(), which prints the answer and appends the call's
 * label to a shared list. await blocks until that label can be removed, view until an ad view of a
 * given class is on the SDK's stack, and screen until the activity the SDK started has run and
 * answered. No screen or ad call is made until initialize has answered and the own-ad data is
 * reported ready.
 */
package jp.valdelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obririx.unity.valdelix.plugin.GameMessages;
import jp.obririx.unity.valdelix.plugin.PluginExample;
import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixActivity;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

/**
 * An app's part for the SDK's own public calls (those the Unity plug-in does not use) under Robolectric,
 * against the stand-in ad server started by the README command. Each line "<call> → <what it got>" is what
 * the app's handler or listener received; started activities are printed with their extras.
 *
 * mvn -q test -Dtest=SdkExample -Dapp.id=1001 -Dlocation=title -Dvaldelix.api.base=http://localhost:8765
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Holds the labels of calls whose handler or listener has answered, one entry per answer.
     * Callbacks may add from threads other than the test's while run polls, so the list is
     * synchronized. await removes a single entry, so a call answered twice leaves one behind, and
     * that entry would end a later await on the same label at once.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set once in run. Afterwards it is searched for the video view and asked for the intent that
     * the browser call started.
     */
    private Activity host;

    @Test
    public void run() {
        // Each setting falls back to the value in the class comment's command when its property is
        // absent.
        String appId = System.getProperty("app.id", "1001");
        String location = System.getProperty("location", "title");
        String movie = System.getProperty("valdelix.api.base", "http://localhost:8765") + "/files/movie_303.mp4";
        // the app's activity is a ValdelixActivity: it hands the results of the SDK's activities to the SDK
        host = Robolectric.buildActivity(ValdelixActivity.class).setup().get();

        System.out.println("SDK " + ValdelixNetwork.getSdkVersion() + " revision " + ValdelixNetwork.getSdkRevision());
        ValdelixNetwork.setDebug(true);
        System.out.println("isDebug after setDebug(true): " + ValdelixNetwork.isDebug());
        ValdelixNetwork.setRequestCodeRange(0x7000, 0x7001);
        // Issued before initialize, so the printed answer is the SDK's reply to an uninitialized
        // call. run blocks in await until the handler hears something, whether success or failure.
        RecommendNetwork.getAppListStatus(handler("getAppListStatus before initialize"));
        await("getAppListStatus before initialize");

        ValdelixNetwork.initialize(host, appId, Environment.SANDBOX, handler("initialize"));
        await("initialize");
        // In addition to the initialize handler's answer, this polls
        // ValdelixAdViewOwn.IsInitialize, so nothing opens before the own-ad data is reported
        // ready.
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
        System.out.println("getUdid: " + ValdelixNetwork.getUdid());
        // No handler is passed, so nothing is awaited after it.
        ValdelixNetwork.collectDeviceInfo();

        // the list screens run in the SDK's activity, closed with its Close button
        RecommendNetwork.openAppList(host, location, listener("openAppList (listener 1)"));
        // The two openAppList calls use different labels, so each screen's answer in got is
        // matched to its own listener.
        screen("openAppList (listener 1)");
        RecommendNetwork.openAppList(host, location, listener3("openAppList (listener 3)"));
        screen("openAppList (listener 3)");
        RecommendNetwork.openAdScreen(host, AdModel.LIST, location, listener("openAdScreen"));
        screen("openAdScreen");
        // a fixed request code from now on
        ValdelixNetwork.setRequestCode(0x7100);

        // Asks for a 320 by 50 rectangle at the top-left corner, aligned to the bottom. If an
        // answer such as OnFailedOpen arrives before any area view appears, view returns false,
        // nothing is closed, and the await below takes that answer.
        RecommendNetwork.openAdArea(host, null, new Rect(0, 0, 320, 50), AdModel.AREA_RECTANGLE, location, AdVerticalAlign.BOTTOM, listener("openAdArea"));
        if (view(ValdelixAdViewArea.class, "openAdArea")) {
            // closed by the id of the banner's template (ad_type 1) in the own-ad data (L15) the SDK holds
            int templateId = bannerTemplateId();
            System.out.println("CloseAdView(SDK_RECOMMEND, " + templateId + ")");
            ValdelixCore.CloseAdView(SdkType.SDK_RECOMMEND, templateId);
        }
        // Consumes the answer that was produced either by closing the view or by the failed open.
        await("openAdArea");
        RecommendNetwork.openInterstitial(host, location, listener("openInterstitial"));
        // Follows the same pattern as the area view: closeInterstitial runs only when an
        // interstitial view actually appeared.
        if (view(ValdelixAdViewInterstitial.class, "openInterstitial")) {
            RecommendNetwork.closeInterstitial(host);
        }
        await("openInterstitial");

        // a movie on the activity (not started by itself: the user taps it), then in the SDK's video activity
        RecommendNetwork.openVideoView(host, movie, listener3("openVideoView"));
        VideoView video = PluginExample.find(host.findViewById(android.R.id.content), VideoView.class);
        // Printed before the tap, so the playing flag shows whether the view started playing on
        // its own.
        System.out.println("openVideoView shows " + shadowOf(video).getVideoURIString() + ", playing: " + video.isPlaying());
        video.performClick();
        System.out.println("  tapped, playing: " + video.isPlaying());
        // Calls the completion listener registered on the view directly, with a null player, to
        // stand for playback reaching its end. The listener3 answer this produces is what the next
        // await waits for.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await("openVideoView");
        // Plays the same movie again, this time in the SDK's video activity, which screen runs
        // until listener3 answers.
        RecommendNetwork.openVideoActivty(host, movie, listener3("openVideoActivty"));
        screen("openVideoActivty");

        RecommendNetwork.getAppListStatus(handler("getAppListStatus"));
        await("getAppListStatus");
        // The handler prints an AdDisplayStatus answer through its banner_display_status and
        // unread_count getters rather than its toString.
        RecommendNetwork.getAdDisplayStatus(AdModel.AREA_RECTANGLE, location, handler("getAdDisplayStatus"));
        await("getAdDisplayStatus");
        // Checks the test's own package and an example package name, and prints both booleans on
        // one line.
        System.out.println("isInstalledAppli(" + host.getPackageName() + "): " + RecommendNetwork.isInstalledAppli(host.getPackageName())
                + ", isInstalledAppli(com.example.alpha): " + RecommendNetwork.isInstalledAppli("com.example.alpha"));
        // The status requested next comes after the cache is cleared, so its answer can be
        // compared with the one printed earlier.
        RecommendNetwork.clearAdStatusCache();
        RecommendNetwork.getAppListStatus(handler("getAppListStatus after clearAdStatusCache"));
        await("getAppListStatus after clearAdStatusCache");

        // a new destination: the own-ad data is fetched again for it
        RecommendNetwork.setDestination("", handler("setDestination(\"\")"));
        await("setDestination(\"\")");
        RecommendNetwork.setDestination("JP", handler("setDestination(JP)"));
        await("setDestination(JP)");
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
        // (its handler hears only a failed initialization check)
        RecommendNetwork.makeNativeAdDataCache(handler("makeNativeAdDataCache"));
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);
        System.out.println("makeNativeAdDataCache: own ad data ready");

        AnalysisNetwork.postReachPointData("https://referrer.example/campaign", handler("postReachPointData"));
        await("postReachPointData");
        // Passes a random UUID for each run, then the literal "302" and a fixed timestamp string
        // with a +0900 offset, all as given.
        AnalysisNetwork.postInstallAfterClick(UUID.randomUUID().toString(), "302", "2024-05-01 12:34:56+0900", handler("postInstallAfterClick"));
        await("postInstallAfterClick");
        AnalysisNetwork.openWebBrowserWithAppliId(host, appId, Environment.SANDBOX, handler("openWebBrowserWithAppliId"));
        await("openWebBrowserWithAppliId");
        AnalysisNetwork.openExternalWebBrowser(host, appId, Environment.SANDBOX, handler("openExternalWebBrowser"));
        // its handler hears once, when the browser has opened
        await("openExternalWebBrowser");
        // getNextStartedActivity returns the next intent Robolectric recorded from a startActivity
        // on host, or null, which prints as "nothing".
        Intent browser = shadowOf(host).getNextStartedActivity();
        System.out.println("openExternalWebBrowser started " + (browser == null ? "nothing" : browser.getAction() + " " + browser.getData()));
    }

    /**
     * Builds a handler whose answers all pass through got under the given label. A null response
     * prints as "null" through string concatenation.
     */
    private ValdelixNetworkHandler handler(String call) {
        return new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                got(call, "onSuccess " + (response instanceof RecommendNetwork.AdDisplayStatus
                        ? "banner_display_status=" + ((RecommendNetwork.AdDisplayStatus) response).getBannerDisplayStatus()
                        + " unread_count=" + ((RecommendNetwork.AdDisplayStatus) response).getUnreadCount() : response));
            }

            @Override
            public void onFailure(Throwable error) {
                // A ValdelixException gets its number appended; a VALDELIX_NO_AD_CONTENT failure,
                // for example, prints "onFailure no ad content (4)".
                got(call, "onFailure " + error.getMessage()
                        + (error instanceof ValdelixException ? " (" + ((ValdelixException) error).getErrorCodeValue() + ")" : ""));
            }
        };
    }

    /**
     * Adapter for the older listener form. Each of its three events records the label, so any one
     * of them ends the matching await.
     */
    private ValdelixWebViewListener listener(String call) {
        return new ValdelixWebViewListener() {
            @Override
            public void OnClosed() {
                got(call, "OnClosed");
            }

            @Override
            public void OnClosedWithError(int errorCode, String description) {
                got(call, "OnClosedWithError " + errorCode + " " + description);
            }

            @Override
            public void OnFailedOpen(ValdelixException e) {
                got(call, "OnFailedOpen " + e.getErrorCodeValue() + " " + e.getMessage());
            }
        };
    }

    /**
     * Adapter for the listener form that also receives the ValdelixListenerContainer. The
     * container and the exception are ignored; only the code and description are printed.
     */
    private ValdelixWebViewListener3 listener3(String call) {
        return new ValdelixWebViewListener3() {
            @Override
            public void onClosed(ValdelixListenerContainer container) {
                got(call, "onClosed");
            }

            @Override
            public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
                got(call, "onClosedWithError " + errorCode + " " + description);
            }

            @Override
            public void onFailed(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
                got(call, "onFailed " + errorCode + " " + description);
            }

            @Override
            public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
                got(call, "onFailedOpen " + errorCode + " " + description);
            }
        };
    }

    private void got(String call, String what) {
        // The line is printed before the label is added, so an await that finds the label always
        // finds the answer's line already on the output.
        System.out.println(call + " → " + what);
        got.add(call);
    }

    /** Waits until the handler or listener of that call has got something. */
    private void await(String call) {
        // List.remove(Object) removes one matching entry and returns true. That ends the wait and
        // consumes the answer.
        GameMessages.waitFor(call, () -> got.remove(call));
    }

    /** Waits for the front ad view of that class (or an answer to the call instead), prints what it shows. */
    private boolean view(Class<? extends ValdelixAdViewCore> type, String call) {
        // Polls with contains rather than remove, so an answer that ended the wait stays in got
        // for the await that follows.
        GameMessages.waitFor(call, () -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type) != null || got.contains(call));
        // Looked up again because the wait may have ended on an answer instead of a view, in which
        // case this is null.
        ValdelixAdViewCore view = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type);
        if (view != null) {
            // Prints only the length of the HTML last passed to loadDataWithBaseURL on the view,
            // read from its Robolectric shadow.
            System.out.println(call + " shows " + type.getSimpleName() + " with HTML of " + shadowOf(view).getLastLoadDataWithBaseURL().data.length() + " chars");
        }
        return view != null;
    }

    private static int bannerTemplateId() {
        // Reads the L15 template object from ValdelixCache under the key that ValdelixAdViewOwn
        // supplies, then scans its "list" array in order. For the list
        // [{ad_type:2,template_id:5},{ad_type:1,template_id:7}] it returns 7.
        JSONArray templates = ((JSONObject) ValdelixCache.getCache(ValdelixAdViewOwn.get_L15_AD_DATA_TEMPLATE_FOR_KEY())).optJSONArray("list");
        for (int i = 0; i < templates.length(); i++) {
            if (templates.optJSONObject(i).optInt("ad_type") == 1) {
                return templates.optJSONObject(i).optInt("template_id");
            }
        }
        return -1;
    }

    /** Runs the activity the SDK started for the call (see PluginExample), then waits for the call's answer. */
    private void screen(String call) {
        // runActivity gets got.contains as its stop condition, which leaves the label in place for
        // await to remove.
        PluginExample.runActivity(host, call, () -> got.contains(call));
        await(call);
    }
}

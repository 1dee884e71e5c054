package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import jp.valdelix.sdk.common.ValdelixActivity;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;

/**
 * Does the game's (Unity's) part for the SDK plug-in under Robolectric: its activity (a ValdelixActivity), the plug-in, and the
 * calls a game makes, against the stand-in ad server started by the README command. What the game
 * receives is printed by the UnityPlayer stand-in ("UnitySendMessage Game.<function>: <text>").
 * The ad screens, banner and interstitials are opened for the ad location -Dlocation (default "title").
 *
 * mvn -q test -Dtest=PluginExample -Dapp.id=1001 -Denv=3 -Dlocation=title -Dvaldelix.api.base=http://localhost:8765
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        GameMessages game = new GameMessages();
        Activity activity = Robolectric.buildActivity(ValdelixActivity.class).setup().get();
        UnityValdelixPlugin plugin = UnityValdelixPlugin.getInstance(activity);

        plugin.initialize(System.getProperty("app.id", "1001"), System.getProperty("env", "3"), "Game", "OnInitialize");
        game.next("Game.OnInitialize");
        // initialize goes on with resume(), which fetches the own ads (L14/L15) and their files
        GameMessages.waitFor("own ad data", ValdelixAdViewOwn::IsInitialize);

        plugin.setUserId("player-42");
        plugin.isEnableRecommendBanner("RECTANGLE", "Game", "OnRecommendBanner");
        game.next("Game.OnRecommendBanner");
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "OnUnreadCount");
        game.next("Game.OnUnreadCount");
        plugin.getExternalAdStatus("Game", "OnExternalAdStatus");
        game.next("Game.OnExternalAdStatus");
        plugin.isEnableRewardBanner("Game", "OnRewardBanner");
        game.next("Game.OnRewardBanner");
        plugin.getRewardInstallableFlag("Game", "OnRewardInstallable");
        game.next("Game.OnRewardInstallable");

        // the own ad 301 (creative 1) at "title" is shown: the server counts it read
        plugin.showOwnAd("title", "301", "1");
        sleep(1000);
        plugin.getRecommendUnreadCount("RECTANGLE", "title", "Game", "OnUnreadCount");
        game.next("Game.OnUnreadCount");

        // a tap on it: the app is not installed, so its store page opens in the SDK's WebView
        plugin.touchOwnAd("title", "301", "1", "Game", "OnTouchOwnAd");
        GameMessages.waitFor("the store page", () -> storePage(activity) != null);
        System.out.println("touchOwnAd opened " + storePage(activity));
        plugin.touchOwnAd("title", "999", "1", "Game", "OnTouchOwnAd");
        game.next("Game.OnTouchOwnAd");
        // the user closes the store page with its Close button
        ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewCore.class).getChildAt(0).performClick();
        game.next("Game.OnTouchOwnAd");

        String location = System.getProperty("location", "title");
        // the list screens run in the SDK's activity; the user closes each with its Close button
        plugin.openRecommendList("LIST", location, "Game", "OnRecommendList");
        runActivity(activity, "Game.OnRecommendList", game);
        game.next("Game.OnRecommendList");
        plugin.openRewardList(location, "Game", "OnRewardList");
        runActivity(activity, "Game.OnRewardList", game);
        game.next("Game.OnRewardList");

        // the banner at the bottom: hidden, shown, closed
        plugin.openRecommendAdArea("RECTANGLE", location, 0, 0, 0, 0, "BOTTOM", "Game", "OnAdArea");
        ValdelixAdViewCore banner = awaitView(ValdelixAdViewArea.class, "Game.OnAdArea", game);
        if (banner != null) {
            plugin.setRecommendAdAreaVisible(0);
            GameMessages.waitFor("hidden", () -> banner.getVisibility() == View.GONE);
            System.out.println("banner hidden");
            plugin.setRecommendAdAreaVisible(1);
            GameMessages.waitFor("shown", () -> banner.getVisibility() == View.VISIBLE);
            System.out.println("banner shown");
            plugin.closeRecommendAdArea();
        }
        game.next("Game.OnAdArea");

        // the interstitial, closed by the game; the positioned one, closed by the user's Close button
        plugin.openRecommendInterstitial(location, "Game", "OnInterstitial");
        if (awaitView(ValdelixAdViewInterstitial.class, "Game.OnInterstitial", game) != null) {
            plugin.closeRecommendInterstitial();
        }
        game.next("Game.OnInterstitial");
        plugin.openRecommendPosInterstitial(location, 40, 80, 240, "TOP", "Game", "OnPosInterstitial");
        ValdelixAdViewCore pos = awaitView(ValdelixAdViewInterstitial.class, "Game.OnPosInterstitial", game);
        if (pos != null) {
            pos.getChildAt(0).performClick();
        }
        game.next("Game.OnPosInterstitial");

        // the movie plays in the SDK's video activity to its end
        plugin.openRecommendInterstitialMovie(location, "Game", "OnMovie");
        runActivity(activity, "Game.OnMovie", game);
        game.next("Game.OnMovie");

        // from level 2 on, the plug-in's own debug lines are logged (shown here on System.out)
        ShadowLog.stream = System.out;
        plugin.setVerbose(2);
        plugin.resume();
        plugin.setVerbose(0);
        plugin.resume();
        ShadowLog.stream = null;
        game.close();
    }

    private static String storePage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return shadowOf((WebView) content.getChildAt(i)).getLastLoadedUrl();
            }
        }
        return null;
    }

    /** Waits for the front ad view of that class (or a message to the game instead), prints what it loaded. */
    private static ValdelixAdViewCore awaitView(Class<? extends ValdelixAdViewCore> type, String target, GameMessages game) {
        GameMessages.waitFor(target, () -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type) != null
                || game.rest().stream().anyMatch(line -> line.startsWith(target + ": ")));
        ValdelixAdViewCore view = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type);
        if (view != null) {
            FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) view.getLayoutParams();
            ShadowWebView.LoadDataWithBaseURL html = shadowOf(view).getLastLoadDataWithBaseURL();
            int vertical = at.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            System.out.println(type.getSimpleName() + " on the activity's content, " + size(at.width) + " x " + size(at.height)
                    + " at " + at.leftMargin + "," + at.topMargin + " from the " + (vertical == Gravity.BOTTOM ? "bottom" : vertical == Gravity.TOP ? "top" : "middle")
                    + ", loaded HTML:\n" + html.data);
        }
        return view;
    }

    private static String size(int pixels) {
        return pixels == ViewGroup.LayoutParams.MATCH_PARENT ? "full" : pixels == ViewGroup.LayoutParams.WRAP_CONTENT ? "as its content" : pixels + "px";
    }

    private static void runActivity(Activity host, String target, GameMessages game) {
        runActivity(host, target, () -> game.rest().stream().anyMatch(line -> line.startsWith(target + ": ")));
    }

    /**
     * Does Android's part for an activity the SDK started for a result (or sees the call answered instead):
     * creates it from the intent, lets the user press its Close button, or plays a movie to its end (tapping it
     * first if it does not play by itself), and hands the result back to the host's onActivityResult.
     */
    public static void runActivity(Activity host, String what, BooleanSupplier answered) {
        ShadowActivity shadow = shadowOf(host);
        GameMessages.waitFor(what, () -> shadow.peekNextStartedActivityForResult() != null || answered.getAsBoolean());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent intent = started.intent;
        System.out.println("started " + intent.getComponent().getShortClassName() + " for request " + started.requestCode
                + " with " + intent.getExtras());
        Activity screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        View content = screen.findViewById(android.R.id.content);
        WebView page = find(content, WebView.class);
        if (page != null) {
            System.out.println("  it loaded " + shadowOf(page).getLastLoadedUrl());
            find(content, Button.class).performClick();
        } else {
            VideoView video = find(content, VideoView.class);
            System.out.println("  it plays " + shadowOf(video).getVideoURIString());
            if (!video.isPlaying()) {
                video.performClick();
                System.out.println("  once tapped; playing: " + video.isPlaying());
            }
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        shadow.receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        GameMessages.waitFor("a moment", () -> System.currentTimeMillis() >= end);
    }
}

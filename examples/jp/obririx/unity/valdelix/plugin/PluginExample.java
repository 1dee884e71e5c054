package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;

/**
 * Does the game's (Unity's) part for the SDK plug-in under Robolectric: an Activity, the plug-in, and the
 * calls a game makes, against the stand-in ad server started by the README command. What the game
 * receives is printed by the UnityPlayer stand-in ("UnitySendMessage Game.<function>: <text>").
 *
 * mvn -q test -Dtest=PluginExample -Dapp.id=1001 -Denv=3 -Dvaldelix.api.base=http://localhost:8765
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        GameMessages game = new GameMessages();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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

    private static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        GameMessages.waitFor("a moment", () -> System.currentTimeMillis() >= end);
    }
}

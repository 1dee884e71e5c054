/*
 * Drives the plug-in's consent dialog the way a game does, through UnityValdelixPlugin on a
 * Robolectric activity, and reads the game's side through GameMessages, which captures each
 * message sent to a receiver. host() clears the dialog's statics before building a new activity
 * and plug-in. show() starts the dialog and returns the HTML its WebView loaded, and bridge()
 * returns the page's script interface so the tests can replay the JSON the page would send. Work
 * that the plug-in posts to the main looper shows no effect until idle() runs, so that call comes
 * before each check of status, stored values or dialog visibility.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valdelix.sdk.agreementdialog.ValdelixAgreementDialog;
import jp.valdelix.sdk.agreementdialog.ValdelixAgreementDialogFragment;
import jp.valdelix.sdk.agreementdialog.ValdelixJSObject2;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * The plug-in's consent dialog, as a game calls it. Robolectric's WebView runs no JavaScript, so the
 * page's controls are played through its bridge with the JSON the page's script sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {
    /**
     * This is the tag the dialog fragment is found under, in both the platform and the support
     * fragment manager.
     */
    private static final String TAG = "ValdelixAgreementDialog";
    /**
     * A type 2 resource has one checkbox named share, ticked by default, and its reverse button
     * layout puts No before Yes in the page.
     */
    private static final String TYPE2 = "{\"type\":\"2\",\"title\":\"Share?\",\"message\":\"<p>May we?</p>\",\"label\":\"share\","
            + "\"explaination\":\"I agree\",\"defaultvalue\":\"true\",\"agree\":\"Yes\",\"cancel\":\"No\",\"buttonlayout\":\"reverse\"}";

    /**
     * It is built before host() so that no message is missed, and tearDown closes it to put
     * System.out back.
     */
    private GameMessages game;
    /**
     * The controller is kept so a test can recreate the activity, as a configuration change would.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private UnityValdelixPlugin plugin;

    @Before
    public void setUp() throws Exception {
        game = new GameMessages();
        host(Activity.class);
    }

    @After
    public void tearDown() {
        game.close();
    }

    /** A new host activity and plug-in, with the dialog's statics (which outlive a Robolectric test) reset. */
    private void host(Class<? extends Activity> kind) throws Exception {
        // These statics outlive a Robolectric test. They are cleared here, and _status goes back
        // to 0, which is what status() reports before any start.
        ValdelixSettings.setContext(null);
        GameMessages.setStatic(ValdelixAgreementDialog.class, "_resource", null);
        GameMessages.setStatic(ValdelixAgreementDialog.class, "_status", 0);
        GameMessages.setStatic(ValdelixAgreementDialog.class, "_listenerInstance", null);
        GameMessages.setStatic(ValdelixAgreementDialogFragment.class, "_act", null);
        // setup() takes the activity through create, start and resume, so the dialog has a visible
        // window to attach to.
        controller = Robolectric.buildActivity(kind).setup();
        activity = controller.get();
        plugin = new UnityValdelixPlugin(activity);
    }

    @Test
    public void sample1ShowsAndItsPageRecordsTheUsersChoices() throws Exception {
        // The receiver is set before the start, so the status 1 sent when the dialog shows reaches
        // Game.OnAgreement.
        plugin.agreementDialogSetReceiver("Game", "OnAgreement");
        assertEquals("0", status());
        // With no resource or sample set, the dialog shows this title and its matching page.
        String page = show("パーソナライズド広告の管理設定");
        assertEquals("1", game.next("Game.OnAgreement"));
        assertEquals("1", status());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty initvalues means nothing is stored yet, so the page's own defaults apply: q1 is
        // checked and the box is ticked.
        assertTrue(page, page.contains("var initvalues = {};"));
        assertTrue(page.contains("type=\"radio\" id=\"q1\" name=\"personalized\" value=\"1\" checked"));
        assertTrue(page.contains("type=\"radio\" id=\"q2\" name=\"personalized\" value=\"2\"  "));
        assertTrue(page.contains("type=\"checkbox\" id=\"3\" name=\"agreement\" value=\"true\" checked"));

        // on load the page reports its inputs; then the user picks the second choice and unticks the box
        ValdelixJSObject2 bridge = bridge();
        // With nothing stored, the values reported when the page loads are stored as they are, and
        // byJson returns them unchanged.
        bridge.initAgreement("{\"personalized\":\"1\",\"agreement\":\"true\"}");
        assertEquals("{\"personalized\":\"1\",\"agreement\":\"true\"}", byJson());
        // Each record sends status 3 to the game, which is why two 3s arrive; the last record's
        // values are the ones kept.
        bridge.recordAgreement("{\"personalized\":\"2\",\"agreement\":\"true\"}");
        bridge.recordAgreement("{\"personalized\":\"2\",\"agreement\":\"false\"}");
        idle();
        assertEquals("3", game.next("Game.OnAgreement"));
        assertEquals("3", game.next("Game.OnAgreement"));
        assertEquals("3", status());
        assertEquals("{\"personalized\":\"2\",\"agreement\":\"false\"}", byJson());
        // An empty object ends the dialog with status 2 and leaves the recorded values as stored,
        // as the initvalues check further down confirms.
        bridge.dialogForceEnd("{}");
        idle();
        assertEquals("2", game.next("Game.OnAgreement"));
        assertEquals("2", status());
        assertFalse(dialog.isShowing());
        // With a plain Activity the dialog's fragment sits in the platform fragment manager and is
        // removed when the dialog closes.
        assertNull(activity.getFragmentManager().findFragmentByTag(TAG));

        // shown again, the page starts from the stored choices; its load report keeps them and adds only new keys
        assertTrue(show("パーソナライズド広告の管理設定").contains("var initvalues = {\"personalized\":\"2\",\"agreement\":\"false\"};"));
        // The load report merges into what is stored: stored keys keep their values and only the
        // key missing from storage, added, is taken from the page.
        bridge().initAgreement("{\"personalized\":\"1\",\"agreement\":\"true\",\"added\":\"true\"}");
        assertEquals("{\"personalized\":\"2\",\"agreement\":\"false\",\"added\":\"true\"}", byJson());
    }

    @Test
    public void fragmentActivityShowsOneDialogUntilForceEnd() throws Exception {
        // A FragmentActivity host puts the dialog in the support fragment manager, as an androidx
        // DialogFragment.
        host(FragmentActivity.class);
        plugin.agreementDialogSetReceiver("Game", "OnAgreement");
        plugin.agreementDialogStart();
        idle();
        // A second start while the dialog shows opens no second dialog and sends no second status
        // 1, so rest() stays empty.
        plugin.agreementDialogStart();
        idle();
        Object fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
        assertTrue(fragment instanceof androidx.fragment.app.DialogFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1", game.next("Game.OnAgreement"));
        assertEquals("[]", game.rest().toString());

        plugin.agreementDialogForceEnd();
        idle();
        assertEquals("2", game.next("Game.OnAgreement"));
        assertEquals("2", status());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDialogRecreatedWithItsActivityShowsAgainAndForceEndClosesIt() throws Exception {
        // Both kinds of host run in one test, and host() resets the statics before each.
        for (Class<? extends Activity> kind : List.of(Activity.class, FragmentActivity.class)) {
            host(kind);
            plugin.agreementDialogSetResourceByJson(TYPE2);
            show("Share?");
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            // recreate() destroys the activity and builds a new one that restores its fragments,
            // so the dialog found afterwards is a new AlertDialog.
            controller.recreate();
            idle();
            // the restored fragment builds the same kind of page in the new activity
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog != first && dialog.isShowing());
            // The rebuilt page still comes from TYPE2, since its checkbox is c1 named share, so
            // the resource outlives the recreation.
            assertTrue(page().contains("id=\"c1\" name=\"share\""));
            // ForceEnd closes the dialog in the new activity, although the plug-in was built with
            // the old one.
            plugin.agreementDialogForceEnd();
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void forceEndBeforeStartAndTheReceiver() throws Exception {
        // Calling ForceEnd before any start leaves the status at 0, and with no receiver set it
        // sends nothing.
        plugin.agreementDialogForceEnd();
        idle();
        assertEquals("0", status());
        // With no receiver stored, the query answers an empty string.
        assertEquals("", ask(plugin::agreementDialogGetReceiver));
        plugin.agreementDialogSetReceiver("Consent", "OnStatus");
        // The receiver comes back as JSON, with a space after the comma, and the answer goes to
        // the target the query names rather than to the stored receiver.
        assertEquals("{\"object\":\"Consent\", \"function\":\"OnStatus\"}", ask(plugin::agreementDialogGetReceiver));
        assertEquals("[]", game.rest().toString());
    }

    @Test
    public void putStoresEncryptedAndGetUnwraps() throws Exception {
        assertEquals("{}", byJson());
        assertEquals("{}", withTime());
        // The time is taken in seconds, the unit that the stored time is checked against below.
        long before = System.currentTimeMillis() / 1000;
        // Three entries are put. A plain string is stored with the current time; an object that
        // has value and time is kept as given; any other object is stored as it is.
        plugin.agreementDialogPutByJson("{\"a\":\"1\",\"b\":{\"value\":\"x\",\"time\":5},\"c\":{\"note\":1}}");
        // Malformed JSON is ignored, so the stored values stay as the first put left them.
        plugin.agreementDialogPutByJson("{oops");
        // byJson unwraps each stored value and leaves out entries that have no value, which is why
        // c is missing.
        assertEquals("{\"a\":\"1\",\"b\":\"x\"}", byJson());
        JSONObject stored = new JSONObject(withTime());
        assertEquals("1", stored.getJSONObject("a").getString("value"));
        long time = stored.getJSONObject("a").getLong("time");
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
        assertEquals("{\"value\":\"x\",\"time\":5}", stored.getJSONObject("b").toString());
        assertEquals("{\"note\":1}", stored.getJSONObject("c").toString());
    }

    @Test
    public void type2ResourcesAndSamplesWithTheirButtonLayouts() throws Exception {
        // The second resource cannot be parsed, so TYPE2 stays in force.
        plugin.agreementDialogSetResourceByJson(TYPE2);
        plugin.agreementDialogSetResourceByJson("not json");
        String page = show("Share?");
        assertTrue(page, page.contains("<p>May we?</p>"));
        assertTrue(page.contains("id=\"c1\" name=\"share\" value=\"true\" checked />"));
        assertTrue(page.contains("<label for=\"c1\">I agree</label>"));
        // The reverse layout puts No before Yes, each in its own item div.
        assertTrue(page.contains("<button id=\"no\" name=\"no\">No</button></div><div class=\"item\"><button id=\"yes\" name=\"yes\">Yes</button>"));
        // the user unticks the box, which enables "no", and taps it
        bridge().dialogForceEnd("{\"share\":\"false\"}");
        idle();
        assertEquals("2", status());
        assertEquals("{\"share\":\"false\"}", byJson());

        // Sample 2 replaces the type 2 resource: its checkbox adAgreement starts unticked and Yes
        // comes before No.
        plugin.agreementDialogSetSample(2);
        page = show("パーソナライズド広告の表示に関する同意");
        assertTrue(page.contains("name=\"adAgreement\" value=\"true\"  />"));
        assertTrue(page.indexOf("<button id=\"yes\"") < page.indexOf("<button id=\"no\""));
        bridge().dialogForceEnd("{\"adAgreement\":\"true\"}");
        idle();
        // Values from separate dialogs accumulate, so share stays stored beside adAgreement.
        assertEquals("{\"share\":\"false\",\"adAgreement\":\"true\"}", byJson());
        // no receiver was set: the game heard nothing
        assertEquals("[]", game.rest().toString());
    }

    /** What the game receives from one of the dialog's queries. */
    private String ask(BiConsumer<String, String> query) {
        // Each query takes a target object and function, and its answer is read back from what
        // that target received.
        query.accept("Game", "OnAnswer");
        return game.next("Game.OnAnswer");
    }

    private String status() {
        return ask(plugin::agreementDialogGetStatus);
    }

    private String byJson() {
        return ask(plugin::agreementDialogGetByJson);
    }

    private String withTime() {
        return ask(plugin::agreementDialogGetWithTimeByJson);
    }

    /** Starts the dialog and gives the HTML loaded into its WebView, once it shows the title. */
    private String show(String title) {
        // The start is posted to the main looper, so idle() lets the dialog build before it is
        // read.
        plugin.agreementDialogStart();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title is checked so that the page returned belongs to the dialog the test expects.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return page();
    }

    /** The HTML loaded into the latest dialog's WebView (loadData, base64). */
    private static String page() {
        // The page is loaded with loadData in base64, so it is decoded back to UTF-8 text before
        // it is searched.
        return new String(Base64.decode(shadowOf(webView()).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static WebView webView() {
        // The dialog's view is the WebView that holds the page.
        return (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** The object the page calls as ValdelixJSObject. */
    private static ValdelixJSObject2 bridge() {
        // The page's script calls the object registered under the name ValdelixJSObject.
        return (ValdelixJSObject2) shadowOf(webView()).getJavascriptInterface("ValdelixJSObject");
    }

    private static void idle() {
        // This runs every task now due on the main looper; anything the plug-in posts has no
        // visible effect before it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package jp.obririx.unity.valdelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valdelix.sdk.agreementdialog.ValdelixJSObject2;

/**
 * Does the game's part for the consent dialog under Robolectric: a host activity (Unity's plain Activity, or a
 * FragmentActivity with -Dfragment) shows the dialog for sample 1, then for the resource given with -Dresource
 * (a JSON file or inline JSON). Robolectric's WebView runs no JavaScript, so the user's taps are played here as
 * the page's script would report them through its bridge ValdelixJSObject: the values on load, each change, then
 * the close button (type 1) or the enabled yes/no button (type 2). No server is needed.
 *
 * mvn -q test -Dtest=DialogExample -Dresource=my-dialog.json
 */
@RunWith(RobolectricTestRunner.class)
public class DialogExample {
    private static final Pattern INPUT = Pattern.compile("<input type=\"(\\w+)\" id=\"[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\" (checked)? ?(disabled)?");

    @Test
    public void run() throws Exception {
        Class<? extends Activity> host = Boolean.getBoolean("fragment") ? FragmentActivity.class : Activity.class;
        System.out.println("host: " + host.getName());
        UnityValdelixPlugin plugin = new UnityValdelixPlugin(Robolectric.buildActivity(host).setup().get());
        plugin.agreementDialogSetReceiver("Game", "OnAgreement");
        plugin.agreementDialogGetReceiver("Game", "OnReceiver");

        showAndAnswer(plugin);
        String resource = System.getProperty("resource");
        if (resource != null) {
            plugin.agreementDialogSetResourceByJson(resource.trim().startsWith("{") ? resource
                    : new String(Files.readAllBytes(Paths.get(resource)), StandardCharsets.UTF_8));
            showAndAnswer(plugin);
        }
        plugin.agreementDialogGetStatus("Game", "OnStatus");
    }

    private static void showAndAnswer(UnityValdelixPlugin plugin) throws Exception {
        plugin.agreementDialogStart();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView view = (WebView) shadowOf(dialog).getView();
        String page = new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        ValdelixJSObject2 bridge = (ValdelixJSObject2) shadowOf(view).getJavascriptInterface("ValdelixJSObject");
        System.out.println("dialog \"" + shadowOf(dialog).getTitle() + "\"");

        // the page's inputs, preset from the stored values (initvalues) as its setupFunc does
        Matcher m = Pattern.compile("var initvalues = (\\{.*?\\});(var|function) ").matcher(page);
        JSONObject init = new JSONObject(m.find() ? m.group(1) : "{}");
        List<String[]> inputs = new ArrayList<>();
        for (m = INPUT.matcher(page); m.find(); ) {
            String[] in = {m.group(1), m.group(2), m.group(3), m.group(4) != null ? "checked" : "", m.group(5)};
            if (init.has(in[1])) {
                String v = init.optString(in[1]);
                boolean on = in[0].equals("checkbox") ? v.equals("true") || v.equals("1") : v.equals(in[2]);
                in[3] = on ? "checked" : "";
            }
            inputs.add(in);
            System.out.println("  " + in[0] + " " + in[1] + "=" + in[2] + " " + in[3] + (in[4] != null ? " disabled" : ""));
        }
        Matcher b = Pattern.compile("<button id=\"(\\w+)\"[^>]*>([^<]*)</button>").matcher(page);
        while (b.find()) {
            System.out.println("  button " + b.group(1) + " \"" + b.group(2) + "\"");
        }

        if (page.contains("id=\"c1\"")) {
            // type 2: the box is toggled (not reported), then the one enabled button sends its state
            String[] box = inputs.get(0);
            box[3] = box[3].isEmpty() ? "checked" : "";
            System.out.println("tap the box, then \"" + (box[3].isEmpty() ? "no" : "yes") + "\"");
            fromPage(() -> bridge.dialogForceEnd(new JSONObject().put(box[1], String.valueOf(!box[3].isEmpty())).toString()));
        } else {
            fromPage(() -> bridge.initAgreement(collect(inputs)));
            for (int i = 0; i < inputs.size(); i++) {
                String[] in = inputs.get(i);
                boolean lastOfGroup = i + 1 == inputs.size() || !inputs.get(i + 1)[1].equals(in[1]);
                if (in[4] != null || in[0].equals("radio") && (!in[3].isEmpty() || !lastOfGroup)) {
                    continue;
                }
                // a tap: a checkbox flips; a group's last radio button is chosen and the others let go
                for (String[] other : inputs) {
                    if (in[0].equals("radio") && other[1].equals(in[1])) {
                        other[3] = "";
                    }
                }
                in[3] = in[3].isEmpty() ? "checked" : "";
                System.out.println("tap " + in[1] + "=" + in[2]);
                fromPage(() -> bridge.recordAgreement(collect(inputs)));
            }
            System.out.println("tap Close");
            fromPage(() -> bridge.dialogForceEnd("{}"));
        }
        plugin.agreementDialogGetByJson("Game", "OnGetByJson");
        plugin.agreementDialogGetWithTimeByJson("Game", "OnGetWithTimeByJson");
    }

    /** The page's collectInputs: each checked input's value; an unchecked checkbox gives "false". */
    private static String collect(List<String[]> inputs) throws Exception {
        JSONObject json = new JSONObject();
        for (String[] in : inputs) {
            if (!in[3].isEmpty()) {
                json.put(in[1], in[2]);
            } else if (in[0].equals("checkbox") && in[2].equals("true")) {
                json.put(in[1], "false");
            }
        }
        return json.toString();
    }

    private interface PageCall {
        void run() throws Exception;
    }

    /** The page calls its bridge on the WebView's own thread (JavaBridge); the main thread then runs what it posts. */
    private static void fromPage(PageCall call) throws Exception {
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "JavaBridge");
        t.start();
        t.join();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

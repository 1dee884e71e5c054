/*
 * Builds the HTML pages of an agreement dialog from a JSON resource and keeps the user's answers
 * in encrypted shared preferences. A resource is set with setResource, setResourceByJson or
 * setSample, and start falls back to sample 1 when none is set before handing the resource's type
 * to ValdelixAgreementDialogFragment. getHtml renders a multi-row form whose radio and checkbox
 * rows come from the resource's values array, and getHtml2 renders a single checkbox with agree
 * and cancel buttons. Both pages embed the stored answers so the page can preset its inputs.
 * Answers are merged by putBase into one stored object with a per-key epoch-second timestamp, and
 * get or getWithTime read them back. The resource, listener and status are held in static fields
 * shared by every caller.
 */
package jp.valdelix.sdk.agreementdialog;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Aggreement Dialog
 */

public class ValdelixAgreementDialog {

    /**
     * ステータス:未設定
     */
    public static final int STATUS_NONE    = 0;
    /**
     * ステータス:ダイアログオープン中
     */
    public static final int STATUS_OPENED  = 1;
    /**
     * ステータス:ダイアログクローズ済み
     */
    public static final int STATUS_CLOSED  = 2;
    /**
     * ステータス:ダイアログ設定更新中
     */
    public static final int STATUS_CHANGED = 3;

    // ダイアログリスナークラス
    static Listener _listenerInstance = null;

    // データソースキーワード
    private static final String _AgreementDataKeyword = "ValdelixCommonAgreementData";

    // ダイアログ状態フラグ
    private static int _status = STATUS_NONE;

    // json format力キーワードリテラル
    private static final String _keyTime     = "time";

    // 入力テンプレートキーワードリテラル
    private static final String _keywordTitle = "{TITLE}";
    /**
     * Each token is substituted with String.replace, which swaps every occurrence, so a token used
     * twice in a template, such as {BTNID} in the button row, is filled in both places.
     */
    private static final String _keywordMessage = "{MESSAGE}";
    private static final String _keywordValues = "{VALUES}";
    /**
     * {INITVALUES} sits inside a script block, so whatever replaces it must be a valid JavaScript
     * expression; getInitvalues supplies JSON object text for it.
     */
    private static final String _keywordInitvalues = "{INITVALUES}";
    private static final String _keywordBtnid = "{BTNID}";
    private static final String _keywordBtntype = "{BTNTYPE}";
    private static final String _keywordBtnlabel = "{BTNLABEL}";
    private static final String _keywordBtnvalue = "{BTNVALUE}";
    private static final String _keywordBtntext = "{BTNTEXT}";
    private static final String _keywordBtnchecked = "{BTNCHECKED}";
    private static final String _keywordBtndisable = "{BTNDISABLE}";
    private static final String _keywordFooter = "{FOOTER}";
    /**
     * Only the second page uses this token; getButtonLayout produces the markup that replaces it.
     */
    private static final String _keywordButtonLayout = "{BUTTONLAYOUT}";

    // テンプレート in agreemennt dialog original.
    private static final String _htmlTemplate = "<!DOCTYPE html>"
            + "<html>"
            + "<head>"
            + "<meta charset=\"UTF-8\">"
            + "<meta http-equiv=\"content-type\" content=\"text/html\">"
            + "<meta http-equiv=\"content-script-type\" content=\"text/javascript\">"
            + "<meta http-equiv=\"content-style-type\" content=\"text/css\">"
            + "<meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0\">"
            + "<title>Agreement Dialog</title>"
            + "<style type=\"text/css\">"
            + "body {"
            + "font-size: medium;"
            + "line-height: 170%;"
            + "font-family: \"Hiragino Kaku Gothic Pro\", Helvetica;"
            + "text-size-adjust: 100%;"
            + "-webkit-text-size-adjust: 100%;"
            + "}"
            + ".outframe {"
            + "margin: 1em 12% 1em 12%;"
            + "}"
            + ".titlepart {"
            + "font-weight: bold;"
            + "margin-bottom: 1em;"
            + "text-align: center;"
            + "}"
            + ".descpart {"
            + "margin-bottom: 1em;"
            + "}"
            + ".selectionpart {"
            + "margin-top: 1em;"
            + "margin-bottom: 1em;"
            + "margin-left: 0.7em;"
            + "}"
            + ".selectionpart .chkbtn {"
            + "vertical-align: text-top;"
            + "}"
            + ".selectionpart .v-separator {"
            + "font-size: small;"
            + "line-height: 100%;"
            + "}"
            + "input[type=\"radio\"], input[type=\"checkbox\"] {"
            + "width: 20px;"
            + "height: 20px;"
            + "margin: 4px;"
            + "}"
            + ".buttonpart {"
            + "display: flex;"
            + "justify-content: flex-end;"
            + "}"
            + ".buttonpart .item {"
            + "flex: 0 1 auto;"
            + "margin: 0;"
            + "}"
            + ".buttonpart .item button {"
            + "font-size: medium;"
            + "padding:0.3em;"
            + "min-width: 5em;"
            + "background-color: white;"
            + "border-width: 1px;"
            + "border-style: solid;"
            + "border-color: black;"
            + "border-radius: 5px;"
            + "}"
            + "</style>"
            + "<script type=\"text/javascript\">"
            + "var initvalues = " + _keywordInitvalues + ";"
            + "var initFlag = true;"
            + "function collectInputs () {"
            + "console.log(\"exec collectInputs\");"
            + "var elm, elms;"
            + "var jsonobj = {};"
            + "var jsonstr;"
            + "var i;"
            + "elms = document.getElementsByTagName(\"input\");"
            + "for (i=0;i<elms.length;i++) {"
            + "elm = elms.item(i);"
            // complement disabled elements
            + "if (elm.type == 'checkbox' || elm.type == 'radio') {"
            + "if (!elm.checked) {"
            + "if (elm.type == 'checkbox') {"
            + "switch (elm.value) {"
            + "case 'true':"
            + "jsonobj[elm.name] = 'false';"
            + "break;"
            + "case 1:"
            + "jsonobj[elm.name] = 0;"
            + "break;"
            + "case true:"
            + "jsonobj[elm.name] = false;"
            + "break;"
            + "case 'false':"
            + "jsonobj[elm.name] = 'true';"
            + "break;"
            + "case 0:"
            + "jsonobj[elm.name] = 1;"
            + "break;"
            + "case false:"
            + "jsonobj[elm.name] = true;"
            + "break;"
            + "}"
            + "}"
            + "continue;"
            + "}"
            + "}"
            + "jsonobj[elm.name] = elm.value;"
            + "}"
            + "jsonstr = JSON.stringify(jsonobj);"
            + "if (initFlag) {"
            + "ValdelixJSObject.initAgreement(jsonstr);"
            + "} else {"
            + "ValdelixJSObject.recordAgreement(jsonstr);"
            + "}"
            + "}"
            + "function forceEnd () {"
            + "console.log(\"exec forceEnd\");"
            + "var jsonobj = {};"
            + "var jsonstr;"
            + "jsonstr = JSON.stringify(jsonobj);"
            + "ValdelixJSObject.dialogForceEnd(jsonstr);"
            + "}"
            + "function setupFunc () {"
            + "console.log(\"exec setupFunc\");"
            + "var elm, elms;"
            + "var i;"
            + "elms = document.getElementsByTagName(\"input\");"
            + "for (i=0;i<elms.length;i++) {"
            + "elm = elms.item(i);"
            + "console.log(\"elm name : \" + elm.name + \" / elm type : \" + elm.type);"
            + "elm.onchange = collectInputs;"
            + "if (initvalues.hasOwnProperty(elm.name)) {"
            + "if (elm.type == 'checkbox') {"
            + "if ((initvalues[elm.name] === 'true' || initvalues[elm.name] == 1 || initvalues[elm.name] === true) &&"
            + "(elm.value === 'true' || elm.value == 1 || elm.value === true)) {"
            + "elm.checked = true;"
            + "} else if ((initvalues[elm.name] === 'false' || initvalues[elm.name] == 0 || initvalues[elm.name] === false) &&"
            + "(elm.value === 'false' || elm.value == 0 || elm.value === false)) {"
            + "elm.checked = true;"
            + "} else {"
            + "elm.checked = false;"
            + "}"
            + "} else if (elm.type == 'radio') {"
            + "if (elm.value == initvalues[elm.name]) {"
            + "elm.checked = true;"
            + "} else {"
            + "elm.checked = false;"
            + "}"
            + "} else {"
            + "elm.value = initvalues[elm.name];"
            + "}"
            + "}"
            + "}"
            + "collectInputs();"
            + "elm = document.getElementById(\"close\");"
            + "elm.onclick = forceEnd;"
            + "initFlag = false;"
            + "}"
            + "window.addEventListener(\"load\", setupFunc);"
            + "</script>"
            + "</head>"
            + "<body>"
            + "<div class=\"outframe\">"
            + "<div class=\"titlepart\">"
            + _keywordTitle
            + "</div>"
            + "<div class=\"descpart\">"
            + _keywordMessage
            + "<table class=\"selectionpart\">"
            + _keywordValues
            + "</table>"
            + _keywordFooter
            + "</div>"
            + "<div class=\"buttonpart\">"
            + "<div class=\"item\"><button id=\"close\" name=\"close\">Close</button></div>"
            + "</div>"
            + "</div>"
            + "</body>"
            + "</html>";
    /**
     * Second page: a single checkbox c1 whose name and label come from the resource's top-level
     * label and explaination, plus agree and cancel buttons ordered by {BUTTONLAYOUT}.
     * changeButtonAttribute enables the yes button only while c1 is checked and the no button only
     * while it is unchecked. Either button calls forceEnd, which sends {label: "true"} or {label:
     * "false"} to ValdelixJSObject.dialogForceEnd. A checkbox change only toggles the buttons and
     * reports nothing. When initvalues holds c1's name, the preset follows the same truthy and
     * falsy matching as the first page; otherwise {BTNCHECKED} decides.
     */
    private static final String _htmlTemplate2 = "<!DOCTYPE html>"
            + "<html>"
            + "<head>"
            + "<meta charset=\"UTF-8\">"
            + "<meta http-equiv=\"content-type\" content=\"text/html\">"
            + "<meta http-equiv=\"content-script-type\" content=\"text/javascript\">"
            + "<meta http-equiv=\"content-style-type\" content=\"text/css\">"
            + "<meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0\">"
            + "<title>Example CMP</title>"
            + "<style type=\"text/css\">"
            + "body {"
            + "font-size: medium;"
            + "line-height: 170%;"
            + "font-family: \"Hiragino Kaku Gothic Pro\", Helvetica;"
            + "text-size-adjust: 100%;"
            + "-webkit-text-size-adjust: 100%;"
            + "}"
            + ".outframe {"
            + "margin: 1em 12% 1em 12%;"
            + "}"
            + ".titlepart {"
            + "font-weight: bold;"
            + "margin-bottom: 1rem;"
            + "text-align: center;"
            + "}"
            + ".descpart {"
            + "margin-bottom: 1rem;"
            + "}"
            + ".selectionpart {"
            + "margin-top: 1rem;"
            + "margin-bottom: 1rem;"
            + "margin-left: 0.7rem;"
            + "}"
            + ".selectionpart .chkbtn {"
            + "vertical-align: text-top;"
            + "}"
            + ".selectionpart .v-separator {"
            + "font-size: small;"
            + "line-height: 100%;"
            + "}"
            + "input[type=\"radio\"], input[type=\"checkbox\"] {"
            + "width: 20px;"
            + "height: 20px;"
            + "margin: 4px;"
            + "}"
            + ".buttonpart {"
            + "display: flex;"
            + "justify-content: center;"
            + "}"
            + ".buttonpart .item {"
            + "flex: 0 1 auto;"
            + "margin-right: 0.5em;"
            + "margin-left: 0.5em;"
            + "}"
            + ".buttonpart .item button {"
            + "font-size: medium;"
            + "padding:0.3em;"
            + "min-width: 5em;"
            + "background-color: white;"
            + "border-width: 1px;"
            + "border-style: solid;"
            + "border-color: black;"
            + "border-radius: 5px;"
            + "}"
            + ".buttonpart .item button:disabled {"
            + "background-color: silver;"
            + "border-color: gray;"
            + "}"
            + "</style>"
            + "<script type=\"text/javascript\">"
            + "var initvalues = " + _keywordInitvalues + ";"
            + "function changeButtonAttribute () {"
            + "var elm, elmy, elmn;"
            + "elm = document.getElementById(\"c1\");"
            + "elmy = document.getElementById(\"yes\");"
            + "elmn = document.getElementById(\"no\");"
            + "if (elm.checked) {"
            + "elmy.disabled = false;"
            + "elmn.disabled = true;"
            + "} else {"
            + "elmy.disabled = true;"
            + "elmn.disabled = false;"
            + "}"
            + "}"
            + "function forceEnd () {"
            + "console.log(\"exec forceEnd\");"
            + "var elm;"
            + "var jsonobj = {};"
            + "var jsonstr;"
            + "elm = document.getElementById(\"c1\");"
            + "if (elm.checked) {"
            + "jsonobj[elm.name] = \"true\";"
            + "} else {"
            + "jsonobj[elm.name] = \"false\";"
            + "}"
            + "jsonstr = JSON.stringify(jsonobj);"
            + "ValdelixJSObject.dialogForceEnd(jsonstr);"
            + "}"
            + "function setupFunc () {"
            + "console.log(\"exec setupFunc\");"
            + "var elm;"
            + "elm = document.getElementById(\"c1\");"
            + "console.log(\"elm name : \" + elm.name + \" / elm type : \" + elm.type);"
            + "elm.onchange = changeButtonAttribute;"
            + "if (initvalues.hasOwnProperty(elm.name)) {"
            + "if (elm.type == 'checkbox') {"
            + "if ((initvalues[elm.name] === 'true' || initvalues[elm.name] == 1 || initvalues[elm.name] === true) &&"
            + "(elm.value === 'true' || elm.value == 1 || elm.value === true)) {"
            + "elm.checked = true;"
            + "} else if ((initvalues[elm.name] === 'false' || initvalues[elm.name] == 0 || initvalues[elm.name] === false) &&"
            + "(elm.value === 'false' || elm.value == 0 || elm.value === false)) {"
            + "elm.checked = true;"
            + "} else {"
            + "elm.checked = false;"
            + "}"
            + "}"
            + "}"
            + "changeButtonAttribute();"
            + "elm = document.getElementById(\"yes\");"
            + "elm.onclick = forceEnd;"
            + "elm = document.getElementById(\"no\");"
            + "elm.onclick = forceEnd;"
            + "}"
            + "window.addEventListener(\"load\", setupFunc);"
            + "</script>"
            + "</head>"
            + "<body>"
            + "<div class=\"outframe\">"
            + "<div class=\"titlepart\">"
            + _keywordTitle
            + "</div>"
            + "<div class=\"descpart\">"
            + _keywordMessage
            + "<table class=\"selectionpart\">"
            + "<tr>"
            + "<th class=\"chkbtn\"><input type=\"checkbox\" id=\"c1\" name=\"" + _keywordBtnlabel + "\" value=\"true\" " + _keywordBtnchecked + " /></th>"
            + "<td class=\"item\"><label for=\"c1\">" + _keywordBtntext + "</label></td>"
            + "</tr>"
            + "</table>"
            + _keywordFooter
            + "</div>"
            + "<div class=\"buttonpart\">"
            + _keywordButtonLayout
            + "</div>"
            + "</div>"
            + "</body>"
            + "</html>";
    /**
     * Tokens for the two button labels; they appear only in the layout templates below, which
     * replaceButton fills.
     */
    private static final String _keywordBtnagree = "{BTNAGREE}";
    private static final String _keywordBtncancel = "{BTNCANCEL}";
    /**
     * Blank row that getValues inserts between two consecutive groups of inputs.
     */
    private static final String _separatorTemplate = "<tr><th></th><td class=\"v-separator\">&nbsp;</td></tr>";
    /**
     * One input row; BTNTYPE selects radio or checkbox, and BTNID appears in both the input and
     * its label so tapping the label toggles the input.
     */
    private static final String _buttonTemplate = "<tr>"
            + "<th class=\"chkbtn\"><input type=\"" + _keywordBtntype + "\" id=\"" + _keywordBtnid + "\" name=\"" + _keywordBtnlabel + "\" value=\"" + _keywordBtnvalue + "\" " + _keywordBtnchecked + " " + _keywordBtndisable + "></th>"
            + "<td class=\"item\"><label for=\"" + _keywordBtnid + "\">" + _keywordBtntext + "</label></td>"
            + "</tr>";
    /**
     * Agree button (id yes) first, then cancel (id no); the reverse template below swaps them, and
     * the page's centered flex row shows them left to right in this order.
     */
    private static final String _buttonLayoutNormalTemplate = "<div class=\"item\"><button id=\"yes\" name=\"yes\">" + _keywordBtnagree + "</button></div>"
            + "<div class=\"item\"><button id=\"no\" name=\"no\">" + _keywordBtncancel + "</button></div>";
    private static final String _buttonLayoutReverseTemplate = "<div class=\"item\"><button id=\"no\" name=\"no\">" + _keywordBtncancel + "</button></div>"
            + "<div class=\"item\"><button id=\"yes\" name=\"yes\">" + _keywordBtnagree + "</button></div>";

    /**
     * Values of the buttonlayout key, compared in getButtonLayout.
     */
    private static final String _typeNormal = "normal";
    private static final String _typeReverse = "reverse";

    // keyword in json format InfoList
    private static final String _keyTitle = "title";
    /**
     * Top-level keys of a getHtml resource; values holds the array of row definitions.
     */
    private static final String _keyMsg   = "message";
    private static final String _keyVals  = "values";

    // keyword in json format ValueList
    private static final String _keyValLabel = "label";
    /**
     * Key for the row text. Resources must use exactly this spelling, and both pages read it.
     */
    private static final String _keyValExp   = "explaination";
    private static final String _keyValType  = "type";
    private static final String _keyDefaultVal = "defaultvalue";

    // keyword in json format ValueList
    private static final String _typeEditable  = "editable";
    /**
     * getValues compares only against constant: such rows are rendered disabled, and any other
     * type stays enabled.
     */
    private static final String _typeConstant  = "constant";

    // keyword in json format ValueList
    private static final String _valueTrue = "true";
    private static final String _valueFalse = "false";

    // keyword in json format single
    private static final String _keyType = "type";
    /**
     * Top-level type is read by getType. The value key is also the field name under which putBase
     * wraps each stored answer and get unwraps it.
     */
    private static final String _keyValue = "value";
    /**
     * Labels of the agree and cancel buttons on the second page.
     */
    private static final String _keyAgree = "agree";
    private static final String _keyCancel = "cancel";

    // CMP single
    private static final String _keyFooter = "footer";
    /**
     * Only the second page reads this key, through getButtonLayout; the footer key is used by both
     * pages.
     */
    private static final String _keyButtonLayout = "buttonlayout";

    // ダイアログ用リソース
    private static JSONObject _resource = null;

    // サンプルリソース
    private static final String _samplejson = "{"
            + "\"title\":\"パーソナライズド広告の管理設定\","
            + "\"message\":\"このアプリに表示される広告を管理します。\","
            + "\"values\":["
            + "{\"label\":\"personalized\","
            + "\"explaination\":["
            + "\"<strong>広告をパーソナライズする</strong><br>このアプリでのアクティビティを広告のパーソナライズに使用する\","
            + "\"<strong>広告をパーソナライズしない</strong><br>このアプリでのアクティビティを広告のパーソナライズに使用しない\""
            + "],"
            + "\"type\":\"editable\","
            + "\"defaultvalue\":\"1\"},"
            + "{\"label\":\"agreement\","
            + "\"explaination\":\"<strong>同意依頼文章</strong><br>広告・サービス向上のための個人情報収集に同意します\","
            + "\"type\":\"editable\","
            + "\"defaultvalue\":\"true\"}"
            + "],"
            + "\"footer\":\"一部のブラウザまたはデバイスでは、設定が恒久的に保存されない場合があります。<br>"
            + "詳しくは<a href=\\\"https://legal.example/privacy/ja/\\\">プライバシーポリシー</a>をご覧ください。<br>\""
            + "}";
    /**
     * Type 2 sample for the single-checkbox page. Top-level label, explaination and defaultvalue
     * take the place of the values array, and agree and cancel name the buttons. With no
     * buttonlayout or footer, the normal order and an empty footer apply.
     */
    private static final String _samplejson2 = "{"
            + "\"type\":2,"
            + "\"title\":\"パーソナライズド広告の表示に関する同意\","
            + "\"message\":\"<p>■デジタル広告の表示にともない、以下の個人データ処理に関する利用目的を追加します。<br>"
            + "・お客さまに対する広告表示回数を収集し利用します。</p>"
            + "<p>■パーソナライズド広告の表示に関して<br>"
            + "パーソナライズド広告の表示に関しては、お客さまに同意いただいた上で以下の通り利用します。<br>"
            + "・お客さまのデータを基に当社の収益獲得を目的としたパーソナライズド広告を配信するため。<br>"
            + "&nbsp;&nbsp;パーソナライズド広告とは以下を意味します。<br>"
            + "&nbsp;&nbsp;お客さまの興味関心、趣味嗜好、行動履歴、IPアドレスから判別される国・地域などのデータを基にお客さまに最適化された効果的な広告</p>\","
            + "\"label\":\"adAgreement\","
            + "\"explaination\":\"<strong>パーソナライズド広告の表示に同意します。</strong><br>（同意されない場合は、お客さまにパーソナライズされない広告が表示されます）\","
            + "\"defaultvalue\":\"false\","
            + "\"agree\":\"同意する\","
            + "\"cancel\":\"同意しない\""
            + "}";
    /**
     * Like sample 2 but with a footer and buttonlayout "reverse", so the cancel button comes
     * first.
     */
    private static final String _samplejson3 = "{"
            + "\"type\":2,"
            + "\"title\":\"タイトル\","
            + "\"message\":\"<p>本文１<br>本文２<br></p>\","
            + "\"label\":\"question1\","
            + "\"explaination\":\"質問１\","
            + "\"defaultvalue\":\"true\","
            + "\"footer\":\"<p>フッター文<br>フッター文<br></p>\","
            + "\"agree\":\"同意する\","
            + "\"cancel\":\"同意しない\","
            + "\"buttonlayout\":\"reverse\""
            + "}";

    /**
     * アクティビティの設定
     * @param activity 対象のアクティビティ.
     */
    public static void setActivity(Activity activity) {
        // 既にコンテキストが設定済みなら何もしない
        if (ValdelixSettings.getContext() != null) {
            // Once a context is set, later calls leave it unchanged, whichever activity they pass.
            return;
        }
        // The application context is stored rather than the activity, so the stored reference is
        // not bound to this activity's lifecycle.
        ValdelixSettings.setContext(activity.getApplicationContext());
    }

    /**
     * ダイアログ実行
     * @param activity 対象のアクティビティ.
     */
    public static void start(Activity activity) {
        // Without a resource the dialog shows sample 1, so start always has content; a resource
        // set earlier is kept.
        if (_resource == null) {
            setSample(1);
        }

        // The type comes from the resource chosen above; sample 1 has no top-level type, so the
        // fallback case yields 1.
        int type = getType();

        // set context to ValdelixSettings
        setActivity(activity);

        // The fragment receives the type from getType, and it is started only after the context
        // has been set.
        ValdelixAgreementDialogFragment.start(activity, type);
    }
    
    /**
     * ダイアログの強制終了
     */
    public static void forceEnd () {
        // Dismissal is delegated to the fragment; this class's status field is not touched here.
        ValdelixAgreementDialogFragment.dismiss();
    }

    private static String keyname() {
        // The preference name is recomputed from the fixed keyword through EncryptionUtils.sha256
        // on each call, so reads and writes always use the same name. The same keyword is also the
        // key argument for encryption and decryption.
        return EncryptionUtils.sha256(_AgreementDataKeyword);
    }

    /**
     * 利用者選択結果と記録時刻を取得
     *
     * @return ダイアログで書き込まれた情報とその記録時刻のjson情報。
     */
    public static JSONObject getWithTime() {
        // Every failure path returns this empty object, so callers get an empty JSONObject rather
        // than null when nothing is stored or the data cannot be read.
        JSONObject returnvalue = new JSONObject();
        String result;

        // A null result means nothing has been recorded under keyname yet.
        result = Utils.getSharedPreferenceDataString(null, keyname());
        if (result == null) {
            LogUtils.debug("[ValdelixAgreementDialog] you may need to initialize valdelix before");
            return returnvalue;
        }

        // The stored string is the encrypted text written by recordPreference, so decryption uses
        // the same keyword. A null result is handled like a missing entry.
        result = EncryptionUtils.decryptAES128(_AgreementDataKeyword, result);
        if (result == null) {
            LogUtils.debug("[ValdelixAgreementDialog] you may need to initialize valdelix before");
            return returnvalue;
        }

        try {
            // Entries are usually {value, time} objects from putBase, but a JSONObject passed to
            // put is stored as given and comes back here in that shape.
            returnvalue = new JSONObject(result);
            LogUtils.debug("[ValdelixAgreementDialog] get finish = " + result);
        } catch (JSONException e) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to get");
        }

        return returnvalue;
    }

    /**
     * 利用者選択結果を取得
     *
     * @return ダイアログで書き込まれた情報のjson情報
     */
    public static JSONObject get() {
        // Strips timestamps: stored {"agreement":{"value":"true","time":1700000000}} comes out as
        // {"agreement":"true"}. A stored value that is not an object is passed through as it is.
        JSONObject jsonObj = getWithTime();
        JSONObject returnvalue = new JSONObject();
        Iterator<String> keyItr = jsonObj.keys();

        while (keyItr.hasNext()) {
            String key = keyItr.next();
            Object value;
            try {
                value = jsonObj.get(key);
            } catch (JSONException e) {
                LogUtils.debug("[ValdelixAgreementDialog] value is null : "+key);
                continue;
            }
            // 時刻付きの情報であるとき、時刻を削り取る
            if (value instanceof JSONObject) {
                try {
                    // A nested object without a value field is dropped from the result instead of
                    // being returned whole.
                    value = ((JSONObject)value).get(_keyValue);
                } catch (JSONException e) {
                    LogUtils.debug("[ValdelixAgreementDialog] new format : value is null : "+key);
                    continue;
                }
            }
            try {
                returnvalue.put(key, value);
            } catch (JSONException e) {
                LogUtils.debug("[ValdelixAgreementDialog] failed to put return value : "+key);
            }
        }

        return returnvalue;
    }

    /**
     * 利用者選択結果と選択時刻（json object）をstringにフォーマットして取得
     *
     * @return ダイアログで書き込まれた情報のjsonに時刻を加えた情報のString
     */
    public static String getWithTimeByJson() {
        // When nothing is stored this yields the text {}.
        String result = getWithTime().toString();
        LogUtils.debug("[ValdelixAgreementDialog] getWithTime = " + result);
        return result;
    }

    /**
     * 利用者選択結果をstringにフォーマットして取得
     *
     * @return ダイアログで書き込まれた情報のStringを取り出す
     */
    public static String getByJson() {
        // Same as getWithTimeByJson, but on the output of get, so the timestamps are already gone.
        String result = get().toString();
        LogUtils.debug("[ValdelixAgreementDialog] get = " + result);
        return result;
    }

    // 情報を暗号化して記録
    private static void recordPreference(JSONObject jsonObj) {
        // The whole merged object is written on each call, so whatever putBase passes in replaces
        // the previous stored object entirely.
        String result = jsonObj.toString();
        String encrypted = EncryptionUtils.encryptAES128(_AgreementDataKeyword, result);
        Utils.setSharedPreferenceDataString(null, keyname(), encrypted);
        LogUtils.debug("[ValdelixAgreementDialog] recordPreference = " + result);
    }

    /**
     * Merges param into the stored answers: it loads the current object, walks param's keys and
     * writes the result back with one recordPreference call. With initFlg true, a key already
     * stored is left untouched, so putForInit only seeds missing keys. With initFlg false, the new
     * value replaces the old one.
     */
    private static void putBase(JSONObject param, boolean initFlg) {
        JSONObject returnvalue = getWithTime();
        Iterator<String> paramkeyItr = param.keys();
        long now = System.currentTimeMillis();
        // Timestamps are epoch seconds: a clock of 1700000000123 ms stores time 1700000000. Every
        // key written in one call gets the same time.
        long nowTime = now/1000;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.JAPAN);
        String strTime = formatter.format(now);

        while (paramkeyItr.hasNext()) {
            String key = paramkeyItr.next();
            Object value;
            try {
                value = param.get(key);
            } catch (JSONException e) {
                LogUtils.debug("[ValdelixAgreementDialog] value is null : "+key);
                continue;
            }
            // initFlg管理（初回のみ）
            if (initFlg && returnvalue.has(key)) {
                // Example: with agreement already stored,
                // putForInit({"agreement":"false","personalized":"1"}) keeps agreement and adds
                // only personalized.
                continue;
            }
            // 新規追加あるいは上書きの時刻時点での新情報
            JSONObject newvalue = new JSONObject();
            try {
                // A JSONObject value is stored as given, without a time field added, so get later
                // finds only the fields the caller supplied.
                if (value instanceof JSONObject) {
                    newvalue = (JSONObject)value;
                } else {
                    // Scalar values are wrapped as {"value": v, "time": seconds}, the shape get
                    // expects.
                    newvalue.put(_keyValue, value);
                    newvalue.put(_keyTime, nowTime);
                }
                returnvalue.put(key, newvalue);
            } catch (JSONException e) {
                LogUtils.debug("[ValdelixAgreementDialog] failed to put value : "+key);
            }
        }
        // The write happens even when no key changed, for example with an empty param or when
        // initFlg skipped every key.
        recordPreference(returnvalue);
    }

    /**
     * 利用者選択結果（json object）を利用側より登録
     *
     * リソースとして設定されているものの中に既に同じkeyを持つものがあた場合、内容が置き換えられます。
     *
     * @param param jsonで整形された情報を登録
     */
    public static void put(JSONObject param) {
        // Overwrites any stored key that param also contains.
        putBase(param, false);
    }

    /**
     * 利用者選択結果（json object）を利用側より登録.
     *
     * リソースとして設定されているものの中に既に同じkeyを持つものがあった場合、内容は置き換えられません.
     *
     * @param param jsonで整形された情報を登録
     */
    public static void putForInit(JSONObject param) {
        // Adds only the keys not yet stored.
        putBase(param, true);
    }

    /**
     * 利用者選択結果（json format string）を利用者側より登録.
     *
     * リソースとして設定されているものの中に既に同じkeyを持つものがあた場合、内容が置き換えられます.
     *
     * @param param jsonで整形された情報を登録
     */
    public static void putByJson(String param) {
        JSONObject jsonObj;
        try {
            // An unparsable string is logged and ignored, and nothing is written.
            jsonObj = new JSONObject(param);
        } catch (JSONException e) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to putByJson");
            return;
        }
        put(jsonObj);
    }

    /**
     * 利用者選択結果（json format string）を利用者側より登録.
     *
     * リソースとして設定されているものの中に既に同じkeyを持つものがあった場合、内容は置き換えられません.
     *
     * @param param jsonで整形された情報を登録
     */
    public static void putForInitByJson(String param) {
        JSONObject jsonObj;
        try {
            // As in putByJson, invalid JSON is logged and nothing is written.
            jsonObj = new JSONObject(param);
        } catch (JSONException e) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to putForInitByJson");
            return;
        }
        putForInit(jsonObj);
    }

    /**
     * Fills the first template. Replacements are plain text applied in order, so a title or
     * message that contains a later placeholder such as {FOOTER} gets that placeholder substituted
     * too. Resource strings go in as raw HTML, which is how the <strong> and <br> tags in the
     * samples take effect. Stored choices go in as the JavaScript literal initvalues. In the page,
     * setupFunc presets the inputs from initvalues and then calls collectInputs once, which
     * reports through ValdelixJSObject.initAgreement. Every later change reports through
     * recordAgreement. An unchecked checkbox reports the inverse of its value, so "true" becomes
     * "false". An unchecked radio button reports nothing. The Close button calls dialogForceEnd
     * with an empty object.
     */
    public static String getHtml() {
        String htmlstr;

        String title = getTitle();
        String message = getMessage();
        String values = getValues();
        String initvalues = getInitvalues();
        String footer = getFooter();

        // Title, message and row markup go in first, so the stored values and footer inserted on
        // the next line are never scanned for {TITLE}, {MESSAGE} or {VALUES}.
        htmlstr = _htmlTemplate.replace(_keywordTitle, title).replace(_keywordMessage, message).replace(_keywordValues, values);
        // initvalues lands in the script as the JSON text from get(), with no timestamps. Example:
        // stored agreement "true" gives var initvalues = {"agreement":"true"}, and setupFunc
        // checks the checkbox whose value is "true". A stored "false" leaves that box unchecked,
        // since its value is "true" and neither matching branch applies.
        htmlstr = htmlstr.replace(_keywordInitvalues, initvalues).replace(_keywordFooter, footer);

        return htmlstr;
    }

    // ダイアログ用リソース取得：json object
    public static String getTitle() {
        // Returns empty text when no resource is set. A resource without a title yields
        // optString's empty default, so {TITLE} is still replaced.
        String result = "";
        if (_resource == null) {
            return result;
        }
        result = _resource.optString(_keyTitle);
        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Same lookup as getTitle for the message key; both pages use it for {MESSAGE}.
     */
    private static String getMessage() {
        String result = "";
        if (_resource == null) {
            return result;
        }
        result = _resource.optString(_keyMsg);
        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Builds the rows for {VALUES} from the resource's values array. An entry whose explaination
     * is an array becomes a radio group named by its label, with one button per element and values
     * "1", "2" and so on. Any other entry becomes one checkbox with value "true". Array elements
     * that are not objects are skipped.
     */
    private static String getValues() {
        String result = "";
        // radionum numbers every input across all groups, so ids stay distinct on the page. Sample
        // 1 gives radios q1 and q2, then a checkbox with id 3.
        int radionum = 1;

        if (_resource != null) {
            JSONArray valueArray = _resource.optJSONArray(_keyVals);
            if (valueArray != null) {
                for (int i = 0; i < valueArray.length(); i++) {
                    JSONObject valueItem = valueArray.optJSONObject(i);
                    if (valueItem == null) {
                        continue;
                    }

                    String rowlabel = valueItem.optString(_keyValLabel);
                    String defaultval = valueItem.optString(_keyDefaultVal);
                    String rowtype = valueItem.optString(_keyValType);
                    String callvaluestr = valueItem.optString(_keyValExp);
                    // The array form is checked first; the string read just above decides the row
                    // only when explaination is not an array.
                    JSONArray callvalueArray = valueItem.optJSONArray(_keyValExp);
                    if (callvalueArray != null) {
                        String partial = "";
                        for (int j = 0; j < callvalueArray.length(); j++) {
                            LogUtils.debug("radio loop");
                            callvaluestr = callvalueArray.optString(j);
                            if (callvaluestr == null) {
                                continue;
                            }
                            // %1d sets a minimum width of one, so a counter of 12 gives q12.
                            String btnid = String.format("q%1d", radionum);
                            // Button values are 1-based: the first explanation gets "1", which
                            // matches sample 1's defaultvalue "1", so that radio starts checked.
                            String btnvalue = String.format("%1d", j+1);
                            radionum ++;

                            String buttonstr = _buttonTemplate
                                    .replace(_keywordBtntype, "radio")
                                    .replace(_keywordBtnlabel, rowlabel)
                                    .replace(_keywordBtnid, btnid)
                                    .replace(_keywordBtnvalue, btnvalue)
                                    .replace(_keywordBtntext, callvaluestr);
                            // checked
                            if (defaultval.compareTo(btnvalue) == 0) {
                                // The preset is an exact string match against defaultvalue; an
                                // integer defaultvalue such as 1 also matches, since optString
                                // renders it as "1".
                                buttonstr = buttonstr.replace(_keywordBtnchecked, "checked");
                            } else {
                                buttonstr = buttonstr.replace(_keywordBtnchecked, "");
                            }
                            // disable
                            if (rowtype.compareTo(_typeConstant) == 0) {
                                // A constant row is rendered disabled, yet collectInputs still
                                // reads it, because it walks every input element regardless of
                                // state.
                                buttonstr = buttonstr.replace(_keywordBtndisable, "disabled");
                            } else {
                                buttonstr = buttonstr.replace(_keywordBtndisable, "");
                            }
                            partial = partial + buttonstr;
                        }

                        // The separator goes only before a group that follows earlier rows, so no
                        // blank row appears at the top.
                        if (result.length() > 0) {
                            // need v separator
                            result = result + _separatorTemplate;
                        }
                        result = result + partial;
                    } else if (callvaluestr != null) {
                        // check button
                        String btnid = String.format("%1d", radionum);
                        // The checkbox id is the bare counter, for example 3, and the counter is
                        // shared with the radios.
                        radionum ++;

                        String buttonstr = _buttonTemplate
                                .replace(_keywordBtntype, "checkbox")
                                .replace(_keywordBtnlabel, rowlabel)
                                .replace(_keywordBtnid, btnid)
                                .replace(_keywordBtnvalue, _valueTrue)
                                .replace(_keywordBtntext, callvaluestr);
                        // checked
                        if (defaultval.compareTo(_valueTrue) == 0) {
                            // Only the exact string "true" presets the checkbox; any other
                            // defaultvalue leaves it unchecked.
                            buttonstr = buttonstr.replace(_keywordBtnchecked, "checked");
                        } else {
                            buttonstr = buttonstr.replace(_keywordBtnchecked, "");
                        }
                        // disable
                        if (rowtype.compareTo(_typeConstant) == 0) {
                            buttonstr = buttonstr.replace(_keywordBtndisable, "disabled");
                        } else {
                            buttonstr = buttonstr.replace(_keywordBtndisable, "");
                        }
                        // Same separator rule as for radio groups.
                        if (result.length() > 0) {
                            // need v separator
                            result = result + _separatorTemplate;
                        }
                        result = result + buttonstr;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Feeds {INITVALUES} from get(), so the page sees the stored answers without timestamps; with
     * nothing stored this is {}.
     */
    private static String getInitvalues() {
        String result;
        JSONObject json = get();
        if (json == null) {
            result = "{}";
        } else {
            result = json.toString();
        }

        return result;
    }
    /**
     * Fills {FOOTER} on both pages. No resource or no footer key gives empty text, as with sample
     * 2.
     */
    private static String getFooter() {
        String result = "";
        if (_resource == null) {
            return result;
        }
        result = _resource.optString(_keyFooter);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Reads the top-level type, with 1 as the default. If optInt yields 0, the string form is
     * tried. A missing type gives empty text and so 1, text like "abc" fails parsing and gives 1,
     * and an explicit 0 parses to 0.
     */
    private static int getType() {
        int result;
        if (_resource == null) {
            return 1;
        }
        result = _resource.optInt(_keyType);
        // Any nonzero result, such as 2 from samples 2 and 3, is returned at once.
        if (result != 0) {
            return result;
        }
        String resultstr;
        resultstr = _resource.optString(_keyType);
        if (resultstr.isEmpty()) {
            return 1;
        }
        try {
            result = Integer.parseInt(resultstr);
        } catch (NumberFormatException err) {
            result = 1;
        }

        return result;
    }

    /**
     * Renders the single-checkbox page. Title and message go in first, then the checkbox
     * placeholders, then the stored values and footer, and the button layout last. Each later
     * replace scans the text inserted before it, so a title containing {BTNTEXT} gets the
     * explanation put in its place.
     */
    public static String getHtml2() {
        String htmlstr;

        String title = getTitle();
        String message = getMessage();
        String initvalues = getInitvalues();
        String footer = getFooter();

        htmlstr = _htmlTemplate2.replace(_keywordTitle, title).replace(_keywordMessage, message);
        htmlstr = replaceCheckboxValue(htmlstr);
        htmlstr = htmlstr.replace(_keywordInitvalues, initvalues).replace(_keywordFooter, footer);
        // The button markup is inserted last, so its labels are not scanned for any of the earlier
        // placeholders.
        htmlstr = htmlstr.replace(_keywordButtonLayout, getButtonLayout());

        return htmlstr;
    }
    /**
     * Fills the checkbox name, label text and initial check from the top-level label, explaination
     * and defaultvalue keys. The page reports "true" or "false" under that label.
     */
    private static String replaceCheckboxValue(String htmlstr) {
        String result = htmlstr;
        if (_resource == null) {
            return result;
        }
        String reslabel = _resource.optString(_keyValLabel);
        String defaultval = _resource.optString(_keyDefaultVal);
        String button = _resource.optString(_keyValExp);

        if (reslabel != null) {
            result = result.replace(_keywordBtnlabel, reslabel);
        } else {
            result = result.replace(_keywordBtnlabel, "");
        }

        if (button != null) {
            result = result.replace(_keywordBtntext, button);
        } else {
            result = result.replace(_keywordBtntext, "");
        }

        // As in getValues, only defaultvalue "true" pre-checks the box; setupFunc can still
        // override this from a stored answer under the same label.
        if (defaultval.compareTo(_valueTrue) == 0) {
            result = result.replace(_keywordBtnchecked, "checked");
        } else {
            result = result.replace(_keywordBtnchecked, "");
        }

        return result;
    }

    /**
     * Chooses the button order from buttonlayout. "reverse" puts cancel (id no) before agree (id
     * yes), while "normal", a missing key or any other text keeps agree first.
     */
    private static String getButtonLayout() {
        String layoutstr = _buttonLayoutNormalTemplate;
        String result;

        if (_resource != null) {
            String layoutby = _resource.optString(_keyButtonLayout);

            if (layoutby.compareTo(_typeReverse) == 0) {
                layoutstr = _buttonLayoutReverseTemplate;
            } else if (layoutby.compareTo(_typeNormal) == 0) {
                layoutstr = _buttonLayoutNormalTemplate;
            }
        }

        result = replaceButton(layoutstr);

        return result;
    }
    /**
     * Swaps in the agree and cancel labels from the resource; a missing key gives an empty label,
     * which leaves a blank button.
     */
    private static String replaceButton(String layoutstr) {
        String result = layoutstr;
        if (_resource == null) {
            return result;
        }

        String strAgree = _resource.optString(_keyAgree);
        String strCancel = _resource.optString(_keyCancel);

        if (strAgree != null) {
            result = result.replace(_keywordBtnagree, strAgree);
        } else {
            result = result.replace(_keywordBtnagree, "");
        }
        if (strCancel != null) {
            result = result.replace(_keywordBtncancel, strCancel);
        } else {
            result = result.replace(_keywordBtncancel, "");
        }

        return result;
    }

    /**
     * リソースの設定
     * @param resource json object リソース定義
     */
    public static void setResource(JSONObject resource) {
        // The object is kept by reference, so later changes to it by the caller appear in the next
        // rendered page. Passing null clears the resource, and start then falls back to sample 1.
        _resource = resource;
    }

    /**
     * リソースの設定
     * @param jsonstr json format string リソース定義
     */
    public static void setResourceByJson(String jsonstr) {
        // Invalid JSON is logged and the current resource is kept.
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject(jsonstr);
        } catch (JSONException e) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to transform to json");
            return;
        }
        setResource(jsonobj);
    }

    /**
     * サンプルリソースの設定
     * @param sampleno サンプルを選択：1 or 2 or 3
     */
    public static void setSample(int sampleno) {
        // Any number other than 2 or 3 selects sample 1.
        switch (sampleno){
            case 2:
                setResourceByJson(_samplejson2);
                break;
            case 3:
                setResourceByJson(_samplejson3);
                break;
            case 1:
            default:
                setResourceByJson(_samplejson);
                break;
        }
    }

    /**
     * listener instance
     */
    public interface Listener {
        /**
         * callback with status parameter
         * @param status STATUS_XXXX を返す予定
         */
        void callback(int status);
    }

    /**
     * Set listener instance
     * @param listener クラスインスタンス
     */
    public static void setListener(Listener listener) {
        // A null argument clears the listener; otherwise its class name is logged before it is
        // stored.
        if (listener != null && listener instanceof Listener) {
            LogUtils.debug("[ValdelixAgreementDialog] setListener = " + listener.getClass().getName());
        } else {
            LogUtils.debug("[ValdelixAgreementDialog] setListener = null");
            listener = null;
        }
        _listenerInstance = listener;
    }

    /**
     * Clears the listener, the same as passing null.
     */
    public static void setListener() {
        setListener(null);
    }

    /**
     * Get listener instance
     * @return クラスインスタンス
     */
    public static Listener getListener() {
        return _listenerInstance;
    }

    /**
     * Execute listener
     * @param status STATUS_XXXX
     */
    public static void executeListener(int status) {
        // The callback runs on the calling thread before this returns; with no listener set, the
        // status is dropped.
        if (_listenerInstance != null && _listenerInstance instanceof Listener) {
            LogUtils.debug("[ValdelixAgreementDialog] executeListener status = " + status);
            _listenerInstance.callback(status);
        }
    }

    /**
     * クラスステータス取得
     *
     * @return 現在のステータス
     */
    public static int getStatus () {
        return _status;
    }
    /**
     * クラスステータス記録
     *
     */
    public static void setStatus (int status) {
        // The status is stored as given and logged, and getStatus returns it until the next call.
        _status = status;
        LogUtils.debug("[ValdelixAgreementDialog] setStatus status = " + status);
    }
}

/*
 * Builds the identification data the SDK sends with requests: either a single User-Agent string or
 * the same facts as separate ua_* parameters. It also appends parameters to a URL as a query
 * string. Every value is read on each call from ValdelixSettings, android.os.Build and the default
 * Locale, so later changes to any of them show up in the next result.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixConnectionUtils {

	/**
	 * Example for a ja_JP locale: "valdelix/<sdk> (<model>; Android <release>; in-appli; <appId>;
	 * appli-version; <appVer>; Language; ja; Region; JP; )".
	 */
	public static String getUserAgent() {
		String sdkVersion = ValdelixSettings.getSDKVersion();
		String appId = ValdelixSettings.getAppliId();
		String appVersion = ValdelixSettings.getAppVersion();

		StringBuilder sb = new StringBuilder();
		sb.append("valdelix/").append(sdkVersion).append(" (");
		sb.append(Build.MODEL).append("; ");
		sb.append("Android ").append(Build.VERSION.RELEASE).append("; ");
		sb.append("in-appli; ").append(appId).append("; appli-version; ").append(appVersion).append("; ");
		// getCountry() can return an empty string, which gives "Region; ; )" at the end.
		sb.append("Language; ").append(Locale.getDefault().getLanguage()).append("; Region; ").append(Locale.getDefault().getCountry()).append("; )");
		return sb.toString();
	}

	/**
	 * Only ua_device, ua_os, ua_sdk and ua_appli_ver are URL-encoded when encode is true;
	 * ua_appli_id, ua_lang and ua_region always go in raw.
	 */
	public static HashMap<String,String> getUserAgentParameters(boolean encode) {
		String sdkName = ValdelixSettings.getSDKName();
		String sdkVersion = ValdelixSettings.getSDKVersion();
		String appId = ValdelixSettings.getAppliId();
		String appVersion = ValdelixSettings.getAppVersion();
		HashMap<String,String> parameters = new HashMap<String, String>();
		try {
			parameters.put("ua_appli_id", appId);
			if (encode) {
				parameters.put("ua_device", URLEncoder.encode(Build.MODEL, "UTF-8"));
				// URLEncoder turns the space into "+", so "Android <release>" becomes
				// "Android+<release>".
				parameters.put("ua_os", URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8"));
				// Name and version are joined with no separator between them.
				parameters.put("ua_sdk", URLEncoder.encode(sdkName + sdkVersion, "UTF-8"));
				parameters.put("ua_appli_ver", URLEncoder.encode(appVersion, "UTF-8"));
			} else {
				parameters.put("ua_device", Build.MODEL);
				parameters.put("ua_os", "Android " + Build.VERSION.RELEASE);
				parameters.put("ua_sdk", sdkName + sdkVersion);
				parameters.put("ua_appli_ver", appVersion);
			}
			parameters.put("ua_lang", Locale.getDefault().getLanguage());
			parameters.put("ua_region", Locale.getDefault().getCountry());
		} catch (UnsupportedEncodingException e) {
			LogUtils.printStackTrace(e);
		}
		return parameters;
	}

	public static StringBuilder makeURL(String url, boolean appendParam, HashMap<String, String> parameters, boolean useQuestionMarkToStartParam) {
		StringBuilder sbUrl = new StringBuilder(url);
		if (parameters != null) {
			// Parameters follow HashMap iteration order, so their order in the URL is not fixed.
			for (String key : parameters.keySet()) {
				if (key != null && parameters.get(key) != null) {
					// '?' is used only for the first parameter and only when the URL has none yet
					// and the flag is true; otherwise '&' is used.
					if (sbUrl.indexOf("?") == -1 && useQuestionMarkToStartParam) {
						sbUrl.append("?");
					} else {
						sbUrl.append("&");
					}
					sbUrl.append(key);
					sbUrl.append("=");
					sbUrl.append(parameters.get(key));
				}
			}
		}
		if (appendParam) {
			if (sbUrl.indexOf("?") == -1 && useQuestionMarkToStartParam) {
				sbUrl.append("?");
			} else {
				sbUrl.append("&");
			}
			sbUrl.append("cr").append("=")
					.append("0");
			sbUrl.append("&")
					.append("format").append("=")
					.append("json");
		}
		return sbUrl;
	}
}

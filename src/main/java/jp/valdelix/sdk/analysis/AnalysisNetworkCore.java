/*
 * Sends analytics events, ad impressions and ad clicks to the server, and runs a flow that can
 * open an external browser on a URL the server returns. Most analytics methods first call
 * Udid.createUdid, then build a HashMap of form parameters, send it through getHttpClient(), and
 * turn the JSON reply into onSuccess or onFailure on the caller's handler. The preferences store
 * in _work holds AES-encrypted markers for first boot, the last DAU day and the browser state, and
 * these decide whether a request is skipped or the browser is opened. showOwnAd and touchOwnAd
 * build their parameters at once but post only after waitForLogin reports true, using a client
 * chosen by sdkType.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members it does not declare, namely _work, _sdkType, getHttpClient and waitForLogin,
 * which come from ValdelixCore.
 */
public class AnalysisNetworkCore extends ValdelixCore {

	/**
	 * Binds _work to the analysis SDK's own preferences, so every getSharedPrefs and
	 * putSharedPrefs call on this instance reads and writes that store; postFirstBootData and
	 * postDAUData depend on this binding to find their markers.
	 */
	public AnalysisNetworkCore() {
		_work = new ValdelixWorks();
		_sdkType = AnalysisNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}
	
	/**
	 * アプリの初期化処理
	 */
	public void initialize (final ValdelixNetworkHandler handler) {

		// Does no network work; a non-null handler receives Boolean true before this method
		// returns.
		LogUtils.debug("########## analysis initialize started. ##########");

		/** 解析SDK用の独自処理があれば、ここへ記述 **/

		LogUtils.debug("########## analysis initialize finished. ##########");
		
		if (handler != null) handler.onSuccess(true);
	}
	
	//Analysis
	public void postAnalysisData(final AnalysisNetworkConsts.ActionType action_type, final String result_id, final ValdelixNetworkHandler handler) {

		// The udid is created first so that ValdelixSettings.getUdid() inside the callback sees
		// it; if creation fails, no request is sent and the handler receives that error.
		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object o) {

				String urlPath = "";
				HashMap<String, String> params = new HashMap<String,String>();
				//SmartDeviceAdsIdが取得できていればanRegist1、取得できていなければanRegist2
				if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
					// Limit ad tracking, or an empty udid, selects the unknown endpoint, which is
					// sent country_code and no device identifier; for example, a null udid with
					// tracking allowed still takes this branch.
					urlPath = ValdelixApiUrl.URL.ANALYSIS_AN1_UNKNOWN_REGIST.getUrl();
					params.put("country_code", ValdelixSettings.getNewCountryCode());
				} else {
					// On the known endpoint udid is always sent, and udid_src is added only when
					// an advertising id is available.
					urlPath = ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl();
					params.put("udid", ValdelixSettings.getUdid());
					if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
						params.put("udid_src", GoogleAdvertisingId.getAdId());
					}
				}
				
				// action_type is dereferenced inside the callback, so a null action_type throws
				// there rather than at the call site.
				params.put("action_type", action_type.getCodeString());
				
				// A null or empty result_id or user_id is left out of the request instead of being
				// sent as an empty value.
				if (!TextUtils.isEmpty(result_id)) params.put("result_id", result_id);
				if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) params.put("user_id", ValdelixSettings.getUserId());
				params.put("model", Build.MODEL);
				params.put("device", Build.DEVICE);
				// The UA parameters are added last, so any key they share with the entries above
				// replaces those values.
				params.putAll(ValdelixSettings.getUaParamsPOST());
				
				getHttpClient().post(urlPath, params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {

						try {
							// A reply counts as success only if status is true and error_code is
							// exactly the string shown; a missing key throws JSONException, which
							// the catch below sends to onFailure.
							if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
								if (handler != null) handler.onSuccess(null);
							} else {
								// A well-formed reply that fails the check reaches the caller as
								// VALDELIX_UNEXPECTED_ERROR, and the server's own error_code is
								// not passed on.
								if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) handler.onFailure(e);
						}
					}
					@Override
					protected void onFailure(Throwable e, JSONObject jsonObject) {
						// Handles transport and parse failures; the optional JSON body is not
						// passed on, only the Throwable.
						LogUtils.printStackTrace(e);
						if (handler != null) handler.onFailure(e);
					}
				});				
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		});
	}

	//AnalysisBrowser
	public void getAnalysisBrowserStatus(final Activity activity, final ValdelixNetworkHandler handler) {

		// Asks the server whether the browser flow is on, compares the reply with the stored
		// first, version and ad-id markers, and either opens the browser through
		// openWebBrowserWithSyncUrl or reports success with null.
		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object o) {

				HashMap<String, String> params = new HashMap<String,String>();
				params.putAll(ValdelixSettings.getUaParamsGET());
				getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN7_BROWSER_STATUS.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
								//ステータスがオフだったらブラウザは起動しない
								if ("0".equals(jsonObject.getString("browser"))) {
									// A browser value of "0" ends the flow with success and leaves
									// every stored marker unchanged.
									LogUtils.debug("browser sutaus OFF");
									if (handler != null) handler.onSuccess(null);
									return;
								}
								String browserVersion = null;
								String browserIdfa = null;
								Boolean browserFirst = true;
								
								// Rebinds _work to the analysis preferences before reading, so the
								// three markers come from the analysis store even if _sdkType or
								// _work changed after construction.
								_sdkType = AnalysisNetworkConsts.sdkType;
								_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
								String browserFirstEncrypted = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionFirst");
								String browserVersionEncrypted = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionVersion");
								String browserIdfaEncrypted = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionIdfa");
								
								// browserFirst stays true when no marker is stored, and also when
								// the marker decrypts to null or "0"; any other decrypted value
								// makes it false.
								if (browserFirstEncrypted != null) {
									String browserFirstValue = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), browserFirstEncrypted);
									browserFirst = browserFirstValue == null || "0".equals(browserFirstValue);
								}
								
								if (browserVersionEncrypted != null) browserVersion = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), browserVersionEncrypted);
								
								if (browserIdfaEncrypted != null) browserIdfa = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), browserIdfaEncrypted);
								
								// Example: the first marker is set, the stored ad id is "A" and
								// the current one is "B", so is_new_device becomes true and the
								// browser opens again; if both are null, TextUtils.equals treats
								// them as equal and the device is not new.
								Boolean is_new_device = false;
								String adid = GoogleAdvertisingId.getAdId();
								//今起動したデバイスは以前ブラウザにより新規でリンクしたデバイスかチェック
								if (!browserFirst && !TextUtils.equals(browserIdfa, adid)) {
									//ブラウザにより新規でリンクしたデバイスではない。
									is_new_device = true;
								}
	
								// When the browser is opened, the caller's handler is completed by
								// openWebBrowserWithSyncUrl, not here, and the three markers are
								// written without waiting for that result.
								if (browserFirst || is_new_device) {
	
									LogUtils.debug("browserFirst IN");
									//ブラウザ起動
									openWebBrowserWithSyncUrl(activity, handler);
									
									//Preferenceに値を入れる
									_work.putSharedPrefs("ValdelixNetwork.BrowserConversionFirst", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), "1"));
									// Stores the server's current version and the current
									// advertising id, which later runs compare against to detect a
									// version change or a different device.
									_work.putSharedPrefs("ValdelixNetwork.BrowserConversionVersion", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), jsonObject.getString("version")));
									_work.putSharedPrefs("ValdelixNetwork.BrowserConversionIdfa", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), adid));
								} else {
	
									//ブラウザオンかどうか
									if ("1".equals(jsonObject.getString("browser"))) {
										//ブラウザオン
										LogUtils.debug("browser ON");
									} else {
										//ブラウザコンバージョン
										LogUtils.debug("browser Corecion");
										
										//バージョンチェックして、同じじゃない場合だけブラウザ起動
										if (!jsonObject.getString("version").equals(browserVersion)) {
	
											//ブラウザ起動
											openWebBrowserWithSyncUrl(activity, handler);
											
											//Prefereceに値を入れる。
											_work.putSharedPrefs("ValdelixNetwork.BrowserConversionFirst", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), "1"));
											// Records the new version so the same server version
											// does not open the browser again on later calls.
											_work.putSharedPrefs("ValdelixNetwork.BrowserConversionVersion", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), jsonObject.getString("version")));
											_work.putSharedPrefs("ValdelixNetwork.BrowserConversionIdfa", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), adid));
											// Returning here skips the success call below, because
											// openWebBrowserWithSyncUrl already owns the handler
											// on this path.
											return;
										}
									}
									// Reached when browser is "1", or when browser is any value
									// other than "0" or "1" and the stored version equals the
									// server's version; in both cases nothing is opened.
									LogUtils.debug("browser all out");
									if (handler != null) handler.onSuccess(null);
								}
							} else {
								if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) handler.onFailure(e);
						}
					}
					@Override
					protected void onFailure(Throwable e, JSONObject jsonObject) {
						LogUtils.printStackTrace(e);
						if (handler != null) handler.onFailure(e);
					}
				});				
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		});
		
	}
	/**
	 * Fetches a URL from the AN5 endpoint and opens it with an ACTION_VIEW intent on the given
	 * activity. It does not create the udid itself, so it sends whatever ValdelixSettings holds;
	 * the caller in this class reaches it only after Udid.createUdid has succeeded.
	 */
	public void openWebBrowserWithSyncUrl(final Activity activity, final ValdelixNetworkHandler handler) {
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("udid", ValdelixSettings.getUdid());
		if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId()))
			params.put("idfa", GoogleAdvertisingId.getAdId());

		params.putAll(ValdelixSettings.getUaParamsGET());

		getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject jsonObject) {
				try {
					if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
						// The intent is built and started inside the JSON handler, and the URL is
						// parsed exactly as the server returned it.
						Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(jsonObject.getString("url")));
						activity.startActivity(in);
						// The handler is told of success only after startActivity returns, and it
						// receives null rather than the URL.
						if (handler != null) handler.onSuccess(null);
					} else {
						if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) handler.onFailure(e);
				}
			}
			@Override
			protected void onFailure(Throwable e, JSONObject jsonObject) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		});				
	}
	/**
	 * Sends the same AN5 request and parameters as openWebBrowserWithSyncUrl, but hands the URL
	 * string back to the caller instead of launching an intent, and creates the udid before
	 * sending.
	 */
	public void getAnalysisBrowserUrl(final Activity activity, final ValdelixNetworkHandler handler) {

		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object o) {

				HashMap<String, String> params = new HashMap<String,String>();
				params.put("udid", ValdelixSettings.getUdid());
				if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId()))
					params.put("idfa", GoogleAdvertisingId.getAdId());

				params.putAll(ValdelixSettings.getUaParamsGET());

				getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
								LogUtils.debug("url:"+jsonObject.getString("url"));
								// Unlike the other analytics calls, the success result here is the
								// url String, not null.
								if (handler != null) handler.onSuccess(jsonObject.getString("url"));

							} else {
								if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) handler.onFailure(e);
						}
					}
					@Override
					protected void onFailure(Throwable e, JSONObject jsonObject) {
						LogUtils.printStackTrace(e);
						if (handler != null) handler.onFailure(e);
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		});
	}
	/**
	 * Sends the first-boot event at most once successfully: a stored marker that decrypts to "1"
	 * skips the send, and any exception while reading or decrypting is swallowed so that the event
	 * is sent anyway.
	 */
	public void postFirstBootData () {
		try {
			//既に起動済みだったら送信しない
			String firstBootEncrypted = _work.getSharedPrefs("AnFirstBoot"); 
			if (firstBootEncrypted != null) {
				if ("1".equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), firstBootEncrypted))) {
			       return;
			    }
			}
		} catch (Exception e) {
		}

			// No handler is exposed to the caller; the marker is written only from onSuccess, so a
			// failed send is retried on the next call.
			this.postAnalysisData(AnalysisNetworkConsts.ActionType.FIRST_BOOT, null, new ValdelixNetworkHandler() {				
				
				@Override
				public void onSuccess(Object o) {
					//送信が成功したとき保存する
					_work.putSharedPrefs("AnFirstBoot", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1"));
				}

				@Override
				public void onFailure(Throwable e) {
					//invalidの場合は保存しない。ネットワークエラー等も保存しない。
				}
			});
	}
	/**
	 * Limits the DAU event to one successful send per local calendar day, compared as an
	 * eight-digit yyyyMMdd string formatted with Locale.US so the digits do not depend on the
	 * device locale.
	 */
	public void postDAUData () {
		try {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String today = dateFormat.format(calendar.getTime());
			String lastDateEncrypted = _work.getSharedPrefs("AnRegistDate");
			if (lastDateEncrypted != null) {
				// The send is skipped only when the stored day equals today and no udid reset is
				// pending, so a reset forces a second send on the same day.
				if (today.equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), lastDateEncrypted)) &&
						!ValdelixSettings.isUdidReset()) {
					 return;
				}
			}
		} catch (Exception e) {
		}
		
		this.postAnalysisData(AnalysisNetworkConsts.ActionType.REGIST_DAU, null, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object o) {
				//送信が成功したときだけ保存する
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
				String today = dateFormat.format(cal.getTime());
				// The day is recomputed when the reply arrives, so a reply that comes after
				// midnight records the new day rather than the day that was checked.
				_work.putSharedPrefs("AnRegistDate", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), today));
				// Clears the reset flag only after a successful send, so later calls on the same
				// day take the skip path.
				ValdelixSettings.setIsUdidReset(false);
			}

			@Override
			public void onFailure(Throwable e) {
				//invalidの場合は保存しない。ネットワークエラー等も保存しない。
			}
		});
	}	
	public void postReachPointData(String result_id, ValdelixNetworkHandler handler) {
		// Only the action type differs from postAnalysisData; the result_id passed in is sent when
		// it is not empty.
		this.postAnalysisData(AnalysisNetworkConsts.ActionType.REACH_POINT, result_id, handler);
	}
	public void postUSERData(ValdelixNetworkHandler handler) {
		// Sends no result_id; the user id is added inside postAnalysisData when ValdelixSettings
		// has one.
		this.postAnalysisData(AnalysisNetworkConsts.ActionType.SET_USERID, null, handler);
	}
	/**
	 * Follows the same udid creation, endpoint choice and reply check as postAnalysisData, but
	 * with a fixed action type and the click fields of an earlier ad click.
	 */
	public void postInstallAfterClick(final String click_id, final String appli_id_to, final String created_at, final ValdelixNetworkHandler handler) {

		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object o) {

				String urlPath = "";
				HashMap<String, String> params = new HashMap<String,String>();
				//SmartDeviceAdsIdが取得できていればanRegist1、取得できていなければanRegist2
				if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
					urlPath = ValdelixApiUrl.URL.ANALYSIS_AN1_UNKNOWN_REGIST.getUrl();
					params.put("country_code", ValdelixSettings.getNewCountryCode());
				} else {
					urlPath = ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl();
					params.put("udid", ValdelixSettings.getUdid());
					if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
						params.put("udid_src", GoogleAdvertisingId.getAdId());
					}
				}
				
				// click_id, appli_id_to and created_at are each sent only when they are not empty,
				// so the caller may leave out any of them.
				params.put("action_type", AnalysisNetworkConsts.ActionType.INSTALL_AFTEER_CLICK.getCodeString());
				if(!TextUtils.isEmpty(click_id))params.put("click_id", click_id);
				if(!TextUtils.isEmpty(appli_id_to))params.put("appli_id_to", appli_id_to);
				if(!TextUtils.isEmpty(created_at))params.put("created_at", created_at);
				if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) params.put("user_id", ValdelixSettings.getUserId());
				params.put("model", Build.MODEL);
				params.put("device", Build.DEVICE);
				params.putAll(ValdelixSettings.getUaParamsPOST());
				
				getHttpClient().post(urlPath, params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {

						try {
							if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
								if (handler != null) handler.onSuccess(null);
							} else {
								if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) handler.onFailure(e);
						}
					}
					@Override
					protected void onFailure(Throwable e, JSONObject jsonObject) {
						LogUtils.printStackTrace(e);
						if (handler != null) handler.onFailure(e);
					}
				});				
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		});
	}
	public void openExternalWebBrowserCore(Activity activity, ValdelixNetworkHandler handler) {
		// Delegates completely, so the handler follows the branches of getAnalysisBrowserStatus.
		getAnalysisBrowserStatus(activity, handler);
	}
	public void openWebBrowserWithAppliIdCore(Activity activity, ValdelixNetworkHandler handler) {
		// Delegates completely; the handler receives the URL string and no browser is opened.
		getAnalysisBrowserUrl(activity, handler);
	}
	public void showOwnAd(
			final ValdelixConstsForSDK.SdkType sdkType,
			final String system,
			final int ad_type,
			final String impression_id,
			final int ad_model,
			final String ad_location,
			final List<String> appli_id_to_list,
			final List<String> creative_id_list,
			final List<String> incentive_type_list,
			final List<String> install_flg_list,
			final ValdelixNetworkHandler handler
			) {

		//param
        final HashMap<String, String> params = new HashMap<String, String>();
        // Chosen once below from the tracking state at the time of the call, not at send time;
        // waitForLogin may delay the post but does not change this choice.
        final String url;
        
        params.put("system", system);
        params.put("ad_type", String.valueOf(ad_type));
        params.put("impression_id", impression_id);
        params.put("ad_model", String.valueOf(ad_model));
        params.put("ad_location", ad_location);

        // Each list is flattened into indexed keys; for example, ["a","b"] becomes
        // appli_id_to_list[0]=a and appli_id_to_list[1]=b. Each loop uses its own list's size, and
        // a null list throws before any request is made.
        for (int i = 0; appli_id_to_list.size() > i; i++) {
        	params.put("appli_id_to_list[" + i + "]", appli_id_to_list.get(i));
        }
        for (int i = 0; creative_id_list.size() > i; i++) {
        	params.put("creative_id_list[" + i + "]", creative_id_list.get(i));
        }
        for (int i = 0; incentive_type_list.size() > i; i++) {
        	params.put("incentive_type_list[" + i + "]", incentive_type_list.get(i));
        }
        for (int i = 0; install_flg_list.size() > i; i++) {
        	// Only the exact string "true" becomes "1", so "TRUE" or "yes" becomes "0"; a null
        	// element throws.
        	params.put("install_flg_list[" + i + "]", install_flg_list.get(i).equals("true") ? "1" : "0");
        }

		//SmartDeviceAdsIdが取得できていればanRegist1、取得できていなければanRegist2
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
			// The unknown endpoint also receives country_code and, when present, user_id; the
			// known branch adds no identifier parameters in this method.
			url = ValdelixApiUrl.URL.ANALYSIS_AN2_UNKNOWN_LIST_REGIST.getUrl();
			params.put("country_code", ValdelixSettings.getNewCountryCode());
			if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) params.put("user_id", ValdelixSettings.getUserId());
		} else {
			url = ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl();
		}

		params.put("model", Build.MODEL);
		params.put("device", Build.DEVICE);
		// The UA parameters are added last and replace any earlier entry with the same key.
		params.putAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- showOwnAd call API --");
		LogUtils.debug("url   :" + url);
		LogUtils.debug("params:" + params.toString());

        final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// Only error_code is checked here, not status, and on success the handler
					// receives the whole JSON response.
					if("100000000".equals(response.getString("error_code"))) {
						if (handler != null) handler.onSuccess(response);
						
						// Indents the JSON by four spaces for the debug log; this runs after the
						// handler has been called.
						LogUtils.debug(response.toString(4));
					} else {
						if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						
						LogUtils.debug(response.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) handler.onFailure(e);
				}
			}
			@Override
			protected void onFailure(Throwable e, JSONObject jsonObject) {
				LogUtils.debug("########## Error : showOwnAd Error. ##########");
				LogUtils.debug(jsonObject == null ? null : jsonObject.toString());
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		};

		// The request is posted only if waitForLogin yields Boolean true; false, null or any other
		// object ends in a "Login failed" exception, and the client comes from
		// getValdelixHttpClientInstance(sdkType) rather than getHttpClient().
		waitForLogin(new ValdelixNetworkHandler () {

			@Override
			public void onSuccess(Object o) {
				if (o instanceof Boolean && (Boolean) o) {
					ValdelixHttpClient.getValdelixHttpClientInstance(sdkType).post(url, params, jsonhandler);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (handler != null) handler.onFailure(e);
			}}, sdkType);

	}
	/**
	 * Records one ad click. It makes a fresh click_id, sends it with the ad fields after login,
	 * and on a success reply registers that id with the target app id and package_name so that
	 * ValdelixClickId keeps the click.
	 */
	public void touchOwnAd(
			final ValdelixConstsForSDK.SdkType sdkType,
			final String system,
			final int ad_type,
			final String impression_id,
			final int ad_model,
			final String ad_location,
			final int appli_id_to,
			final String creative_id,
			final int display_number,
			final String incentive_type,
			final int install_flg,
			final String package_name,
			final ValdelixNetworkHandler handler
			) {

		//param
        final HashMap<String, String> params = new HashMap<String, String>();
        final String url;

        // A new id is made on every call, so calling again after a failure sends a different
        // click_id.
        final String  click_id = ValdelixClickId.newClickId();
        
        params.put("system", system);
        params.put("ad_type", String.valueOf(ad_type));
        params.put("impression_id", impression_id);
        params.put("ad_model", String.valueOf(ad_model));
        params.put("ad_location", ad_location);
        params.put("appli_id_to", String.valueOf(appli_id_to));
        params.put("creative_id", creative_id);
        params.put("display_number", String.valueOf(display_number));
        params.put("incentive_type", incentive_type);
        params.put("install_flg", String.valueOf(install_flg));
		params.put("model", Build.MODEL);
		params.put("device", Build.DEVICE);
		params.put("click_id", click_id);
		
		//SmartDeviceAdsIdが取得できていればanClick1、取得できていなければanClick2
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
			url = ValdelixApiUrl.URL.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST.getUrl();
			params.put("country_code", ValdelixSettings.getNewCountryCode());
			if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) params.put("user_id", ValdelixSettings.getUserId());
		} else {
			url = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
		}
		// Added after every other entry, so a UA key with the same name replaces the click fields
		// set above.
		params.putAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- touchOwnAd call API --");
		LogUtils.debug("url   :" + url);
		LogUtils.debug("params:" + params.toString());

        final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					if("100000000".equals(response.getString("error_code"))) {
						if (handler != null) handler.onSuccess(null);
						
						// Registration happens only on a success reply and after the handler has
						// run; appli_id_to is stored as a decimal string, for example 42 becomes
						// "42".
						ValdelixClickId.registItem(click_id, String.format("%d", appli_id_to), package_name);
					} else {
						if (handler != null) handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) handler.onFailure(e);
				}
			}
			@Override
			protected void onFailure(Throwable e, JSONObject jsonObject) {
				LogUtils.printStackTrace(e);
				if (handler != null) handler.onFailure(e);
			}
		};

		waitForLogin(new ValdelixNetworkHandler () {

			@Override
			public void onSuccess(Object o) {
				// Same login gate as showOwnAd: nothing is posted, and no click id is registered,
				// unless the result is Boolean true.
				if (o instanceof Boolean && (Boolean) o) {
					ValdelixHttpClient.getValdelixHttpClientInstance(sdkType).post(url, params, jsonhandler);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (handler != null) handler.onFailure(e);
			}}, sdkType);

	}
}

/*
 * Handles the reward side of the SDK: it keeps a plain use flag and an encrypted initialize flag
 * in SDK shared preferences, registers the app install once, and gates every ad-open request on
 * both flags. Ad opening asks the superclass for ad status, then builds a full-screen or in-area
 * ad view on the activity's UI thread when the status is 1. Several calls first wait for login
 * through waitForLogin, then query a server endpoint and answer through a ValdelixNetworkHandler.
 * A cached server list of reward apps is checked against installed packages, and the matching app
 * ids are cached for three days and reported to the server in batches of ten.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetwork.RewordDisplayStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the reward-specific calls to the shared core; _work and _sdkType are assigned here without
 * being declared, so they come from the superclass, as do getHttpClient, waitForLogin and
 * getAdStatus.
 */
public class RewardNetworkCore extends ValdelixCore {
	
	/**
	 * Static so that getInstalledAppliIdList can read the cached installed-app ids without an
	 * instance; makeInstalledAppliList is the only writer shown.
	 */
	private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";
	
	
	public RewardNetworkCore()
	{
		// _sdkType must be set before the preferences are chosen on the next lines, because the
		// preference store is picked by that type.
		_work = new ValdelixWorks();
		_sdkType = RewardNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}
	
	
	/**
	 * Yields null when the global init check fails or nothing is stored; otherwise the stored
	 * value is decrypted with the same key string that initialize uses to encrypt it.
	 */
	public String getInitializeFlg() {
		if (!Utils.initCheck()) return null;
		String initFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
		if ( initFlg != null ) {
			initFlg = EncryptionUtils.decryptAES128("RewardInitializedFlg", initFlg);
		}
		return initFlg;
	}
	
	
	/**
	 * Stored unencrypted, unlike the initialize flag, and never written in this class; only the
	 * exact string "1" enables the reward calls.
	 */
	public String getRewardUseFlg() {
		return _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyUseFlg());
	}
	
	
	/**
	 * Only a decrypted value equal to "1" counts, so a missing flag or a failed decrypt both read
	 * as not initialized.
	 */
	private boolean isInitialized() {
		String initFlg = getInitializeFlg();
		return ( initFlg!=null && initFlg.equals("1") );
	}
	
	private boolean isRewardAvailable() {
		String useFlg = getRewardUseFlg();
		LogUtils.debug("########## reward flag. "+useFlg);
		return ( useFlg!=null && useFlg.equals("1") );
	}
	
	
	/**
	 * Three outcomes: reward unusable, or already initialized with a UDID, both report success at
	 * once with the UDID, while anything else posts the install and reports through
	 * installHandler. The caller therefore gets onSuccess even when reward is disabled and must
	 * check the use flag to tell the cases apart.
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// Writing the encrypted "1" here is what makes isInitialized true on later calls
				// and lets the ad-open methods proceed.
				_work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg(), EncryptionUtils.encryptAES128("RewardInitializedFlg", "1"));
				LogUtils.debug("########## reward initialize finished. ##########");
				if (handler!=null) handler.onSuccess(ValdelixSettings.getUdid());
			}
			@Override
			public void onFailure(Throwable e) {
				// Removing the flag on failure keeps isInitialized false, so the next initialize
				// call posts the install again.
				_work.delSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
				LogUtils.debug("### failed to post application install.");
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		LogUtils.debug("########## reward initialize started. ##########");
		
		// Checked before the initialized test so a disabled reward never triggers a network call.
		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (handler!=null) handler.onSuccess(ValdelixSettings.getUdid());
			return;
		}
		
		// Both conditions are required; a stored flag without a UDID still goes back through
		// postApplicationInstall.
		if (isInitialized() && ValdelixSettings.getUdid() != null) {
			LogUtils.debug("########## reward already initialized. ##########");
			if (handler!=null) handler.onSuccess(ValdelixSettings.getUdid());
			return;
		}
		
		try {
			postApplicationInstall(installHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Full-screen variant: no parent, rect, alignment or scroll value is passed, and the ad model
	 * is fixed to REWARDVIEW.
	 */
	public void openAdScreen(final Activity activity, final String addSpotLabel, final ValdelixListenerContainer listener) {
		try {
			openAdAreaOnScreen(activity, null, null, AdModel.REWARDVIEW, addSpotLabel, null, 0, listener);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Guards run in order: global init check, reward use flag, then initialize flag; each failure
	 * reports through OnFailedOpen and stops before any ad status request.
	 */
	public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel, final String addSpotLabel, final AdVerticalAlign vAlign, final int scrollDown, final ValdelixListenerContainer listener) {
		if (!Utils.initCheck(listener)) return;
		
		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (listener!=null) listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			return;
		}
		
		if (!isInitialized()) {
			if (listener!=null) listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}
		
		ValdelixNetworkHandler adHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// Only an Integer equal to 1 opens the screen; any other value, including null, is
				// reported as no ad content through OnClosedWithError rather than OnFailedOpen.
				if (response instanceof Integer && (Integer)response==1) {
					// The view is created inside runOnUiThread because Android views may only be
					// built and attached on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							(new ValdelixAdViewScreen(activity, _sdkType, listener))
								.openActivity(adModel, addSpotLabel, vAlign);
						}
					});
				} else {
					if (listener!=null) listener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
				}
			}
			@Override
			public void onFailure(Throwable e) {
				if (listener!=null) listener.OnFailedOpen(e);
			}
		};
		
		try {
			getAdStatus(adModel, adHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Fixes the model to REWARDVIEW and alignment to null before delegating to the private
	 * overload with the same guards.
	 */
	public void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, final String addSpotLabel, final ValdelixListenerContainer listener) {
		try {
			openAdArea(activity, parent, rect, AdModel.REWARDVIEW, addSpotLabel, null, 100, listener);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Same guard and status flow as openAdAreaOnScreen, except that a status of 1 opens an area
	 * view inside the given parent and rect instead of a screen activity.
	 */
	private void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel, final String addSpotLabel, final AdVerticalAlign vAlign, final int sdPercent, final ValdelixListenerContainer listener) {
		if (!Utils.initCheck(null,listener)) return;
		
		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (listener!=null) listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			return;
		}
		
		if (!isInitialized()) {
			if (listener!=null) listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}
		
		ValdelixNetworkHandler adHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				if (response instanceof Integer && (Integer)response==1) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							(new ValdelixAdViewArea(activity, _sdkType, listener))
								.open(parent, rect, adModel, addSpotLabel, vAlign);
						}
					});
				} else {
					if (listener!=null) listener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
				}
			}
			@Override
			public void onFailure(Throwable e) {
				if (listener!=null) listener.OnFailedOpen(e);
			}
		};
		
		try {
			getAdStatus(adModel, adHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/*
	 * R1 registered application install.
	 */
	protected void postApplicationInstall(final ValdelixNetworkHandler handler) {
		
		// Registers the install once: a stored campaign flag means it has already succeeded, so
		// the method reports success without a request; otherwise it posts app id, UDID and UA
		// parameters and stores the returned campaign flag on success.
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			return;
		}
		
		String campaignFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
		if(campaignFlg != null){
			campaignFlg = EncryptionUtils.decryptAES128("RewardCampaignFlg", campaignFlg);
		}
		// A stored value that decrypts to null is treated the same as no stored value, so the
		// install is posted again.
		if ( campaignFlg==null ) {
			ValdelixHttpClient client = getHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("appli_id", ValdelixSettings.getAppliId());
			params.put("udid", ValdelixSettings.getUdid());
			params.putAll(ValdelixSettings.getUaParamsPOST());
			
			client.post(URL.REWARD_R1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler(){
				@Override
				protected void onSuccess(JSONObject response) {
					try {
						LogUtils.debug("### post application install successful. response="+response.toString(4));
						
						// Branches are tested in order, and getString throws when a key is absent,
						// so a response lacking error_code goes to the catch and onFailure without
						// ever reaching the kind checks.
						if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
							String campaignFlg = response.getString("campaign_flg");
							// Storing the campaign flag is the marker that skips this request on
							// later calls.
							_work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg(), EncryptionUtils.encryptAES128("RewardCampaignFlg", campaignFlg));
							
							if (handler!=null) handler.onSuccess(null);
							
						} else if ("202400001".equals(response.getString("error_code"))) {
							if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
							
						} else if ("999999999".equals(response.getString("error_code"))) {
							if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
							
						} else if ("authorization".equals(response.getString("kind"))) {
							if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
							
						} else if ("parameter_error".equals(response.getString("kind"))) {
							if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
							
						} else {
							if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					} catch (JSONException e) {
						LogUtils.printStackTrace(e);
						if (handler!=null) handler.onFailure(e);
					}
				}
				
				@Override
				protected void onFailure(Throwable e, JSONObject errorResponse) {
					if (handler!=null) handler.onFailure(e);
				}
			});
		} else {
			LogUtils.debug("### post application already finished.");
			
			if (handler!=null) handler.onSuccess(null);
		}
	}
	
	
	/*
	 * R11 registered Reward application installed all finish flag check.
	 */
	public void getAllInstallFlg(final ValdelixNetworkHandler handler) {
		
		// Waits for login, fetches the all-installed check, and hands the caller only the
		// all_install_flg string from the JSON response.
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			return;
		}
		
		final ValdelixNetworkHandler appListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				
				// getAllInstallFlgMain passes the whole JSONObject on success, so this type check
				// holds for that path.
				if (response instanceof JSONObject) {
					try {
						String result = ((JSONObject)response).getString("all_install_flg");
						if (handler!=null) handler.onSuccess(result);
					} catch (JSONException e) {
						LogUtils.printStackTrace(e);
						if (handler!=null) handler.onFailure(e);
					}
				}
			}
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {

				// The login response value is not inspected; any login success moves on to the
				// check request.
				getAllInstallFlgMain(appListHandler);
			}
			@Override
			public void onFailure(Throwable e) {
				
				LogUtils.printStackTrace(e);
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Uses optBoolean and optString, so missing keys fall through to the unexpected-error branch
	 * instead of throwing; the JSONException catch covers toString(4).
	 */
	private void getAllInstallFlgMain(final ValdelixNetworkHandler handler) {
		
		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			return;
		}
		
		final ValdelixHttpJsonResponseHandler listHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				
				try {
					LogUtils.debug( response.toString(4) );
					
					if (handler!=null) {
						if ((response.optBoolean("status")) && "100000000".equals(response.optString("error_code", ""))) {
							handler.onSuccess(response);
							
						} else if ("parameter_error".equals(response.optString("kind", ""))) {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
							
						} else {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler!=null) handler.onFailure(e);
				}
			}
			
			@Override
			protected void onFailure(Throwable e, JSONObject errorResponse) {
				
				LogUtils.printStackTrace(e);
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		ValdelixHttpClient client = getHttpClient();
		HashMap<String, String> params = new HashMap<String, String>();
		// The only request parameter is format=json; no UA parameters are added here, unlike the
		// R9 and R14 requests.
		params.put("format", "json");
		
		client.get(URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), params, listHandler);
	}
	
	
	
	
	/*
	 * R8 Appli installs report add
	 */
	protected void postAppliInstallReport( final List<String> appliIdList, final ValdelixNetworkHandler handler )
	{
		// Sends at most ten app ids per request and, only after a batch succeeds, calls itself
		// with the rest; for 23 ids that is three requests of 10, 10 and 3, and onSuccess(true)
		// fires once after the last. An empty list still sends one request with no ids.
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		final List<String> retryList = new ArrayList<String>();
		
		//1回のリクエストは10件までとし、残りのアプリIDは再度送信する
		for(int i = 0; i < appliIdList.size(); i++){
			if(i < 10)
			{
				// Keys restart at appli_id_list[0] in each batch because the index is local to
				// this call's list.
				params.put("appli_id_list["+i+"]", appliIdList.get(i));
			}
			else
			{
				retryList.add(appliIdList.get(i));
			}
		}
		
		LogUtils.debug(params.toString());
		
		getHttpClient().post(URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			
			@Override
			protected void onSuccess(JSONObject response) {
				
				try {
					if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
						
						//破棄したアプリIDがある場合は続けてリクエスト
						if(retryList.size() > 0)
						{
							// Recursion stops the chain on the first failed batch, so earlier
							// batches stay reported while later ones are never sent.
							postAppliInstallReport( retryList, handler );
						}
						else if (handler!=null) {
							handler.onSuccess( true );
						}
						
					} else if (handler!=null) {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler!=null) handler.onFailure(e);
				}
			}
			
			@Override
			protected void onFailure(Throwable e, JSONObject errorResponse) {
				LogUtils.printStackTrace(e);
				if (handler!=null) handler.onFailure(e);
			}
		});
		
	}

	
	
	/**
	 * インストールリスト取得（キャッシュ）
	 */
	public void getAppliList_R9(final ValdelixNetworkHandler handler) {
		// Serves the reward app list from the in-memory cache when present and otherwise fetches
		// it after login; unlike getRewordDisplayStatus, any login success proceeds regardless of
		// the response value.
		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			// Derived from the SDK type name plus "_R9", so each SDK type keeps its own cached
			// list.
			final String cacheTag = _sdkType.getTypeName() + "_R9";
			
			@Override
			public void onSuccess(Object response) {

				JSONArray appliList = (JSONArray) ValdelixCache.getCache(cacheTag);
				if ( appliList != null ) {
					LogUtils.debug("=== get Appli list ("+cacheTag+") : cached");
					if ( handler != null ) {
						handler.onSuccess(appliList); 
					}
				} else {
					String url = URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();
					LogUtils.debug(">>> get Appli list ("+cacheTag+")");
					
					ValdelixHttpClient client = getHttpClient();
					HashMap<String, String> params = new HashMap<String, String>();
					
					params.putAll(ValdelixSettings.getUaParamsGET());
					client.get(url, params, new ValdelixHttpJsonResponseHandler() {
						
						@Override
						protected void onSuccess(JSONObject data) {
							try {
								
								JSONArray json = data.getJSONArray("list");
								LogUtils.debug("<<< get Appli list ("+cacheTag+")");
								
								// Only a response whose list key parses as a JSONArray is cached,
								// so failures leave the cache empty and the next call fetches
								// again.
								ValdelixCache.setCache(cacheTag, json);
								
								if ( handler != null ) {
									handler.onSuccess(json);
								}
								
							} catch (JSONException e) {
								LogUtils.printStackTrace(e);
								LogUtils.debug("<<< get Appli list ("+cacheTag+") : failed");
								if ( handler != null ) {
									handler.onFailure(e);
								}
							}
						}
						
						@Override
						protected void onFailure(Throwable e, JSONObject errorResponse) {
							LogUtils.printStackTrace(e);
							LogUtils.debug("<<< get Appli list ("+cacheTag+") : failed");
							if ( handler != null ) {
								handler.onFailure(e);
							}
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				LogUtils.debug("<<< get Appli list ("+cacheTag+") : failed");
				
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Does nothing when reward is disabled; failures of the list fetch are dropped silently,
	 * leaving the installed-id cache unchanged.
	 */
	public void makeInstalledPackagesCache() {
		
		if (!isRewardAvailable()) return;
		
		getAppliList_R9(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				
				// The cast holds because getAppliList_R9 passes a JSONArray on every success path,
				// cached or fetched.
				makeInstalledAppliList((JSONArray)response);
			}
			@Override
			public void onFailure(Throwable e) {
			}
		});
	}
	
	
	private void makeInstalledAppliList(JSONArray appliData) {
		if (appliData == null) {
			// A null list still writes the cache key, for 259200, the number of seconds in three
			// days, so readers see an entry rather than a missing one.
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, new HashMap<String, String>(), 60L*60*24*3);
			return;
		}
		
		ArrayList<String> appliIdList = new ArrayList<String>();
		
		// Each entry is handled on its own; an entry missing appli_info, appli_id or
		// default_package is logged and skipped without stopping the loop.
		for (int i = 0; i < appliData.length(); ++i) {
			try {
				JSONObject appli = appliData.getJSONObject(i).getJSONObject("appli_info");
				String appli_id = appli.getString("appli_id");
				String packageName = appli.getString("default_package");
				// An app counts only when its default_package is installed on this device, so the
				// cached list holds ids of installed reward apps only.
				if (Utils.isInstalledAppli(packageName)) appliIdList.add(appli_id);
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
		}
		
		// The cache is written before the report is sent, so the list is available even if the
		// report fails.
		ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, appliIdList, 60L*60*24*3);
		
		// No report request is made when nothing is installed; report results are only logged on
		// failure.
		if (appliIdList.size()>0) {
			postAppliInstallReport(appliIdList, new ValdelixNetworkHandler(){
				@Override
				public void onSuccess(Object response) {
				}
				@Override
				public void onFailure(Throwable e) {
					LogUtils.printStackTrace(e);
				}
			});
		}
	}
	
	
	public static List<String> getInstalledAppliIdList() {
		
		// An unchecked cast of the cached value; a missing or expired entry yields a new empty
		// list, so callers never receive null.
		List<String> appliIdList = (List<String>)ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
		if (appliIdList==null) appliIdList = new ArrayList<String>();
		
		return appliIdList;
	}
	
	
	/**
	 * 報酬貼付表示状態取得
	 */
	public void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
		
		// Checks run in order: global init, the advertising ID limit-tracking setting, then the
		// reward use flag, each failing fast with its own error code before any login wait.
		if (!Utils.initCheck()) {
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}
		
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			return;
		}
		
		if(!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			return;
		}
		
		//報酬貼付表示状態応答
		final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				
				// Fields absent from the response keep the defaults of a new RewordDisplayStatus,
				// so a response with none of the keys still yields success.
				RewordDisplayStatus status = new RewordDisplayStatus();
				
				try {
					if (response != null) {
						if (response.has("all_install_flg")) {
							status.setAllInstallFlg(response.getInt("all_install_flg"));
						}
						if (response.has("info")) {
							JSONObject info = response.getJSONObject("info");
							if ((info != null) && info.has("status")) {
								// getInt throws when the value is not a number, which sends the
								// whole call to onFailure through the catch.
								status.setBannerStatus(info.getInt("status"));
							}
							if ((info != null) && info.has("expire")) {
								status.setExpireTime(info.getInt("expire"));
							}
						}
						LogUtils.debug(response.toString());
						if (handler!=null) handler.onSuccess(status);
						
					} else {
						if (handler!=null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler!=null) handler.onFailure(e);
				}
			}
			
			@Override
			protected void onFailure(Throwable e, JSONObject errorResponse) {
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				
				// Only a Boolean true from login leads to the display-info request; any other
				// success value is reported as a login failure.
				if ((response instanceof Boolean) && ((Boolean)response)) {
					ValdelixHttpClient client = getHttpClient();
					HashMap<String, String> params = new HashMap<String, String>();
					params.putAll(ValdelixSettings.getUaParamsGET());
					client.get(URL.REWARD_R14_APP_GET_DISPLAYINFO.getUrl(), params, checkListHandler);
				} else {
					if (handler!=null) handler.onFailure(new ValdelixException("Login failed"));
				}
			}
			@Override
			public void onFailure(Throwable e) {
				
				if (handler!=null) handler.onFailure(e);
			}
		};
		
		
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Reads and decrypts the same stored value that postApplicationInstall uses to skip repeat
	 * registration; null means the install has not been registered.
	 */
	public String getCampaignFlg() {
		String campaignFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
		if ( campaignFlg != null ) {
			campaignFlg = EncryptionUtils.decryptAES128("RewardCampaignFlg", campaignFlg);
		}
		return campaignFlg;
	}
	
}

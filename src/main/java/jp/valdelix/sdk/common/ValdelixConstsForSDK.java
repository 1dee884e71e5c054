/*
 * Holds constants and small enums shared by the SDK and network classes, extending ValdelixConsts:
 * shared-preference key names, a SHA-256 key for the initialization flag, SDK version strings,
 * flag enums that map to ints, SDK kinds that map to names and packages, and default timeouts.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * なんて呼べばいいのかわからないので、Sdk,Networkクラス共通にしたいものはこのクラスに定義してください。
 *
 */
public class ValdelixConstsForSDK extends ValdelixConsts{

	/**
	 * These key strings name stored values; changing one leaves values saved under the old key
	 * unreached.
	 */
	public static final String PrefKeyUserId = "userid0519"; // sharedPreferences用のユーザーIDキー
	public static final String PrefKeyCookie = "cookie0519"; // sharedPreferences用のCookieキー
	public static final String PrefKeyCookieV2 = "cookie06282023"; // sharedPreferences用のCookieキー
	public static final String ENC_KEY_OPENED = "opened0519";

	public static final String initializeFlgEncKey = "InitializedFlg";

    public static String getSharedPrefKeyInitFlg(){
    	// Hashed on each call, but the same input gives the same key, so the stored flag is found
    	// again across runs.
    	return EncryptionUtils.sha256(initializeFlgEncKey);
    }

	public static final String SHAKEY="0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132";

	    //リワードネットワークsdkバージョン
    public static final String SDK_VERSION = "3.5.8";
    //リワードネットワークsdkリビジョン
    public static final String SDK_REVISION = "2";
    
	/**
	 * getValue gives 0 for not initialized and 1 for initialized.
	 */
	public enum InitializeFlg {
		REWARD_NETWORK_INITIALIZE_NO(0),
		REWARD_NETWORK_INITIALIZE_YES(1);
		
		private final int val;
		private InitializeFlg(int v){
			val = v;
		}
		public int getValue() {
			return val;
		}
	}

	// キャンペーンリワードの種別フラグ
	public enum CampaignFlg {
		/**
		 * -1 marks a download that is not a reward, 0 a normal reward, and 1 a campaign reward.
		 */
		REWARD_NETWORK_IS_NOT_REWARD_DOWNLOAD(-1),
		REWARD_NETWORK_IS_NORMAL_REWARD(0),
		REWARD_NETWORK_IS_CAMPAIGN_REWARD(1);
		
		private final int val;
		private CampaignFlg(int v){
			val = v;
		}
		public int getValue() {
			return val;
		}
	}
	
	// SDKの種類
	public enum SdkType {
		/**
		 * The unknown kind has an empty type name and the base SDK package.
		 */
		SDK_UNKNOWN("","jp.valdelix.sdk"),
		SDK_REWARD("RewordNetwork","jp.valdelix.sdk.reward"),
		SDK_RECOMMEND("RecommendNetwork","jp.valdelix.sdk.recommend"),
		SDK_ANALYSIS("AnalysisNetwork","jp.valdelix.sdk.analysis"),
		SDK_VALDELIX("ValdelixNetwork","jp.valdelix.sdk.valdelix"),
		/**
		 * Same name and package as SDK_VALDELIX, so neither getter can tell these two apart.
		 */
		SDK_COOKIE("ValdelixNetwork","jp.valdelix.sdk.valdelix"),
		;

		private final String name;
		private final String packageName;
		private SdkType(String s,String p){
			name = s;
			packageName = p;
		}

		public String getTypeName() {
			return name;
		}
		public String getPackageName() {
			return packageName;
		}
	}

	/**
	 * Resolves to "ValdelixNetwork", which SDK_COOKIE also returns.
	 */
	public static final String SDK_NAME = SdkType.SDK_VALDELIX.getTypeName();

	// [SDK関連] (2)
	public static final int defaultConnectionTimeout = 6 * 1000;
	public static final int defaultSocketTimeout = 6 * 1000;
	
}

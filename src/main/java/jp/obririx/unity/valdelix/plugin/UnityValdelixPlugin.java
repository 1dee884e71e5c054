/*
 * Bridges Unity calls to the Valdelix ad and agreement-dialog SDK on Android, and sends each
 * asynchronous result back to a named Unity GameObject method as a string. Calls that open, close
 * or toggle ad views are posted to the activity's UI thread. Those that report back give the SDK a
 * UnityValdelixPluginListener built from the target object, the method and the current log level.
 * Status queries run on the calling thread and pass an inline ValdelixNetworkHandler, whose
 * success and failure branches each send one string through unitySendMessage. Option strings from
 * Unity are turned into SDK enums by the To* helpers, which fall back to a default and log an
 * error on unknown text. One shared instance holds the activity and the log level these calls
 * read.
 */
package jp.obririx.unity.valdelix.plugin;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.agreementdialog.ValdelixAgreementDialog;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

/**
 * Apart from getInstance, every public method returns void and takes only strings and ints, so any
 * data for the caller comes back as a UnityPlayer message, not as a return value.
 */
public class UnityValdelixPlugin {
	///////////////////////////////////////////////////////////////////////////
	// シングルトン

	// インスタンス
	private static UnityValdelixPlugin instance = null;

	/**
	 * Set by the constructor and never changed afterwards. Logging uses its toString() as the tag
	 * and the UI-thread methods post to it, so it must not be null.
	 */
	private Activity mainActivity = null;

	// インスタンスを取得
	public static UnityValdelixPlugin getInstance(Activity activity) {
		// Only the first call creates the instance. Later calls return that instance and ignore
		// their activity argument, so an activity passed later is never stored.
		if (instance == null) instance = new UnityValdelixPlugin(activity);

		return instance;
	}

	///////////////////////////////////////////////////////////////////////////
	// レベル指定用
	final private int AL_LOG_LEVEL_ERROR = 1;
	/**
	 * logD prints only when verbose is at least 2 and logE only when it is at least 1, so a
	 * verbose of 0 or below silences both.
	 */
	final private int AL_LOG_LEVEL_DEBUG = 2;

	// レベル指定
	private int verbose = AL_LOG_LEVEL_ERROR;
	private ViewGroup parentView = null;

	/**
	 * Agreement-dialog listener that carries the Unity target in name and func. Its own callback
	 * does nothing, and agreementDialogSetReceiver overrides it to forward the action.
	 * agreementDialogGetReceiver reads the two fields back after casting the SDK's stored listener
	 * to this class.
	 */
	private static class ReceiverClass implements ValdelixAgreementDialog.Listener
	{
		public String name;
		public String func;

		@Override
		public void callback(int action) {
		}
	}

	/**
	 * The named Unity method receives either "success" or, on failure, an error code as decimal
	 * text. The environment string is converted first, and unknown text falls back to SANDBOX.
	 */
	public void initialize(final String appId, String opt_Environment, final String gameObjectName, final String functionName) {
		ValdelixConsts.Environment environment = ToEnvironment(opt_Environment);

		ValdelixNetwork.initialize(this.mainActivity, appId, environment, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// 初期化完了
				unitySendMessage(gameObjectName, functionName, "success");
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Valdelix Initialize failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				// Failures other than ValdelixException report the generic unexpected-error code.
				// Unity receives either "success" or that code as decimal text, so the receiver
				// must tell them apart by content.
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	public void resume() {
		logD("resume");

		ValdelixNetwork.resume();
	}

	public void setUserId(String userId) {
		logD("setUserId: " + userId);

		ValdelixNetwork.setUserId(userId);
	}

	///////////////////////////////////////////////////////////////////////////
	// おすすめランキング

	// おすすめランキング画面の表示
	public void openRecommendList(final String opt_AdModel, final String opt_Location, final String gameObjectName, final String functionName) {
		// The listener is built inside the runnable, so it captures verbose as it is when the UI
		// thread runs the block, not when this method was called.
		this.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	// 定型処理
        		final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

            	// オプションの設定
            	final ValdelixConsts.AdModel adModel = ToAdModel(opt_AdModel);

            	// 表示
            	RecommendNetwork.openAdScreen(UnityValdelixPlugin.this.mainActivity, null, adModel, opt_Location, listener);
            }
		});
	}

	// おすすめランキング画面表示可否の取得
	public void isEnableRecommendBanner(String opt_AdModel, final String gameObjectName, final String functionName) {
		// 引数の設定
		ValdelixConsts.AdModel adModel = ToAdModel(opt_AdModel);

		// おすすめランキング画面表示可否を取得
		RecommendNetwork.getAdStatus(adModel, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// Unity gets "on" for 1, "off" for 0, and "failed" for any other integer or a
				// non-Integer result. A failure callback instead sends a numeric code, so "failed"
				// and a code are separate outcomes.
				String status = "failed"; // デフォルト値

				if (obj instanceof Integer) {
					int status_value = ((Integer) obj).intValue();
					if (status_value == 0) {
						status = "off";
					} else if (status_value == 1) {
						status = "on";
					} else {
						// デフォルト値発生（そんな時はない）
						logE("isEnableBannerAction result=default");
					}
				}

				unitySendMessage(gameObjectName, functionName, status);
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Is Enable Recommend Banner failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	// おすすめランキング画面未読件数取得
	public void getRecommendUnreadCount(String opt_AdModel, String opt_Location, final String gameObjectName, final String functionName) {
		// 引数の設定
		ValdelixConsts.AdModel adModel = ToAdModel(opt_AdModel);

		// おすすめランキング画面未読件数取得
		RecommendNetwork.getUnreadCount(adModel, opt_Location, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// 取得完了
				logD("onSuccess");

				// A count of 3 is sent as "success=3". A non-Integer result is reported as
				// "success=0", which is the same text as a real count of zero.
				if (obj instanceof Integer) {
					int unreadCount = ((Integer)obj).intValue();

					// コールバック引数の設定
					unitySendMessage(gameObjectName, functionName, "success=" + Integer.toString(unreadCount));
				} else {
					logE("Unread Count is not Integer!");

					// コールバック引数の設定
					unitySendMessage(gameObjectName, functionName, "success=0");
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Unread Count get failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// おすすめバナー

	// おすすめバナーを表示
	public void openRecommendAdArea(final String opt_AdModel, final String opt_Location,
									final int ml, final int mt, final int mr, final int mb,
									final String opt_VerticalAlign, final String gameObjectName, final String functionName) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// オプションの設定
				final Rect range = new Rect(ml, mt, mr, mb);
				final ValdelixConsts.AdModel adModel = ToAdModel(opt_AdModel);
				final ValdelixConsts.AdVerticalAlign verticalAlign = ToAdVerticalAlign(opt_VerticalAlign);

				// 表示
				RecommendNetwork.openAdArea(UnityValdelixPlugin.this.mainActivity, parentView, null, range, adModel, opt_Location, verticalAlign, listener);
			}
		});
	}

	// おすすめバナーを非表示
	public void closeRecommendAdArea() {
		// Close and visibility calls pass the same parentView that openRecommendAdArea passes, and
		// they send nothing back to Unity.
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 非表示
				RecommendNetwork.closeAdArea(UnityValdelixPlugin.this.mainActivity, parentView);
			}
		});
	}

	// おすすめバナーの表示非表示
	public void setRecommendAdAreaVisible(final int status) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Any positive status shows the area and zero or a negative value hides it; for
				// example 1 shows it, while 0 and -1 hide it.
				boolean isVisible = (0 < status);

				// 切り替え
				RecommendNetwork.setAdAreaVisible(UnityValdelixPlugin.this.mainActivity, parentView, isVisible);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// おすすめインタースティシャル

	// おすすめインタースティシャル画面を表示
	public void openRecommendInterstitial(final String opt_Location, final String gameObjectName, final String functionName) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// 表示
				RecommendNetwork.openInterstitial(UnityValdelixPlugin.this.mainActivity, opt_Location, listener);
			}
		});
	}

	// おすすめインタースティシャル画面を表示
	public void openRecommendPosInterstitial(final String opt_Location,
										  	 final int x, final int y, final int size, final String opt_VerticalAlign,
										  	 final String gameObjectName, final String functionName) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// オプションの設定
				final Point point = new Point(x, y);
				final ValdelixConsts.AdVerticalAlign verticalAlign = ToAdVerticalAlign(opt_VerticalAlign);

				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// 表示
				RecommendNetwork.openInterstitial(UnityValdelixPlugin.this.mainActivity, opt_Location, point, size, verticalAlign, listener);
			}
		});
	}

	// おすすめインタースティシャル画面を表示
	public void openRecommendInterstitialMovie(final String opt_Location, final String gameObjectName, final String functionName) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// 表示
				RecommendNetwork.openInterstitialMovie(UnityValdelixPlugin.this.mainActivity, opt_Location, listener);
			}
		});
	}

	// おすすめインタースティシャル画面を非表示
	public void closeRecommendInterstitial() {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Closing takes no Unity target, so no listener is built.
				RecommendNetwork.closeInterstitial(UnityValdelixPlugin.this.mainActivity);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// 外部送客広告

	// 外部送客広告表示可否判定
	public void getExternalAdStatus(final String gameObjectName, final String functionName) {

		RecommendNetwork.getExternalAdStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// The texts here are "true" for 1 and "false" for 0, unlike the "on"/"off" of the
				// banner checks. Any other integer, or a non-Integer result, becomes "failed".
				String status = "failed"; // デフォルト値

				if (obj instanceof Integer) {
					int status_value = ((Integer) obj).intValue();
					if (status_value == 0) {
						status = "false";
					} else if (status_value == 1) {
						status = "true";
					} else {
						// デフォルト値発生（そんな時はない）
						status = "failed";
						logE("getExternalAdStatus result=failed");
					}
				}

				unitySendMessage(gameObjectName, functionName, status);
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Get getExternalAdStatus failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// リワード広告

	// リワード広告リスト画面の表示
	public void openRewardList(final String opt_Location, final String gameObjectName, final String functionName) {
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// 表示
				RewardNetwork.openAdScreen(UnityValdelixPlugin.this.mainActivity, null, opt_Location, listener);
			}
		});
	}

	// リワード広告リスト画面の表示有効かどうか
	public void isEnableRewardBanner(final String gameObjectName, final String functionName) {
		// リワード広告リスト画面表示可否を判定
		RewardNetwork.getAdStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// Same mapping as isEnableRecommendBanner: 1 gives "on", 0 gives "off", and
				// anything else gives "failed".
				String status = "failed"; // デフォルト値

				if (obj instanceof Integer) {
					int status_value = ((Integer) obj).intValue();
					if (status_value == 0) {
						status = "off";
					} else if (status_value == 1) {
						status = "on";
					} else {
						// デフォルト値発生（そんな時はない）
						status = "failed";
						logE("isEnableBannerAction result=default");
					}
				}

				unitySendMessage(gameObjectName, functionName, status);
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Is Enable Reward Banner failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	// リワード広告リスト画面表示可否の取得
	public void getRewardInstallableFlag(final String gameObjectName, final String functionName) {

		// リワード広告リスト画面の状態を判定
		RewardNetwork.getAllInstallFlg(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				String status = "failed"; // デフォルト値

				// This result is checked as a String, not an Integer: "0" maps to "yes" and "1" to
				// "no". Text that isn't a decimal number makes Integer.valueOf throw
				// NumberFormatException inside onSuccess, and then no message is sent.
				if (obj instanceof String) {
					int status_value = Integer.valueOf((String)obj);
					if (status_value == 0) {
						status = "yes";
					} else if (status_value == 1) {
						status = "no";
					} else {
						// デフォルト値発生（そんな時はない）
						status = "failed";
						logE("getRewardInstallableFlag result=failed");
					}
				}

				unitySendMessage(gameObjectName, functionName, status);
			}

			@Override
			public void onFailure(Throwable throwable) {
				logE("Get Reward Installbale Flag failed.");
				logE("### Exception = " + throwable.toString());

				// コールバック引数の設定
				int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (throwable instanceof ValdelixException) {
					errorCode = ((ValdelixException)throwable).getErrorCodeValue();
				}

				unitySendMessage(gameObjectName, functionName, Integer.toString(errorCode));
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////
	//自社広告

	// ログを出す
	public void showOwnAd(final String adLocation, final String appli_id_to, final String creativeId) {
		// Unlike touchOwnAd, this runs on the calling thread and sends nothing back to Unity.
		logD("showOwnAd");

		RecommendNetwork.showOwnAd (adLocation, appli_id_to, creativeId);
	}

	// ログを出す
	public void touchOwnAd(final String adLocation, final String appli_id_to, final String creativeId, final String gameObjectName, final String functionName) {
		// The tap is sent from the UI thread with a listener that reports to the named Unity
		// method.
		this.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				logD("touchOwnAd");

				// 定型処理
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, UnityValdelixPlugin.this.verbose);

				// 自社広告タップを送る
				RecommendNetwork.touchOwnAd (UnityValdelixPlugin.this.mainActivity, adLocation, appli_id_to, creativeId, listener);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////

	// ログレベル変更
	public void setVerbose(int value) {
		// The debug line is checked against the old level, so raising verbose from 1 to 2 logs
		// nothing here; the new value applies from the next call.
		logD("setVerbose: " + value);

		verbose = value;
	}

	///////////////////////////////////////////////////////////////////////////
	// 同意ダイアログ

	public void agreementDialogStart() {
		ValdelixAgreementDialog.start(this.mainActivity);
	}

	public void agreementDialogForceEnd() {
		ValdelixAgreementDialog.forceEnd();
	}

	public void agreementDialogGetByJson(final String gameObjectName, final String functionName) {
		// The SDK is given the activity before it is read, and the JSON it returns is sent
		// unchanged as the message text. The other two JSON accessors below follow the same order.
		ValdelixAgreementDialog.setActivity(this.mainActivity);
		unitySendMessage(gameObjectName, functionName, ValdelixAgreementDialog.getByJson());
	}

	public void agreementDialogGetWithTimeByJson(final String gameObjectName, final String functionName) {
		ValdelixAgreementDialog.setActivity(this.mainActivity);
		unitySendMessage(gameObjectName, functionName, ValdelixAgreementDialog.getWithTimeByJson());
	}

	public void agreementDialogPutByJson(final String json) {
		ValdelixAgreementDialog.setActivity(this.mainActivity);
		ValdelixAgreementDialog.putByJson(json);
	}

	/**
	 * Unlike the get and put JSON calls, this one does not hand the activity to the SDK first.
	 */
	public void agreementDialogSetResourceByJson(final String json) {
		ValdelixAgreementDialog.setResourceByJson(json);
	}

	public void agreementDialogSetReceiver(final String gameObjectName, final String functionName) {
		// The subclass formats the action as decimal text, so 2 becomes "2", and sends it to name
		// and func. Those fields are filled in just below, before the listener is registered, so
		// they are set by the time the dialog calls back.
		final ReceiverClass rc = new ReceiverClass() {
			@Override
			public void callback(int status) {
				String relsts = String.format("%d", status);
				unitySendMessage(name, func, relsts);
			}
		};
		rc.name = gameObjectName;
		rc.func = functionName;
		ValdelixAgreementDialog.setListener(rc);
	}

	public void agreementDialogGetReceiver(final String gameObjectName, final String functionName) {
		// The cast expects a listener registered through agreementDialogSetReceiver. With no
		// listener, Unity gets an empty string; otherwise it gets JSON such as {"object":"Obj",
		// "function":"Fn"}.
		final ReceiverClass listener = (ReceiverClass)ValdelixAgreementDialog.getListener();
		unitySendMessage(gameObjectName, functionName, ((listener!=null) ? String.format("{\"object\":\"%s\", \"function\":\"%s\"}", listener.name, listener.func) : ""));
	}

	public void agreementDialogGetStatus(final String gameObjectName, final String functionName)
	{
		// The status integer is sent as decimal text, the same format the receiver callback uses.
		int status = ValdelixAgreementDialog.getStatus();
		unitySendMessage(gameObjectName, functionName, String.format("%d", status));
	}

	public void agreementDialogSetSample(int sample) {
		ValdelixAgreementDialog.setSample(sample);
	}

	///////////////////////////////////////////////////////////////////////////
	// 変換処理

	// Environmentを変換
	private ValdelixConsts.Environment ToEnvironment(String value) {
		// デフォルト値を設定しておく
		ValdelixConsts.Environment environment = ValdelixConsts.Environment.SANDBOX;

		// 指定された値が何に一致するかを確認
		if (Integer.toString(ValdelixConsts.Environment.RELEASE.getValueCode()).equals(value)) {
			environment = ValdelixConsts.Environment.RELEASE;
		} else if (Integer.toString(ValdelixConsts.Environment.SANDBOX.getValueCode()).equals(value)) {
			environment = ValdelixConsts.Environment.SANDBOX;
		} else {
			logE("Environment '" + value + "' not found.");
			logE("Please check function parameter.");
		}

		// 変換できたものを返す
		return environment;
	}

	// AdModelを変換
	private ValdelixConsts.AdModel ToAdModel(String value) {
		// デフォルト値を設定しておく
		ValdelixConsts.AdModel adModel = ValdelixConsts.AdModel.AREA_RECTANGLE;

		// 指定された値が何に一致するかを確認
		if ("RECTANGLE".equals(value)) {
			adModel = ValdelixConsts.AdModel.AREA_RECTANGLE;
		} else if ("SQUARE".equals(value)) {
			adModel = ValdelixConsts.AdModel.AREA_SQUARE;
		} else if ("LIST".equals(value)) {
			adModel = ValdelixConsts.AdModel.LIST;
		} else if ("PERMANENT".equals(value)) {
			adModel = ValdelixConsts.AdModel.PERMANENT;
		} else if ("REWARDVIEW".equals(value)) {
			adModel = ValdelixConsts.AdModel.REWARDVIEW;
		} else if ("INTERSTITIAL".equals(value)) {
			adModel = ValdelixConsts.AdModel.INTERSTITIAL;
		} else {
			logE("AdModel '" + value + "' not found.");
			logE("Please check function parameter.");
		}

		// 変換できたものを返す
		return adModel;
	}

	// AdVerticalAlignを変換
	private ValdelixConsts.AdVerticalAlign ToAdVerticalAlign(String value) {
		// デフォルト値を設定しておく
		ValdelixConsts.AdVerticalAlign verticalAlign = ValdelixConsts.AdVerticalAlign.MIDDLE;

		// 指定された値が何に一致するかを確認
		if ("TOP".equals(value)) {
			verticalAlign = ValdelixConsts.AdVerticalAlign.TOP;
		} else if ("MIDDLE".equals(value)) {
			verticalAlign = ValdelixConsts.AdVerticalAlign.MIDDLE;
		} else if ("BOTTOM".equals(value)) {
			verticalAlign = ValdelixConsts.AdVerticalAlign.BOTTOM;
		} else {
			logE("AdVerticalAlign '" + value + "' not found.");
			logE("Please check function parameter.");
		}

		// 変換できたものを返す
		return verticalAlign;
	}

	///////////////////////////////////////////////////////////////////////////
	// ログ出力支援

	/**
	 * Unity側へ処理結果通知（unitySendMessage）
	 * このメソッドを呼ぶと gameObjectName で指定した GameObject の
	 * gameFunctionName で指定した method を呼び出す。
	 * @param gameObjectName 通知先のGameObject
	 * @param gameFunctionName 呼び出すメソッド
	 * @param result 処理結果
	 */
	private void unitySendMessage(String gameObjectName, String gameFunctionName, String result) {
		// Each outgoing result is logged first, but only at debug level.
		logD("UnityCampaignNetwork.unitySendMessage to " + gameObjectName + "::" + gameFunctionName + "('" + result + "')");

		// UnityPlayer.UnitySendMessage calls the named method on the named GameObject, with result
		// as its only string argument.
		UnityPlayer.UnitySendMessage(gameObjectName, gameFunctionName, result);
	}

	// デバッグ
	private void logD(String log) {
		if (verbose >= AL_LOG_LEVEL_DEBUG) {
			// The activity's toString() is the log tag, so every log call dereferences
			// mainActivity.
			Log.d(this.mainActivity.toString(), log);
		}
	}

	// エラー
	private void logE(String log) {
		if (verbose >= AL_LOG_LEVEL_ERROR) {
			Log.e(this.mainActivity.toString(), log);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// 初期化

	public UnityValdelixPlugin(Activity activity) {
		// Public, so code can also build an instance directly, separate from the shared one that
		// getInstance keeps.
		this.mainActivity = activity;
	}

}

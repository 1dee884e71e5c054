/*
 * Keeps a list of click records for advertised apps (click id, app id, package name, creation time
 * in milliseconds), stored as one AES-encrypted JSON string in shared preferences and cached in
 * the static _commonJsonData. registItem skips empty or already-installed packages, then loads,
 * inserts or replaces the record by app id, and saves. checkItems loads, drops expired records and
 * saves, then posts an install notice for the first record whose package was installed after the
 * record was created. When that post succeeds, the callback reloads, removes the record by click
 * id and saves. Every path that reads or changes the list calls load first, and load reuses the
 * cache for five minutes after the last load or save.
 */
package jp.valdelix.sdk.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリリンクのクリックID管理クラス
 */
public class ValdelixClickId {
	/**
	 * Used both as the input hashed by keyname and as the first argument to encryptAES128 and
	 * decryptAES128, so changing it leaves earlier saved data unfound and unreadable.
	 */
	private final static String _commonJsonFilename = "valdelix_click_ids.json";
	/**
	 * 30 days in milliseconds. This is also the fallback
	 * when setClickIdLimitTime receives zero or a negative value.
	 */
	private final static long _defaultClickIdLimitTime = 30L * 24L * 60L * 60L * 1000L;
	/**
	 * Parsed document of the form {"data":[{click_id, appli_id, package_name, created_at}, ...]};
	 * null when nothing is stored or decryption or parsing failed.
	 */
	private static JSONObject _commonJsonData;
	/**
	 * Static, so a value set by setClickIdLimitTime applies to every later checkExpired call in
	 * the process.
	 */
	private static long _clickIdLimitTime = _defaultClickIdLimitTime;
	/**
	 * Stamped by each successful load and each save; load compares it with _modifiedTimeInterval
	 * to decide whether to reread storage.
	 */
	private static long _modifiedTime;
	// 5分以内は共通ファイル内のデータを利用します
	private static long _modifiedTimeInterval = 1000L * 60L * 5L;


	private static final String _keyRoot = "data";
	private static final String _keyClickId = "click_id";
	private static final String _keyAppliId = "appli_id";
	private static final String _keyPackageName = "package_name";
	private static final String _keyCreatedAt = "created_at";


	/** クリックID生成
	 * @return クリックID
	 */
	public static String newClickId() {
		// A random UUID in its 36-character text form.
		return UUID.randomUUID().toString();
	}

	/** クリックID登録
	 * @param clickid クリックID
	 * @param appliid 広告となるアプリのId
	 * @param packagename 広告となるアプリのパッケージ名
	 */
	public static void registItem(String clickid, String appliid, String packagename) {
		LogUtils.debug("[ValdelixClickId] registItem");

		// A null or empty package name returns without storing anything.
		if(TextUtils.isEmpty(packagename)) {
			return;
		}

		// インストール済みでしたら、その後の処理は不要です
		if(searchInstalledPackage(packagename)) {
			return;
		}

		// Brings the cached list up to date before the insert-or-replace, so the save below writes
		// back the stored records plus this one.
		load();

		// jsonに登録
		if(registItemToJson(clickid, appliid, packagename)) {
			// 登録があった場合は保存
			save();
		}

		return;
	}

	/** クリックID一覧チェック
	 * 
	 */
	public static void checkItems() {
		// Expiry runs before the install check, so an expired record is removed and never posted.
		load();

		// 失効チェック
		if(checkExpired()) {
			save();
		}

		// インストールチェック
		checkInstalled();

		return;
	}

	/** クリックID有効期限設定
	 * @param limitTime 有効期限(ミリ秒)
	 */
	public static void setClickIdLimitTime(long limitTime) {
		// Example: 0 or -5 restores the 30-day default of 2592000000 ms.
		if(limitTime > 0L) {
			_clickIdLimitTime = limitTime;
		} else {
			_clickIdLimitTime = _defaultClickIdLimitTime;
		}
	}

	// プライベートメソッド
	/** プリファレンスから取り出すためのキー
	 * @return sha256ハッシュ化したキー
	 */
	private static String keyname() {
		// Recomputed on every call, and it is the same for the same file name, so load and save
		// use one preference entry.
		return EncryptionUtils.sha256(_commonJsonFilename);
	}

	/** データの展開
	 * データが要求していない場合は展開しません
	 */
	private static void load() {
		LogUtils.debug("[ValdelixClickId] load");

		// データが展開済みで、有効な期間内の場合は読み込む必要はありません
		if(_commonJsonData != null){
			// Example: _modifiedTime 1000 gives a cache window up to 301000 ms; a call at 200000
			// returns here without reading storage.
			if((_modifiedTime + _modifiedTimeInterval) > System.currentTimeMillis()) {
				LogUtils.debug("[ValdelixClickId] not need to update common data");
				return;
			}
		}

		// データ取得
		String ssData = Utils.getSharedPreferenceDataString(null, keyname());
		// No stored value clears the cache without stamping _modifiedTime, so the next load reads
		// storage again.
		if(ssData == null) {
			// ファイル無し
			_commonJsonData = null;
			return;
		}

		// データ復号
		String ssJsonData = EncryptionUtils.decryptAES128(_commonJsonFilename, ssData);
		if(ssJsonData == null) {
			// 復号失敗
			_commonJsonData = null;
			return;
		}

		try {
			// Only a successful parse stamps _modifiedTime and starts the five-minute cache
			// window.
			_commonJsonData = new JSONObject(ssJsonData);
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[ValdelixClickId] load finish = " + ssJsonData);
		} catch (Exception e) {
			// A parse error clears the cache, so later steps see no data and registItemToJson
			// starts from an empty document.
			_commonJsonData = null;
		}
		return;
	}

	/** データを保存
	 * 
	 */
	private static void save() {
		// Nothing is written when there is no document, so a failed load never overwrites the
		// stored entry.
		if(_commonJsonData == null) {
			return;
		}

		LogUtils.debug("[ValdelixClickId] save");

		// データをsharedPreferenceに保存
		String ssJsonData =  _commonJsonData.toString();
		String ssData = EncryptionUtils.encryptAES128(_commonJsonFilename, ssJsonData );
		// Replaces the whole stored entry; the stamp below lets load calls in the next five
		// minutes use this in-memory copy.
		Utils.setSharedPreferenceDataString(null, keyname(), ssData);
		_modifiedTime = System.currentTimeMillis();

		LogUtils.debug("[ValdelixClickId] save finish = " + ssJsonData );
		return;
	}

	/** データ登録
	 * @param clickid クリックid
	 * @param appliid 広告となるアプリのアプリのID
	 * @param packagename 広告となるアプリのパッケージ名
	 * @return 登録の成否
	 */
	private static boolean registItemToJson(String clickid, String appliid, String packagename) {
		LogUtils.debug("[ValdelixClickId] regist start");

		// Starts an empty document when load found none, so the first registration creates the
		// stored list.
		if(_commonJsonData == null) {
			_commonJsonData = new JSONObject();
		}

		// 現在の時間をミリ秒で取得
		long createdAt = System.currentTimeMillis();

		// Used only to format log output.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);

		// データを展開
		JSONArray jsonData = _commonJsonData.optJSONArray(_keyRoot);
		// A document without the data array gets a new one, which is put back into the root below.
		if(jsonData == null) {
			jsonData = new JSONArray();
		}

		// 既に同一のappliidが存在する場合は書き換え
		for(int i = 0; i <  jsonData.length(); i++) {
			JSONObject jsonItem = jsonData.optJSONObject(i);
			String targetAppliId = jsonItem.optString(_keyAppliId);


			// Matching is by appli_id; the first match gets the new click id, package name and
			// creation time, which also restarts its expiry window.
			if(targetAppliId.equals(appliid)) {
				try {
					jsonItem.put(_keyClickId, clickid);
					jsonItem.put(_keyPackageName, packagename);
					jsonItem.put(_keyCreatedAt, createdAt);
					jsonData.put(i, jsonItem);

					_commonJsonData.put(_keyRoot, jsonData);

					// ログ : が上書き保存された場合は、その旨を表示します
					LogUtils.debug(String.format("[ValdelixClickId] replace : %s = %s, %s = %s, %s = %s, %s = %s",
							_keyAppliId, appliid, _keyClickId, clickid, _keyPackageName, packagename, _keyCreatedAt, sdf.format(createdAt)));
					return true;
				} catch (JSONException e) {
					return false;
				}
			}
		}

		// 初回登録の場合
		// 適切な場所が存在しないので、既存のデータを参照せず、新規に登録します
		try{
			// No record has this appli_id, so a new one is appended at the end of the array.
			JSONObject jsonItem = new JSONObject();

			jsonItem.put(_keyClickId, clickid);
			jsonItem.put(_keyAppliId, appliid);
			jsonItem.put(_keyPackageName, packagename);
			jsonItem.put(_keyCreatedAt, createdAt);

			jsonData.put(jsonItem);
			_commonJsonData.put(_keyRoot, jsonData);

			// ログ : 新規保存したことを示します
			LogUtils.debug(String.format("[ValdelixClickId] new : %s = %s, %s = %s, %s = %s, %s = %s",
					_keyAppliId, appliid, _keyClickId, clickid, _keyPackageName, packagename, _keyCreatedAt, sdf.format(createdAt)));
			return true;
		}catch (JSONException e) {
			return false;
		}
	}

	/** クリックID失効チェック
	 * @return 削除の有無
	 */
	private static boolean checkExpired() {
		if(_commonJsonData == null) {
			return false;
		}

		LogUtils.debug("[ValdelixClickId] checkExpired start");

		// 現在の時間をミリ秒で取得
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
		boolean bCommit = false;

		// データを展開
		JSONArray jsonData = _commonJsonData.optJSONArray(_keyRoot);

		// 一覧取得
		for(int i = jsonData.length() - 1; i >= 0; i--) {
			JSONObject jsonItem = jsonData.optJSONObject(i);
			// optLong returns 0 when created_at is missing, so such a record counts as created at
			// the epoch and expires.
			long createdtime = jsonItem.optLong(_keyCreatedAt);

			// 有効期限チェック
			if(createdtime + _clickIdLimitTime > now) {
				// 現在時刻は登録時間＋有効期限よりも小さい(短い)場合は、有効期限を超えていないので無視
				continue;
			}

			// ログ出力用に各値を取得
			String appliid = jsonItem.optString(_keyAppliId);
			String clickid = jsonItem.optString(_keyClickId);
			String packagename = jsonItem.optString(_keyPackageName);

			Date creatTime = new Date(createdtime);

			LogUtils.debug(String.format("[ValdelixClickId] remove expired : %s = %s, %s = %s, %s = %s, %s = %s",
					_keyAppliId, appliid, _keyClickId, clickid, _keyPackageName, packagename, _keyCreatedAt, sdf.format(creatTime)));

			// 有効期限を過ぎていたら削除と、最後に保存の予約
			jsonData.remove(i);
			bCommit = true;
		}

		// 有効期限を過ぎていたclickidが存在した場合
		if(bCommit) {
			// JSONにデータ保存
			try {
				// Returning true makes checkItems save the shortened list.
				_commonJsonData.put(_keyRoot, jsonData);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}

		return false;
	}

	/** インストール済みかの確認
	 * @param targetPackageName 検索対象のパッケージ名
	 * @return ステータス
	 */
	private static boolean searchInstalledPackage (String targetPackageName) {
		return Utils.isInstalledAppli(targetPackageName);
	}

	/** クリックID未通知のインストール状況チェック
	 */
	private static void checkInstalled() {
		if(_commonJsonData == null) {
			return;
		}

		// With flags 0, getPackageInfo only finds the package or throws NameNotFoundException,
		// which is treated as not installed.
		PackageManager packageManager = ValdelixSettings.getContext().getPackageManager();
		PackageInfo packageInfo;
		// データを展開
		JSONArray jsonData = _commonJsonData.optJSONArray(_keyRoot);

		for(int i = 0; i < jsonData.length(); i++) {
			JSONObject jsonItem = jsonData.optJSONObject(i);

			// 必要な情報を抜き出し
			String packagename = jsonItem.optString(_keyPackageName);
			try {
				packageInfo = packageManager.getPackageInfo(packagename, 0);
			}catch (PackageManager.NameNotFoundException e) {
				// インストールされていなかった
				continue;
			}

			long firsttime = packageInfo.firstInstallTime;
			long createdtime = jsonItem.optLong(_keyCreatedAt);


			// 登録時刻がインストール日時より前なら、クリック後のインストールとみなす
			if(createdtime < firsttime) {
				String clickid;
				String appliid;

				// データ展開
				try {
					// getString throws when either key is missing, and that record is skipped.
					clickid = jsonItem.getString(_keyClickId);
					appliid = jsonItem.getString(_keyAppliId);
				}catch (JSONException e) {
					continue;
				}

				// ログ : クリックID、広告のアプリID、インストール日時を表示しておきます。
				Date firstInstall = new Date(firsttime);
				// Has no milliseconds, unlike the log formats; this text is what
				// postInstallAfterClick sends as the install time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.JAPAN);
				String ssFirstInstall = sdf.format(firstInstall);


				ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object obj) {
						// Reloads before removing, because the cache may have aged or been
						// replaced since the post was made.
						ValdelixClickId.load();

						// 更新あった場合のみ保存
						if(ValdelixClickId.removeItemByClickId(clickid)) {
							ValdelixClickId.save();
						}
					}

					@Override
					public void onFailure(Throwable t) {
						// 何もしません(リトライは次回以降)
					}
				};

				LogUtils.debug(String.format("[ValdelixClickId] click_id = %s, appli_id_to = %s, created_at = %s",
						clickid, appliid, ssFirstInstall));

				// その広告のアプリのIDをappliid_toにセット
				AnalysisNetwork.postInstallAfterClick(clickid, appliid, ssFirstInstall, handler);

				// Only one record is posted per checkItems call; other matching records wait for
				// later calls.
				return;
			}
		}
	}

	/** クリック通知成功後にデータを抹消
	 * @param targetClickId 通知済みのクリックID
	 * @return 削除の有無
	 */
	private static boolean removeItemByClickId(String targetClickId) {
		if(_commonJsonData == null) {
			return false;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
		// データを展開
		JSONArray jsonData = _commonJsonData.optJSONArray(_keyRoot);

		// Walks from the end and stops at the first match, so with duplicate click ids only the
		// last record is removed.
		for(int i = jsonData.length() - 1; i >= 0; i--) {
			JSONObject jsonItem = jsonData.optJSONObject(i);
			String clickid = jsonItem.optString(_keyClickId);

			// 一致していればデータ抹消（ひとつなので追加などはしません）
			if(clickid.equals(targetClickId)) {
				// ログ出力用に各値を取得
				String appliid = jsonItem.optString(_keyAppliId);
				String packagename = jsonItem.optString(_keyPackageName);
				long createdtime = jsonItem.optLong(_keyCreatedAt);

				Date creatTime = new Date(createdtime);

				LogUtils.debug(String.format("[ValdelixClickId] remove noticed : %s = %s, %s = %s, %s = %s, %s = %s",
						_keyAppliId, appliid, _keyClickId, clickid, _keyPackageName, packagename, _keyCreatedAt, sdf.format(creatTime)));

				// データ削除
				jsonData.remove(i);

				// JSONにデータ保存
				try {
					_commonJsonData.put(_keyRoot, jsonData);
					return true;
				} catch (JSONException e) {
					return false;
				}
			}
		}

		return false;
	}
}

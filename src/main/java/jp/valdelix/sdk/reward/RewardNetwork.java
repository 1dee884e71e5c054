/*
 * Static entry points for the reward SDK. Each public method first runs Utils.initCheck and
 * returns without doing anything if it fails. Otherwise it forwards to one RewardNetworkCore
 * shared by all callers. openAdScreen builds the REWARDVIEW listener container up front and passes
 * it to initCheck in place of a network handler.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 報酬SDKの入口（static）。どの呼び出しも Utils.initCheck が通ってから共有の RewardNetworkCore に渡します。
 * コアは初期化の後に作るので、その設定（SharedPreferences）はコンテキストのあるものになります。
 */
public class RewardNetwork implements Serializable {
    private static final long serialVersionUID = 1L;

    private static RewardNetworkCore coreInstance;

    /**
     * Creates the shared core lazily under the class lock, so concurrent first calls still get one
     * instance.
     */
    private static synchronized RewardNetworkCore core() {
        if (coreInstance == null) {
            coreInstance = new RewardNetworkCore();
        }
        return coreInstance;
    }

    // 報酬広告一覧画面を表示
    public static void openAdScreen(Activity activity, String adSetId, String listener_key, ValdelixWebViewListener2 webview_listener) {
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(adSetId, AdModel.REWARDVIEW, listener_key, webview_listener);
        if (!Utils.initCheck(null, listenerContainer)) {
            return;
        }
        core().openAdScreen(activity, listener_key, listenerContainer);
    }

    // 報酬広告一覧画面の表示状態（Integer 0/1）を取得
    public static void getAdStatus(ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        core().getAdStatus(AdModel.REWARDVIEW, networkHandler);
    }

    // 報酬アプリをすべてインストール済みか（all_install_flg の文字列）を取得
    public static void getAllInstallFlg(ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        core().getAllInstallFlg(networkHandler);
    }

    /**
     * 報酬の表示状態（R14）。値はどれも既定 0 です。
     */
    public static class RewordDisplayStatus {
        private int allInstallFlg = 0;
        private int bannerStatus = 0;
        private int expireTime = 0;

        /**
         * The constructor is package-private, so only code in this package creates the status; the
         * setters just overwrite the fields.
         */
        RewordDisplayStatus() {
        }

        public void setAllInstallFlg(int allInstallFlg) {
            this.allInstallFlg = allInstallFlg;
        }

        public void setBannerStatus(int bannerStatus) {
            this.bannerStatus = bannerStatus;
        }

        public void setExpireTime(int expireTime) {
            this.expireTime = expireTime;
        }
    }
}

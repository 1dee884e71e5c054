/*
 * Runs SDK initialization as a chain of asynchronous steps: core, analysis, recommend, reward. A
 * fresh instance stores the caller's arguments so each callback can reach them, and each step's
 * success callback enters the next step through initializeMainRoutine. Every failure path reports
 * to the caller's handler with a prefix naming the failed stage. It also clears the shared
 * initProcessing flag that ValdelixNetwork.initialize waits on. On full success the SDK is marked
 * initialized, the handler gets the UDID, and ValdelixNetwork.resume runs.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

class ValdelixNetworkInitialize {

    /**
     * True from STEP_START until the chain ends in success or in any failure.
     * ValdelixNetwork.initialize waits on it, so every exit path must reset it; otherwise later
     * requests wait until timeout.
     */
    public static Boolean initProcessing = false;

    /**
     * Per-run copies of the initialize arguments, set once before the chain starts and read from
     * the step callbacks.
     */
    private Context initializeContext;

    private String initializeAppliId;

    private ValdelixConsts.Environment initializeEnvironment;

    private ValdelixNetworkHandler initializeHandler;

    /**
     * Valdelix SDK 初期化処理<br>
     * Core、Analysis、Recommend、Rewardの順に初期化します。
     */
    public static void initialize(Context _context, String _appliId, ValdelixConsts.Environment _env, ValdelixNetworkHandler _handler) {

        // A new instance per request, so the fields of one run are not shared with another; only
        // initProcessing is static.
        ValdelixNetworkInitialize initialize = new ValdelixNetworkInitialize();

        initialize.initializeContext = _context;

        initialize.initializeAppliId = _appliId;

        initialize.initializeEnvironment = _env;

        initialize.initializeHandler = _handler;

        // Starts the chain; this call returns once STEP_START has issued the core initialize, and
        // later steps run from its callbacks.
        initialize.initializeMainRoutine(MainRoutineStep.STEP_START);
    }

    /**
     * Order of the chain; each value is entered only from the success callback of the step before
     * it.
     */
    private enum MainRoutineStep {
        STEP_START, STEP_ANALYSIS, STEP_RECOMMEND, STEP_REWARD
    };

    private void initializeMainRoutine(MainRoutineStep step) {

        // Each case only issues one initialize call and breaks; the next case is reached by a
        // fresh call from that step's callback, not by fall-through.
        switch (step) {
        case STEP_START:

            LogUtils.debug("########## initialize started. ##########");

            // Set before the core call so that a request arriving while the chain runs sees an
            // initialization in progress.
            initProcessing = true;

            // ValdelixCore initialize
            ValdelixCore.initialize(initializeContext, initializeAppliId, initializeEnvironment, new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object responseObj) {
                    // 利用できるかのチェック
                    String can_str = Utils.getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg());
                    // Only a stored flag other than "1" blocks use; a missing value (null) passes,
                    // so for example "0" fails here while no stored flag continues to
                    // STEP_ANALYSIS.
                    if (can_str != null && !can_str.equals("1")) {
                        // SDKが利用できない場合

                        if (initializeHandler != null) {
                            initializeHandler.onFailure(new ValdelixException("Valdelix Not available. "));
                        }

                        initProcessing = false;

                        LogUtils.debug("########## Valdelix Not available (ValdelixCore). ##########");

                        // Stops the chain; STEP_ANALYSIS is never entered.
                        return;
                    }

                    initializeMainRoutine(MainRoutineStep.STEP_ANALYSIS);
                }

                @Override
                public void onFailure(Throwable th) {
                    if (initializeHandler != null) {
                        // If the throwable has no message, string concatenation yields "Valdelix:
                        // null".
                        initializeHandler.onFailure(new ValdelixException("Valdelix: " + th.getMessage()));
                    }

                    initProcessing = false;

                    LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
                }
            });

            break;

        case STEP_ANALYSIS:

            // Analysis initialize
            new AnalysisNetworkCore().initialize(new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object responseObj) {
                    initializeMainRoutine(MainRoutineStep.STEP_RECOMMEND);
                }

                @Override
                public void onFailure(Throwable th) {
                    if (initializeHandler != null) {
                        // The prefix names the stage that failed, for example "Analysis: timeout"
                        // for a throwable whose message is "timeout".
                        initializeHandler.onFailure(new ValdelixException("Analysis: " + th.getMessage()));
                    }
                    initProcessing = false;

                    LogUtils.debug("########## initialize failed (Analysis). ##########");
                }
            });

            break;

        case STEP_RECOMMEND:

            // Recommend initialize
            new RecommendNetworkCore().initialize(new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object responseObj) {
                    initializeMainRoutine(MainRoutineStep.STEP_REWARD);
                }

                @Override
                public void onFailure(Throwable th) {
                    if (initializeHandler != null) {
                        initializeHandler.onFailure(new ValdelixException("Recommend: " + th.getMessage()));
                    }
                    initProcessing = false;

                    LogUtils.debug("########## initialize failed (Recommend). ##########");
                }
            });

            break;

        case STEP_REWARD:

            // Reward initialize
            new RewardNetworkCore().initialize(new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object responseObj) {

                    // setIsInitialized(true) has already run when the handler's onSuccess is
                    // called.
                    ValdelixSettings.setIsInitialized(true);

                    if (initializeHandler != null) {
                        initializeHandler.onSuccess(ValdelixSettings.getUdid()); // 成功
                    }

                    // Cleared before resume, so resume and any request waiting in
                    // ValdelixNetwork.initialize see no run in progress.
                    initProcessing = false;

                    LogUtils.debug("########## initialize finished. ##########");

                    // resume
                    ValdelixNetwork.resume();
                }

                @Override
                public void onFailure(Throwable th) {
                    if (initializeHandler != null) {
                        initializeHandler.onFailure(new ValdelixException("Reward: " + th.getMessage()));
                    }
                    // As on every other failure path, the flag is reset after the handler is
                    // notified, and resume is not called.
                    initProcessing = false;

                    LogUtils.debug("########## initialize failed (Reward). ##########");
                }
            });

            break;
        }

    }

}

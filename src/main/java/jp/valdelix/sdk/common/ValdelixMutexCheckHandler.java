package jp.valdelix.sdk.common;

/**
 * ValdelixMutex.WaitFor の待機条件と、待機が終わったときの処理。
 */
public interface ValdelixMutexCheckHandler {

    /** 待機を終えてよいときに true。 */
    boolean check();

    /** check() が true になったら true、時間切れなら false で呼ばれます。 */
    void onFinish(boolean isReady);
}

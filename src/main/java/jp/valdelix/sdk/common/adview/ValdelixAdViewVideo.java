/*
 * Plays one video full screen over an activity's content view and reports the outcome to a
 * listener. The constructor adds a match-parent VideoView to android.R.id.content, registers
 * completion and error listeners, then hands the view to ValdelixAdViewUtils.playVideo. Both
 * listeners remove the view before calling back, so it does not stay on screen after either
 * outcome.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * アクティビティの上に VideoView を重ねて動画を再生するだけのView（作った時点で表示します）。
 * videoQuery は movie= を含むクエリ（ValdelixAdViewOwn の動画クエリ）か、動画の URL そのものです。
 * 再生が終わるか失敗すると外れ、リスナーに閉じたことを伝えます。
 */
public class ValdelixAdViewVideo {

    public ValdelixAdViewVideo(final Activity activity, final ValdelixListenerContainer listener, SdkType sdkType, String videoQuery, boolean autoPlay) {
        final VideoView video = new VideoView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The normal end of playback counts as a close; a null listener just skips the callback.
        video.setOnCompletionListener(mp -> {
            content.removeView(video);
            if (listener != null) {
                listener.OnClosed();
            }
        });
        video.setOnErrorListener((mp, what, extra) -> {
            content.removeView(video);
            if (listener != null) {
                listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
            }
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor also calls the completion listener.
            return true;
        });
        ValdelixAdViewUtils.playVideo(video, videoQuery, autoPlay);
    }
}

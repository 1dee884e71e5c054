/*
 * Full-screen video player. It reads the query from the intent, overlays a close button and starts
 * playback through ValdelixAdViewUtils.playVideo. It always finishes with RESULT_OK and adds an
 * errorCode extra only when the player reports an error.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;

/**
 * 動画広告の画面。Intent の "videoQuery"（movie= を含むクエリか動画の URL）を再生し（"autoPlay" が false ならタップで）、終わるか閉じるボタン
 * （parts の最初の画像、なければ「Close」）か戻るで RESULT_OK（エクストラなし）、再生できなければ errorCode 付きで閉じます。
 */
public class ValdelixVideoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("videoQuery");
        // The "?" prefix lets Uri parse the raw query so getQueryParameter decodes each value; a
        // missing extra becomes "?null", which has no parameters.
        Uri params = Uri.parse("?" + query);
        VideoView video = new VideoView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        String parts = params.getQueryParameter("parts");
        Drawable image = parts == null || parts.isEmpty() ? null : Drawable.createFromPath(Uri.parse(parts.split(",")[0]).getPath());
        if (image != null) {
            close.setBackground(image);
        } else {
            close.setText("Close");
        }
        close.setOnClickListener(v -> onBackPressed());
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);
        video.setOnCompletionListener(mp -> onBackPressed());
        video.setOnErrorListener((mp, what, extra) -> {
            setResult(RESULT_OK, new Intent().putExtra("errorCode", ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()));
            finish();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        ValdelixAdViewUtils.playVideo(video, query, getIntent().getBooleanExtra("autoPlay", true));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the result set here is the one delivered.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

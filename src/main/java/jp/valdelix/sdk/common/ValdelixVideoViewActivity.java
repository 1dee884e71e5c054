package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * 動画広告の画面。Intent の "videoQuery"（movie= を含むクエリか動画の URL）を再生し、終わると
 * RESULT_OK（エクストラなし）、再生できなければ errorCode 付きで閉じます。
 */
public class ValdelixVideoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("videoQuery");
        String movie = Uri.parse("?" + query).getQueryParameter("movie");
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setOnCompletionListener(mp -> {
            setResult(RESULT_OK, new Intent());
            finish();
        });
        video.setOnErrorListener((mp, what, extra) -> {
            setResult(RESULT_OK, new Intent().putExtra("errorCode", ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()));
            finish();
            return true;
        });
        video.setVideoURI(Uri.parse(movie != null ? movie : query));
        if (getIntent().getBooleanExtra("autoPlay", true)) {
            video.start();
        }
    }
}

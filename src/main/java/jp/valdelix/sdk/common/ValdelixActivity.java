/*
 * onActivityResult forwards every result, whatever its request code, to
 * ValdelixCore.handleActivityResult after the platform's own handling has run.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;

/**
 * ゲーム（アプリ）のアクティビティ。SDKのアクティビティの結果を ValdelixCore.handleActivityResult に渡し、
 * リスナーに閉じたこととエラーを届けます。ゲームのアクティビティはこれか、これを継承したものにします。
 */
public class ValdelixActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ValdelixCore.handleActivityResult(requestCode, resultCode, data);
    }
}

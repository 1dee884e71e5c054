package jp.valdelix.sdk.common.network;

import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レスポンスがJSON形式で返ってくるHTTP通信におけるResponseHandler
 */
public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

	/**
	 * The string callbacks stay empty; subclasses get results only through the JSONObject
	 * overloads.
	 */
	@Override
	protected void onSuccess(String content) {
	}

	@Override
	protected void onFailure(Throwable error, String content) {
	}

	/**
	 * A response that is not valid JSON goes to the failure path instead of onSuccess.
	 */
	@Override
	protected void sendSuccessMessage(String response) {
		try {
			JSONObject jsonResponse = getJsonObject(response);
			sendMessage(obtainMessage(SUCCESS_MESSAGE, jsonResponse));
		} catch (Exception e) {
			sendFailureMessage(e, response);
		}
	}

	/**
	 * レスポンス成功時の処理
	 */
	protected abstract void onSuccess(JSONObject content);

	/**
	 * HTTP 通信失敗
	 */
	protected void sendFailureMessage(Throwable e, String content) {
		// If content does not parse, the original error is kept and the JSON part is null.
		try {
			JSONObject jsonContent = getJsonObject(content);
			sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, jsonContent }));
		} catch (Exception e1) {
			sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, null }));
		}
	}

	/**
	 * レスポンス失敗時の処理
	 * @param e
	 * @param content
	 */
	protected abstract void onFailure(Throwable e, JSONObject content);

	@Override
	protected void handleMessage(Message msg) {
		// Code 0 carries a JSONObject; code 1 carries {Throwable, JSONObject or null}. A bad
		// payload or an exception from onSuccess becomes onFailure with an ValdelixException.
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			try {
				onSuccess((JSONObject) msg.obj);
			} catch (Exception e) {
				onFailure(new ValdelixException("unknown message code (SUCCESS Exception)"), (JSONObject) null);
			}
			break;
		case FAILURE_MESSAGE:
			try {
				Object[] result = (Object[]) msg.obj;
				Throwable error = (Throwable) result[0];
				onFailure(error, (JSONObject) result[1]);
			} catch (Exception e) {
				onFailure(new ValdelixException("unknown message code (FAILURE Exception)"), (JSONObject) null);
			}
			break;
		default:
			onFailure(new ValdelixException("unknown message code (Other Reason)"), (JSONObject) null);
			break;
		}
	}

	/**
	 * JSONとして解析する。失敗時はログを出力して例外を再送出する
	 */
	private JSONObject getJsonObject(String response) throws JSONException {
        try {
			return new JSONObject(response);
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
			LogUtils.debug("### json parse error. response=" + response + "###");
			throw e;
		}
	}
}

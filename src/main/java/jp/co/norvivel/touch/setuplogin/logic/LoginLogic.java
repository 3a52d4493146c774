/*
 * Sends the stored auth key and an app identifier as a JSON POST to the login URL, blocks until
 * HttpThread answers, then checks the reply and stores the renewed auth key and session array.
 * postRequest and recvResponse are called in that order on one thread. postRequest creates the
 * latch and starts the request, the ResponseListener callbacks count the latch down from
 * HttpThread's thread, and onResponse leaves the reply in mPostResponse for recvResponse.
 * Subclasses supply the app identifier and the data box reads and writes. Each failure is reported
 * through one listener callback and yields false.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.text.TextUtils;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.setuplogin.util.ResourcesAdditions;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.UrlUtil;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.JsonPostRequest;
import jp.co.norvivel.touch.util.http.PostResponse;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;

import org.json.JSONObject;

/**
 * ログインロジック.
 * 認証券とアプリ識別子でログインし、更新された認証券とセッションをSBOXに保存する.
 * SBOXの読み書きはサブクラスのフックを通す.
 */
public abstract class LoginLogic extends CommBaseLogic {

    /** ログ用タグ */
    private static final String TAG = "LoginLogic";

    /** 処理状態コード 正常 */
    public static final String COMPLETE_NORMAL = "00";

    /** JSONキー 認証券 */
    public static final String JSON_KEY_AUTH_KEY = "authKey";
    /** JSONキー アプリ識別子 */
    public static final String JSON_KEY_APP_IDENTIFIER = "appIdentifier";
    /** JSONキー 処理状態コード */
    public static final String JSON_KEY_STT_CD = "sttCd";
    /** JSONキー エラーコード */
    public static final String JSON_KEY_ERR_CD = "errCd";
    /** JSONキー セッション */
    public static final String JSON_KEY_SESSION = "session";

    /**
     * Count of one, created in postRequest; the null checks let a callback that arrives with no
     * latch return without error.
     */
    protected CountDownLatch mCountDownLatch;
    /**
     * Set only by onResponse; when the request ended in onError or onCancelled it stays null,
     * which recvResponse reports as a network error.
     */
    protected PostResponse mPostResponse;

    /**
     * コンストラクタ
     * @param activity Activity
     * @param sbox     Sboxクラス
     * @param cl       CommListener
     */
    public LoginLogic(Activity activity, ISbox sbox, CommListener cl) {
        super(activity, sbox, cl);
    }

    @Override
    public void onResponse(Response response) {
        if (response instanceof PostResponse) {
            // HttpThread calls onResponse for any status code, so a 4xx or 5xx reply is stored
            // here too; it is written before countDown, and the latch makes the write visible to
            // the thread waking from await.
            mPostResponse = (PostResponse) response;
        }
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onError(Request request) {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onCancelled(Request request) {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * 認証券とアプリ識別子を JSON で送信し、応答を待つ.
     */
    @Override
    public boolean postRequest(HttpThread httpThread, ParameterDto dto) {
        // Any exception here, whether from building the JSON, a malformed URL or an interrupted
        // await, becomes a system error with the fail-login code.
        try {
            String authKey = getSboxStringValue(mSbox, SBOX_AUTH_KEY);
            String appIdentifier = getAppIdentifier(mSbox);
            // 認証券の値はログに出さない
            Logger.d(TAG, "authKey:", TextUtils.isEmpty(authKey) ? "" : "****");
            Logger.d(TAG, "appIdentifier:", appIdentifier);

            JSONObject json = new JSONObject();
            json.put(JSON_KEY_AUTH_KEY, authKey);
            json.put(JSON_KEY_APP_IDENTIFIER, appIdentifier);

            // カウントダウンラッチ
            mCountDownLatch = new CountDownLatch(1);
            // The latch already exists before httpThread.postRequest starts the request thread, so
            // even a very fast callback finds it.
            JsonPostRequest postRequest = new JsonPostRequest();
            postRequest.url = new URL(new UrlUtil().getUrlLogin(getContext()));
            postRequest.textRequest = json.toString();
            httpThread.postRequest(postRequest);
            mCountDownLatch.await();
        } catch (Exception e) {
            Logger.e(TAG, "postRequest", e);
            mListener.onSystemError(this, getString(R.string.error_code_fail_login));
            return false;
        }
        return true;
    }

    /**
     * 応答が無ければネットワークエラー、HTTP失敗か本文が空ならシステムエラー.
     * 処理状態コードが正常以外なら、エラーコードのメンテナンスメッセージがあればサーバエラー、無ければシステムエラー.
     * 正常なら更新された認証券とセッションを保存する.
     */
    @Override
    public boolean recvResponse(ParameterDto dto) {
        if (mPostResponse == null) {
            mListener.onNetworkError(this);
            return false;
        }
        // For a non-2xx status HttpThread does not read the body, so textResponse is null and this
        // branch catches that case too; only the status code is logged.
        if (!mPostResponse.isSuccess() || TextUtils.isEmpty(mPostResponse.textResponse)) {
            Logger.d(TAG, "responseCode:", mPostResponse.responseCode);
            mListener.onSystemError(this, getString(R.string.error_code_fail_login));
            return false;
        }

        try {
            JSONObject json = new JSONObject(mPostResponse.textResponse);
            // optString returns an empty string for a missing key, so a reply without sttCd counts
            // as not normal.
            if (!COMPLETE_NORMAL.equals(json.optString(JSON_KEY_STT_CD))) {
                String errCd = json.optString(JSON_KEY_ERR_CD);
                // Without errCd the fail-login code itself is used to look up a message.
                String errCode = !TextUtils.isEmpty(errCd) ? errCd : getString(R.string.error_code_fail_login);
                // エラーメッセージをリソースから取得
                String message = ResourcesAdditions.getResourcesExtras(getContext().getResources(),
                        R.xml.maintenance_error_msg).getString(errCode, null);
                // The maintenance XML maps error codes to texts. A match is shown as a server
                // error with code and text; otherwise a system error carries only the code.
                if (!TextUtils.isEmpty(message)) {
                    mListener.onServerError(this, errCode, message);
                } else {
                    mListener.onSystemError(this, errCode);
                }
                return false;
            }

            // 更新された認証券とセッションを保存
            setSboxStringValue(mSbox, SBOX_AUTH_KEY, json.getString(JSON_KEY_AUTH_KEY));
            // getString and getJSONArray throw when their key is missing, and the catch below
            // turns that into a system error; because the auth key is written first, a reply that
            // lacks a session still leaves the new auth key stored.
            setSboxArrayValues(mSbox, SBOX_SESSION_KEY, json.getJSONArray(JSON_KEY_SESSION).toString());
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "recvResponse", e);
            mListener.onSystemError(this, getString(R.string.error_code_fail_login));
            return false;
        }
    }

    /**
     * アプリ識別子を取得する.
     *
     * @param sbox Sboxクラス
     * @return アプリ識別子
     */
    protected abstract String getAppIdentifier(ISbox sbox);

    /**
     * SBOXから文字列を取得する.
     *
     * @param sbox Sboxクラス
     * @param key  キー
     * @return 値
     */
    protected abstract String getSboxStringValue(ISbox sbox, String key);

    /**
     * SBOXに文字列を保存する.
     *
     * @param sbox  Sboxクラス
     * @param key   キー
     * @param value 値
     */
    protected abstract void setSboxStringValue(ISbox sbox, String key, String value);

    /**
     * SBOXに配列(JSON)を保存する.
     *
     * @param sbox  Sboxクラス
     * @param key   キー
     * @param value 値
     */
    protected abstract void setSboxArrayValues(ISbox sbox, String key, String value);
}

/*
 * Fetches an authentication token through a JSON-RPC POST and stores it in the Sbox as an auth
 * cookie. postRequest sends the request with session, API version and caller headers on the
 * HttpThread, then blocks on a one-count latch until onResponse, onError or onCancelled releases
 * it. onResponse keeps the PostResponse so that recvResponse, called after postRequest returns,
 * can parse it into a "name=value" token and pass it to setAuthCookie. If no token comes back,
 * recvResponse reports a network, system or server error to the listener instead.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.os.RemoteException;
import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.UrlUtil;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.JsonPostRequest;
import jp.co.norvivel.touch.util.http.PostResponse;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 認証Cookie取得クラス
 */
public class GetHbAuthCookieLogic extends CommBaseLogic {

    /** JSONキー */
    public static final String REQUEST_JSON_KEY_ID = "id";

    public static final String REQUEST_JSON_KEY_JSONRPC = "jsonrpc";
    public static final String REQUEST_JSON_KEY_METHOD = "method";
    public static final String REQUEST_JSON_KEY_PARAMS = "params";
    public static final String REQUEST_JSON_KEY_URL = "url";
    public static final String RESPONSE_JSON_KEY_TOKEN = "token";
    public static final String RESPONSE_JSON_KEY_TOKENAME = "tokenName";
    public static final String REQUEST_JSON_VALUE_JSONRPC = "2.0";
    public static final String REQUEST_JSON_VALUE_METHOD = "common.akamaiToken.get";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_RESULT = "result";

    public static final String REQUEST_PARAM_X_API_VERSION = "X-Api-Version";
    public static final String REQUEST_VALUE_X_API_VERSION = "1.0";

    public static final String REQUEST_PARAM_X_CALLER_ID = "X-Caller-Id";
    public static final String REQUEST_VALUE_X_CALLER_ID = "TouchSetupLogin";

    /** ログ用タグ */
    private static final String TAG = GetHbAuthCookieLogic.class.getSimpleName();

    /**
     * Created anew in each postRequest; the callbacks count it down only when it is non-null, so a
     * callback that arrives before any request does nothing.
     */
    protected CountDownLatch mCountDownLatch;
    /**
     * Only onResponse sets this; if it is never set, recvResponse reports a network error.
     */
    protected PostResponse mPostResponse;

    String cookieStr = null;
    String fncDecNo = "";
    /** 処理状態コード */
    String sttCd = "";
    /** エラーコード */
    String errCd = "";
    /** エラーメッセージ */
    String errMsg = "";
    /** 商品リスト */
    List<String> lineArray = new ArrayList<String>();
    /** 商品ID リスト */
    List<String> gradeCodeArray = new ArrayList<String>();
    /** 支給年度 リスト */
    List<String> yearArray = new ArrayList<String>();

    /**
     * コンストラクタ
     * @param context 親となるコンテキスト
     * @param sbox    Sboxクラス
     * @param cl      CommListener
     */
    public GetHbAuthCookieLogic(Activity context, ISbox sbox, CommListener cl) {
        super(context, sbox, cl);
    }

    /**
     * onDestroyイベント
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResponse(Response response) {

        // A response of another type is not kept, but the latch is still released so postRequest
        // does not stay blocked.
        if (response instanceof PostResponse) {
            mPostResponse = (PostResponse) response;
        }
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onError(Request request) {
        // Stores nothing; releasing the latch lets postRequest return true, and recvResponse then
        // decides the outcome from mPostResponse.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onCancelled(Request request) {
        // Treated like an error: the waiting thread is released and no response is kept.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * Blocks the calling thread until a callback fires. Returns true once the latch is released,
     * even when the request failed. Returns false only when building, sending or waiting throws
     * (an interrupted await included), after reporting error_code_fail_download6.
     */
    @Override
    public boolean postRequest(HttpThread httpThread, ParameterDto dto) {
        try {
            String sessionKey = getHbSessionKey(mSbox, true);
            String sessionName = getHbSessionHeaderName(mSbox, true);
            // セッションキーの値はログに出さない
            Logger.d(TAG, "sessionKey:", TextUtils.isEmpty(sessionKey) ? "" : "****");
            Logger.d(TAG, "sessionName:", sessionName);
            // カウントダウンラッチ
            mCountDownLatch = new CountDownLatch(1);
            JsonPostRequest postRequest = new JsonPostRequest();

            UrlUtil urlUtil = new UrlUtil();
            // The query names the same RPC method that the JSON body carries.
            postRequest.url = new URL(urlUtil.getUrlBae(getContext()) + "?api=common.akamaiToken.get");
            // The session header name and key both come from the Sbox through the base-class
            // helpers.
            postRequest.requestProperty.put(sessionName, sessionKey);
            postRequest.requestProperty.put(REQUEST_PARAM_X_API_VERSION, REQUEST_VALUE_X_API_VERSION);
            postRequest.requestProperty.put(REQUEST_PARAM_X_CALLER_ID, REQUEST_VALUE_X_CALLER_ID);
            // params.url is the second UrlUtil address, the one the token is requested for; if
            // body building fails, textRequest is null.
            postRequest.textRequest = createJsonRquest(urlUtil.getUrlAkamai(getContext()));
            // The latch already exists before the send, so a callback that fires at once still
            // counts it down and await returns immediately.
            httpThread.postRequest(postRequest);
            mCountDownLatch.await();
        } catch (Exception e) {
            Logger.e(TAG, "postRequest", e);
            mListener.onSystemError(this, getString(R.string.error_code_fail_download6));
            return false;
        }
        return true;
    }

    /**
     * Must run after postRequest. It reports a network error when nothing was stored, and
     * error_code_fail_download6 when HTTP failed or the body is null. With an empty token it
     * reports a system error, or a maintenance server error if the server sent a message.
     * Otherwise it returns setAuthCookie's result. A RemoteException from parsing or storing
     * becomes a get_download_list3 system error.
     */
    @Override
    public boolean recvResponse(ParameterDto dto) {

        try {
            if (mPostResponse == null) {
                mListener.onNetworkError(this);
                return false;
            }

            if (mPostResponse.isSuccess() && mPostResponse.textResponse != null) {
                Logger.d(TAG, mPostResponse.textResponse);

                ResponseDto responseDto = parseJsonResponse(mPostResponse.textResponse);

                // An empty token covers error replies and also replies that failed to parse, since
                // parsing then leaves token null.
                if (TextUtils.isEmpty(responseDto.token)) {
                    // BAEサーバがメンテ時のエラーか
                    if (TextUtils.isEmpty(responseDto.message)) {
                        // システムエラー(認証エラー)
                        mListener.onSystemError(this,
                                getString(R.string.error_code_get_download_list3));
                    } else {
                        mListener.onServerError(this, getString(R.string.error_code_bae_maintenance),
                                responseDto.message);
                    }
                    return false;
                } else {
                    // The token is already in cookie form: tokenName "t" and token "abc" give
                    // "t=abc".
                    return setAuthCookie(mSbox, responseDto.token);
                }

            } else {
                Logger.d(TAG, "responseCode:", mPostResponse.responseCode);
                // システムエラー(ネットワーク以外のエラー)
                mListener.onSystemError(this, getString(R.string.error_code_fail_download6));
                return false;
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "postRequest", e);
            // システムエラー(認証エラー)
            mListener.onSystemError(this, getString(R.string.error_code_get_download_list3));
            return false;
        }

    }

    /**
     * Builds a JSON-RPC 2.0 body with a fresh random UUID as id, so no two calls share an id, and
     * the URL that the token is for in params. Returns null on JSONException.
     */
    protected String createJsonRquest(String url) {
        Logger.d(TAG, "createJsonRquest 0001");
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(REQUEST_JSON_KEY_JSONRPC, REQUEST_JSON_VALUE_JSONRPC);
            json.put(REQUEST_JSON_KEY_METHOD,REQUEST_JSON_VALUE_METHOD);
            json.put(REQUEST_JSON_KEY_ID, UUID.randomUUID().toString());
            json.put(REQUEST_JSON_KEY_PARAMS, new JSONObject().put(REQUEST_JSON_KEY_URL, url));

        } catch (JSONException e) {
            Logger.e(TAG, "createJsonRquest", e);
            return null;
        }
        return json.toString();
    }

    /**
     * A null input throws RemoteException instead of returning. If "result" is present, its
     * tokenName and token are joined with "="; otherwise a top-level "message" is kept. Malformed
     * JSON, or a result that lacks either key, is only logged, so the DTO comes back with null
     * fields. Example: {"result":{"tokenName":"a","token":"b"}} gives token "a=b".
     */
    protected ResponseDto parseJsonResponse(String jsonResponse) throws RemoteException {
        Logger.d(TAG, "parseJsonResponse 0001");

        ResponseDto responseDto = new ResponseDto();

        try {
            if (jsonResponse == null) {
                throw new RemoteException("Response JSON is null.");
            }
            Logger.d(TAG, jsonResponse);

            JSONObject jsonObject = new JSONObject(jsonResponse);

            if (jsonObject.has(RESPONSE_RESULT)) {
                JSONObject result = jsonObject.getJSONObject(RESPONSE_RESULT);
                responseDto.token = result.getString(RESPONSE_JSON_KEY_TOKENAME) + "=" + result.getString(RESPONSE_JSON_KEY_TOKEN);
            } else if (jsonObject.has(RESPONSE_MESSAGE)) {
                responseDto.message = jsonObject.getString(RESPONSE_MESSAGE);
                // The regex matches a literal backslash followed by n and turns each such pair
                // into a real line break, so escaped text shows on separate lines.
                responseDto.message = responseDto.message.replaceAll("\\\\n", "\n");
            }
        } catch (JSONException e) {
            // JSON変換失敗
            Logger.e(TAG, "parseJsonResponse", e);

        }

        return responseDto;
    }

    /**
     * A null token means no usable token. message is set only when the reply had no "result".
     */
    protected static class ResponseDto {
        public String token = null;
        public String message = null;

        public ResponseDto() {}
    }
}

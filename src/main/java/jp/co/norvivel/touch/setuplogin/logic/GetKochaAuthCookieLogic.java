/*
 * Fetches an auth token for one of two services, chosen by the "zemiKbn" preference, and stores it
 * in the Sbox as an auth cookie. postRequest builds the URL from that preference plus FNC_DEC_NO,
 * puts the locally stored line value in the JSON body, sends it on the HttpThread and waits on a
 * one-count latch. The callbacks release the latch and onResponse keeps the reply. recvResponse
 * parses the reply with the layout for the same preference and either stores the token or reports
 * an error. An error code is mapped to a message through the maintenance_error_msg resource.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
 * KOCHA：Cookie取得クラス
 */
public class GetKochaAuthCookieLogic extends CommBaseLogic {

    /** ログ用タグ */
    private static final String TAG = GetKochaAuthCookieLogic.class.getSimpleName();

    /** 実行コード */
    public static final String FNC_DEC_NO = "ID01000002";

    /** 処理状態コード 正常 */
    public static final String COMPLETE_NORMAL = "00";
    /** 処理状態コード 異常 */
    public static final String COMPLETE_ABNORMAL = "01";
    /** 処理状態コード 警告 */
    public static final String COMPLETE_WARNING = "02";

    /**
     * Recreated for each postRequest; the callbacks ignore it while null.
     */
    protected CountDownLatch mCountDownLatch;
    /**
     * Set only by onResponse; if it is null when recvResponse runs, a network error is reported.
     */
    protected PostResponse mPostResponse;

    /**
     * コンストラクタ
     * @param context 親となるコンテキスト
     * @param sbox    Sboxクラス
     * @param cl      CommListener
     */
    public GetKochaAuthCookieLogic(Activity context, ISbox sbox, CommListener cl) {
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

        // Other response types are dropped, but the latch is still released so the waiting thread
        // can go on.
        if (response instanceof PostResponse) {
            mPostResponse = (PostResponse) response;
        }
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onError(Request request) {
        // Releases the waiting thread without storing a response.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onCancelled(Request request) {
        // Same as onError: nothing is stored and the wait ends.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * Returns true once any callback has released the latch, whatever the HTTP result. Returns
     * false only when an exception is thrown, after reporting error_code_fail_download13.
     */
    @Override
    public boolean postRequest(HttpThread httpThread, ParameterDto dto) {

        try {
            String line = getLineFromLocal(mSbox);
            String sessionKey = getSessionKey(mSbox, true);
            String sessionName = getSessionHeaderName(mSbox, true);
            Logger.d(TAG, "line:", line);
            // セッションキーの値はログに出さない
            Logger.d(TAG, "sessionKey:", TextUtils.isEmpty(sessionKey) ? "" : "****");
            Logger.d(TAG, "sessionName:", sessionName);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String zemiKbn = preferences.getString("zemiKbn", null);
            StringBuilder urlParam = new StringBuilder();
            // Only "YOU_ZEMI" and "PRESCHOOL" choose a base URL. Any other value, or no stored
            // value, leaves the builder empty, so new URL gets just FNC_DEC_NO, which has no
            // protocol, throws MalformedURLException and ends in the system error below.
            if ("YOU_ZEMI".equals(zemiKbn)) {
                urlParam.append(new UrlUtil().getUrlKocha(getContext()));
            } else if ("PRESCHOOL".equals(zemiKbn)) {
                urlParam.append(new UrlUtil().getUrlPreSc(getContext()));
            }
            // The execution code is appended to the base URL with no separator added.
            urlParam.append(FNC_DEC_NO);

            // カウントダウンラッチ
            mCountDownLatch = new CountDownLatch(1);
            JsonPostRequest postRequest = new JsonPostRequest();
            postRequest.url = new URL(urlParam.toString());
            postRequest.requestProperty.put(sessionName, sessionKey);
            // The line read from the Sbox becomes the "lin" field of the body.
            postRequest.textRequest = createJsonRequestBody(line);
            httpThread.postRequest(postRequest);
            // The latch was created before the send, so a callback that fires immediately still
            // ends this wait.
            mCountDownLatch.await();
        } catch (Exception e) {
            Logger.e(TAG, "postRequest", e);
            mListener.onSystemError(this, getString(R.string.error_code_fail_download13));
            return false;
        }
        return true;
    }

    /**
     * No stored reply gives a network error, and an HTTP failure or null body gives
     * error_code_fail_download13. With an empty token, the error code is looked up in
     * maintenance_error_msg. A non-empty token is handed to setAuthCookie, whose result is
     * returned.
     */
    @Override
    public boolean recvResponse(ParameterDto dto) {

        if (mPostResponse == null) {
            mListener.onNetworkError(this);
            return false;
        }

        if (mPostResponse.isSuccess() && mPostResponse.textResponse != null) {
            Logger.d(TAG, mPostResponse.textResponse);
            try {

                ResponseDto responseDto = parseJsonResponse(mPostResponse.textResponse);

                if (TextUtils.isEmpty(responseDto.token)) {
                    // エラーメッセージ取得
                    String errMessage = ResourcesAdditions.getResourcesExtras(
                            getContext().getResources(),
                            R.xml.maintenance_error_msg).getString(responseDto.errCd, null);
                    // A server error is raised only when both the code and its mapped message are
                    // non-empty. For example, an errCd with no entry in the resource falls back to
                    // error_code_get_download_list8.
                    if (!TextUtils.isEmpty(responseDto.errCd) && !TextUtils.isEmpty(errMessage)) {
                        mListener.onServerError(this, responseDto.errCd, errMessage);
                    } else {
                        // システムエラー
                        mListener.onSystemError(this, getString(R.string.error_code_get_download_list8));
                    }
                    return false;
                } else {
                    return setAuthCookie(mSbox, responseDto.token);
                }

            } catch (Exception e) {
                Logger.e(TAG, "recvResponse", e);
                mListener.onSystemError(this, getString(R.string.error_code_get_download_list8));
                return false;
            }
        } else {
            Logger.d(TAG, "responseCode:", mPostResponse.responseCode);
            mListener.onSystemError(this, getString(R.string.error_code_fail_download13));
            return false;
        }
    }

    /**
     * Builds {"request":{"lin":line,"params":{}}}. With org.json, putting a null line removes the
     * key, so "lin" is then left out. Returns null if building throws.
     */
    protected String createJsonRequestBody(String line) {
        String reqJson = null;

        try {
            JSONObject jsonRoot = new JSONObject();

            JSONObject paramObj = new JSONObject();
            paramObj.put("lin", line);
            paramObj.put("params", new JSONObject());

            jsonRoot.put("request", paramObj);

            reqJson = jsonRoot.toString();
        } catch (Exception e) {
            Logger.e(TAG, "createJsonRequestBody", e);
            reqJson = null;
        }

        return reqJson;
    }

    /**
     * Reads zemiKbn again, so its layout matches the URL postRequest chose. For YOU_ZEMI, status
     * fields are at the top level and the token sits under "response". For PRESCHOOL, the status
     * fields are inside "response" and the token is under response.detail. Any exception, null
     * input included, is logged, and the fields filled so far are kept.
     */
    protected ResponseDto parseJsonResponse(String jsonResponse) {

        ResponseDto responseDto = new ResponseDto();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String zemiKbn = preferences.getString("zemiKbn", null);
            JSONObject jsonObject = new JSONObject(jsonResponse);
            if ("YOU_ZEMI".equals(zemiKbn)) {
                // 処理状態コード
                responseDto.sttCd = jsonObject.getString("sttCd");
                // エラーコード
                responseDto.errCd = jsonObject.optString("errCd");
                // エラーメッセージ
                responseDto.errMsg = jsonObject.optString("errMsg");

                if (COMPLETE_NORMAL.equals(responseDto.sttCd)) {
                    JSONObject object = jsonObject.getJSONObject("response");
                    // optString yields "" for a missing key; tokenName "k" and token "v" give
                    // "k=v".
                    responseDto.token = object.optString("tokenName") + "=" + object.optString("token");
                }
            } else if ("PRESCHOOL".equals(zemiKbn)) {
                JSONObject object = jsonObject.getJSONObject("response");

                // 処理状態コード
                responseDto.sttCd = object.getString("sttCd");

                // エラーコード
                responseDto.errCd = object.optString("errCd");

                // エラーメッセージ
                responseDto.errMsg = object.optString("errMsg");
                if (COMPLETE_NORMAL.equals(responseDto.sttCd)) {
                    // object now points at the nested "detail" object that holds the token.
                    object = object.getJSONObject("detail");
                    responseDto.token = object.optString("tokenName") + "=" + object.optString("token");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseJsonResponse", e);
        }

        return responseDto;
    }

    /**
     * Defaults are "" for the codes and null for the token; recvResponse treats an empty or null
     * token as failure.
     */
    protected static class ResponseDto {
        public String sttCd = "";
        public String errCd = "";
        public String errMsg = "";
        public String token = null;

        public ResponseDto() {}
    }

}

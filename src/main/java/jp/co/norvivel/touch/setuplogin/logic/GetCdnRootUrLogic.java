/*
 * Fetches a small XML config file from the CDN and stores the first url value found in it under
 * "cdn_root_url" in the data box. postRequest builds the request URL from getUrlAkamai plus
 * CDN_ROOT_URL_FILE, sends the value of getCookieFromLocal as the Cookie header, and blocks on a
 * one-count latch. Whichever of onResponse, onError or onCancelled runs releases the latch; only
 * onResponse with an XmlDownloadResponse leaves data in mXmlResponse. recvResponse reads that
 * field, so it has to run after postRequest on the same instance.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.UrlUtil;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;
import jp.co.norvivel.touch.util.http.XmlDownloadRequest;
import jp.co.norvivel.touch.util.http.XmlDownloadResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * CDNダウンロードルートURL取得ロジック
 */
public class GetCdnRootUrLogic extends CommBaseLogic {

    // ロガー
    private static final String TAG = GetCdnRootUrLogic.class.getSimpleName();
    // ダウンロードするファイルの数
    public static final int DOWNLOAD_FILE_NUM = 1;
    // CdndダウンロードファイルリストURL(ファイル指定部分以降)
    public static final String CDN_ROOT_URL_FILE = "authorized/appli/common/config.xml";
    // XMLのダウンロードレスポンス受け取り用
    protected XmlDownloadResponse mXmlResponse;
    // 通信待ちの同期用
    protected CountDownLatch mCountDownLatch;


    /**
     * コンストラクタ
     *
     * @param activity  UI状態を取得するのに必要、不要になったら破棄するので GC対象にはならない
     * @param dbox      データボックスアクセス用
     * @param listener  コールバック
     */
    public GetCdnRootUrLogic(Activity activity, ISbox dbox, CommListener listener) {
        super(activity, dbox, listener);
    }

    /**
     * 完全に不要になったらこのメソッドで
     * リソースを解放してもらう
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 応答来た場合ここが呼ばれる
     */
    @Override
    public void onResponse(Response response) {
        // Any other response type is not kept but still releases the wait below.
        if(response instanceof XmlDownloadResponse) {
            mXmlResponse = (XmlDownloadResponse)response;
        }
        if(mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * 通信失敗時
     */
    @Override
    public void onError(Request request) {
        if(mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * 通信キャンセル時
     */
    @Override
    public void onCancelled(Request request) {
        if(mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * 通信前の事前準備
     * 通信スレッドを使って通信要求を出し、完了を待つ
     */
    @Override
    public boolean postRequest(HttpThread httpThread, ParameterDto param) {

        boolean ret = true;

        try {
            // 認証Cookieを取得
            String token = getCookieFromLocal(mSbox);
            // Only whether the token is empty is logged, never its value.
            Logger.d(TAG, "cdnAuthToken:", TextUtils.isEmpty(token) ? "empty" : "****");

            // 待ち受け領域を確保
            mCountDownLatch = new CountDownLatch(1);
            // HttpPost 作成
            // フルパスを作る
            StringBuilder urlParam = new StringBuilder(
                    new UrlUtil().getUrlAkamai(getContext()));
            // The file path is appended as is, with no '/' added, so the base returned by
            // getUrlAkamai has to end with one.
            urlParam.append(CDN_ROOT_URL_FILE);

            // Postの作成
            XmlDownloadRequest request = new XmlDownloadRequest();
            // The latch already exists before the request goes to httpThread, so even a callback
            // that arrives at once finds it and counts it down rather than leaving await blocked.
            request.url = new URL(urlParam.toString());
            request.requestProperty.put("Cookie", token);
            // 通信開始
            httpThread.postRequest(request);

            // DL完了通知を待機
            mCountDownLatch.await();

        } catch (Exception e) {
            // Any failure, including a malformed URL or an interrupted wait, is reported with
            // error_code_fail_download7 and makes the step return false; await has no timeout, so
            // the wait ends only when a callback runs.
            Logger.e(TAG, "postRequest", e);
            mListener.onSystemError(this, getString(R.string.error_code_fail_download7));
            ret = false;
        }

        return ret;
    }

    /**
     * 通信応答受け取り後に処理
     */
    @Override
    public boolean recvResponse(ParameterDto param) {

        boolean ret = true;
        String cdnRootUrl = null;

        try {

            // エラー
            if (mXmlResponse == null) {
                // No stored response means the request failed, was cancelled or returned another
                // type, and that is reported as a network error.
                mListener.onNetworkError(this);
                return false;
            }

            // Success also requires a non-empty body; otherwise the response code is logged and
            // error_code_get_download_list4 is reported.
            if (mXmlResponse.isSuccess() && !TextUtils.isEmpty(mXmlResponse.xmlResponse)) {

                Logger.d(TAG, "recvResponse", mXmlResponse.xmlResponse);

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(
                        new StringReader(mXmlResponse.xmlResponse));

                // Scanning stops at the first url start tag, wherever it is nested; nextText
                // returns its text content and any later url elements are ignored.
                for (int eventType = parser.next();
                        eventType != XmlPullParser.END_DOCUMENT;
                        eventType = parser.next()) {

                    if (eventType == XmlPullParser.START_TAG) {
                        if("url".equals(parser.getName())) {
                            // CDN通信用URL取得
                              cdnRootUrl = parser.nextText();
                            break;
                        }
                    }
                }
                // An empty or missing url leaves whatever the data box already holds under that
                // key.
                if (!TextUtils.isEmpty(cdnRootUrl)) {
                    // 通信結果をデータボックスに設定しておく
                    mSbox.setStringValue("cdn_root_url", cdnRootUrl);
                }

            } else {
                Logger.d(TAG, "responseCode:", mXmlResponse.responseCode);
                mListener.onSystemError(this, getString(R.string.error_code_get_download_list4));
                ret = false;
            }
        } catch (Exception e) {
            // If parsing fails before a url is read, cdnRootUrl is still null and the check below
            // makes the result false.
            Logger.e(TAG, "recvResponse", e);
            mListener.onSystemError(this, getString(R.string.error_code_get_download_list4));
        }

        // URLが取得できたかどうかで結果を決める
        if(TextUtils.isEmpty(cdnRootUrl)) {
            // A successful download with no url element therefore returns false without any
            // listener call.
            ret = false;
        }

        return ret;
    }
}

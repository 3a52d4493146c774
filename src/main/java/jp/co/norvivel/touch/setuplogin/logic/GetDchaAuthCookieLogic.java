/*
 * Obtains an auth cookie for one course type by posting an XML request and reading back a token.
 * postRequest builds the URL from getUrlDcha with id[] set to FNC_DEC_NO and the line value, puts
 * the session key in a header named by getSessionHeaderName, and sends a body built by
 * createXmlRequestBody. It then blocks on a one-count latch until onResponse, onError or
 * onCancelled releases it. recvResponse, which must follow, reads the PostResponse kept by
 * onResponse, turns the reply into a ResponseDto with parseXmlResponse and passes the joined token
 * to setAuthCookie, or picks a server or system error from the reply's error code.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.setuplogin.util.ResourcesAdditions;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.UrlUtil;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.PostResponse;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;
import jp.co.norvivel.touch.util.http.XmlPostRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * しょうゼミ用 の認証Cookie を取得する
 */
public class GetDchaAuthCookieLogic extends CommBaseLogic {

    // ロガー
    private static final String TAG = GetDchaAuthCookieLogic.class.getSimpleName();

    // 処理完了区分
    // 正常完了
    public static final String COMPLETE_NORMAL   = "00";
    // 異常完了
    public static final String COMPLETE_ABNORMAL = "01";
    // 警告完了
    public static final String COMPLETE_WARNING  = "02";

    // 機能電文番号
    public static final String FNC_DEC_NO  = "ID1000005";

    protected List<String> lineArray = new ArrayList<>();
    protected List<String> gradeCodeArray = new ArrayList<>();
    protected List<String> yearArray = new ArrayList<>();

    // XMLのレスポンス受け取り用
    protected PostResponse mPostResponse;
    // 通信待ちの同期用
    protected CountDownLatch mCountDownLatch;

    /**
     * コンストラクタ
     *
     * @param activity  UI状態を取得するのに必要、不要になったら破棄するので GC対象にはならない
     * @param dbox      データボックスアクセス用
     * @param listener  コールバック
     */
    public GetDchaAuthCookieLogic(Activity activity, ISbox dbox, CommListener listener) {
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
        if(response instanceof PostResponse) {
            mPostResponse = (PostResponse)response;

        }
        // Every callback releases the latch whatever the outcome, so the wait in postRequest also
        // ends on failure and cancellation.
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
            String line = getLineFromLocal(mSbox);
            String gnnCd = getGnnCdFromLocal(mSbox);
            String sessionId = getSessionKey(mSbox, true);
            String sessionName = getSessionHeaderName(mSbox, true);
            // line, gnnCd and the header name are logged as they are; the session key is logged
            // only as empty or masked.
            Logger.d(TAG, "line:", line);
            Logger.d(TAG, "gnnCd:", gnnCd);
            Logger.d(TAG, "sessionKey:", TextUtils.isEmpty(sessionId) ? "empty" : "****");
            Logger.d(TAG, "sessionName:", sessionName);

            // URL
            // フルパスを作る
            StringBuilder urlParam = new StringBuilder(
                    new UrlUtil().getUrlDcha(getContext()));
            // パラメータ追加
            urlParam.append("?id[]=").append(FNC_DEC_NO)
                    .append("&line=").append(line);

            // 待ち受け領域を確保
            mCountDownLatch = new CountDownLatch(1);

            // Postの作成
            XmlPostRequest request = new XmlPostRequest();
            // With a line value of 12 the query becomes ?id[]=ID1000005&line=12; neither part is
            // URL-encoded. The latch already exists here, so an immediate callback cannot be lost.
            request.url = new URL(urlParam.toString());
            // Both the header name and its value come from getSessionHeaderName and getSessionKey
            // above.
            request.requestProperty.put(sessionName, sessionId);
            // textRequest is null if createXmlRequestBody caught an error.
            request.textRequest = createXmlRequestBody(line, gnnCd);

            // 通信開始
            httpThread.postRequest(request);
            // await has no timeout, so this thread stays blocked until one of the three callbacks
            // runs.
            mCountDownLatch.await();

        } catch (Exception e) {
            Logger.e(TAG, "postRequest", e);
            // Any exception, including an interrupted wait, ends the step with
            // error_code_fail_download12.
            mListener.onSystemError(this, getString(R.string.error_code_fail_download12));
            ret = false;
        }
        return ret;
    }

    /**
     * 通信応答受け取り後に処理
     */
    @Override
    public boolean recvResponse(ParameterDto param) {

        // エラー
        if (mPostResponse == null) {
            // No stored response means the request failed, was cancelled or returned another type.
            mListener.onNetworkError(this);
            return false;
        }

        // 成功
        if (mPostResponse.isSuccess() && mPostResponse.textResponse != null) {

            Logger.d(TAG, mPostResponse.textResponse);

            try {
                // レスポンスを解析
                ResponseDto response = parseXmlResponse(mPostResponse.textResponse);

                // 認証エラー
                if (TextUtils.isEmpty(response.token)) {
                    // エラーコード
                    String errCode = !TextUtils.isEmpty(response.errCd) ? response.errCd : getString(R.string.error_code_get_download_list7);
                    // エラーメッセージをリソースから取得
                    String message = ResourcesAdditions.getResourcesExtras(getContext().getResources(), R.xml.maintenance_error_msg)
                            .getString(errCode, null);
                    // メッセージが無い場合 システムエラーにする
                    if(!TextUtils.isEmpty(message)) {
                        // The reply's errCd is used when present, otherwise
                        // error_code_get_download_list7. That code is looked up as a key in the
                        // maintenance_error_msg resource: a code with a non-empty message there
                        // becomes a server error carrying that message, and any other code becomes
                        // a system error.
                        mListener.onServerError(this, errCode, message);
                    } else {
                        mListener.onSystemError(this, errCode);
                    }
                    // An empty token covers both a status other than 00 and a reply missing
                    // tokenName or token.
                    return false;
                }

                // 設定登録
                return setAuthCookie(mSbox, response.token);

            } catch (Exception e) {
                // parseXmlResponse catches its own parse errors, so what lands here comes from the
                // message lookup or setAuthCookie, and all of it is mapped to
                // error_code_get_download_list7.
                Logger.e(TAG, "recvResponse", e);
                mListener.onSystemError(this, getString(R.string.error_code_get_download_list7));
                return false;
            }

        } else {
            // A failed status or a null body reuses the code of a failed postRequest,
            // error_code_fail_download12.
            Logger.d(TAG, "responseCode:", mPostResponse.responseCode);
            mListener.onSystemError(this, getString(R.string.error_code_fail_download12));
            return false;
        }
    }

    /**
     * リクエストXMLを作成
     */
    protected String createXmlRequestBody(String line, String gnnCd) {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream outputStream = null;
        String ret = null;

        try {
            //
            // XMLを構築
            //
            // <request>
            //   <req_id1000001>
            //     <lin>ライン番号</lin>
            //   </req_id1000001>
            //   <request_ary>
            //     <request>
            //       <fncDecNo>機能電文番号</fncDecNo>
            //     </request>
            //   </request_ary>
            // </request>
            //

            outputStream = new ByteArrayOutputStream();
            // The serializer writes UTF-8 bytes into the in-memory stream, and startDocument
            // declares that encoding with standalone set to true.
            serializer.setOutput(outputStream, "UTF-8");
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "request");
            // ライン情報
            // <req_id1000001>
            serializer.startTag("", "req_id1000001");
            serializer.startTag("", "lin");
            serializer.text(line);
            serializer.endTag("", "lin");
            serializer.endTag("", "req_id1000001");

            // <request_ary>
            serializer.startTag("", "request_ary");
            serializer.startTag("", "request");
            serializer.startTag("", "fncDecNo");
            // 機能電文番号を指定
            serializer.text(FNC_DEC_NO);
            serializer.endTag("", "fncDecNo");
            serializer.endTag("", "request");
            serializer.endTag("", "request_ary");
            // The root and the nested element share the name request, so the end tags must close
            // in this order: inner request, request_ary, then the root.
            serializer.endTag("", "request");

            // </request>
            serializer.endDocument();
            // flush pushes any output the serializer still buffers into the stream before it is
            // turned into a string.
            serializer.flush();

            ret = outputStream.toString();
        } catch (Exception e) {
            // On any serializer error the method returns null instead of throwing.
            Logger.e(TAG, "createXmlRequestBody", e);
        } finally {
            if(outputStream != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so the ignored IOException
                    // cannot matter here.
                    outputStream.close();
                } catch (IOException e) {
                    // 握りつぶす
                }
            }
        }

        return ret;
    }

    /**
     * レスポンスXMLの解析
     */
    protected ResponseDto parseXmlResponse(String xml) {

        // 解析結果
        ResponseDto ret = new ResponseDto();
        // タグ
        String localName = "";
        // tokenName
        String tokenName = null;
        // token
        String token = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // The loop begins at the START_DOCUMENT event and walks every event until
            // END_DOCUMENT; only TEXT events directly inside a recognised element are used.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // localName keeps the open tag until its end tag. For sttCd, errCd and
                        // errMsg the first non-empty text is kept. tokenName and token take the
                        // last text seen.
                        localName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        // Whitespace after an end tag belongs to no tag.
                        localName = "";
                        break;
                    case XmlPullParser.TEXT:
                        if (localName != null) {
                            // 機能電文番号は使わない
                            if (localName.equals("fncDecNo")) {
                            } else if (localName.equals("sttCd")) {
                                if(TextUtils.isEmpty(ret.sttCd)) {
                                    ret.sttCd = parser.getText();
                                }
                            } else if (localName.equals("errCd")) {
                                if(TextUtils.isEmpty(ret.errCd)) {
                                    ret.errCd = parser.getText();
                                }
                            } else if (localName.equals("errMsg")) {
                                if(TextUtils.isEmpty(ret.errMsg)) {
                                    ret.errMsg = parser.getText();
                                }
                            } else if(localName.equals("tokenName")) {
                                // An empty element produces no TEXT event, so an empty tokenName
                                // or token stays null and no token is built below.
                                tokenName = parser.getText();
                            } else if(localName.equals("token")) {
                                token = parser.getText();
                            }
                        }
                        break;
                }
                // 次
                eventType = parser.next();
            }

        } catch (Exception e) {
            // On a parse error the values read so far are kept and still checked below.
            Logger.e(TAG, "parseXmlResponse", e);
        }

        // 異常完了の場合
        if(!COMPLETE_NORMAL.equals(ret.sttCd)) {
            // エラーログ出力
            Logger.e(TAG, "parseXmlResponse sttCd:" + ret.sttCd + ", errCd:" + ret.errCd);
        } else if((tokenName == null) || (token == null)) {
            // エラーログ出力
            Logger.e(TAG, "parseXmlResponse tokenName:" + tokenName + ", token:" + token);
        } else {
            // Tokenを結合して保存
            ret.token = tokenName + "=" + token;
        }

        // Example: sttCd 00, tokenName SID and token abc give the token "SID=abc". Any sttCd other
        // than 00, including the default empty one, leaves the token null, and recvResponse treats
        // that as an authentication error.
        return ret;
    }

    /**
     * レスポンス用パラメータ
     */
    protected static class ResponseDto{
        // 処理結果受け取り
        public String sttCd = "";
        /**
         * Empty strings rather than null let the first-value-wins checks in parseXmlResponse
         * accept the first text seen.
         */
        public String errCd = "";
        public String errMsg = "";
        // トークン
        public String token = null;

        /**
         * token stays null unless parseXmlResponse joins a complete, successful reply.
         */
        public ResponseDto() {}
    }

}

/*
 * Fetches the member-site contract information through a single XML POST. postRequest reads the
 * HomeBase session header for secure connections, builds the fixed request XML, and hands it to an
 * HttpThread. It then blocks on a one-count latch until onResponse, onError or onCancelled
 * releases it. Of the three callbacks, only onResponse keeps a result. recvResponse must be called
 * afterwards: it maps that result to a network error, an empty contract map, a parsed map or a
 * system error, and stores any map in dto.object. The parser keys contracts by their lin value and
 * empties the map unless the response status is "00".
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ContractDto;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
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
 * 会員サイト契約情報取得（IF-051）通信ロジック.
 */
public class ContractInquiryIF051Logic extends CommBaseLogic {

    /**デバッグタグ. */
    private static final String TAG = "ContractInquiryIF051Logic";

    /** 通信完了シグナル. */
    protected CountDownLatch mCountDownLatch;

    /** 通信結果. */
    protected PostResponse mPostResponse;

    /** 結果コード. 正常. */
    public static final String COMPLETE_NORMAL = "00";
    /** 結果コード. 異常. */
    public static final String COMPLETE_ABNORMAL = "01";
    /** 結果コード. 警告. */
    public static final String COMPLETE_WARNING = "02";

    /** 機能NO. */
    public static String FNC_NO = "D_CHA";

    /** 商品態様区分. */
    public static final String PRODUCT_ASPECT_CLASS = "period";
    /** 教材情報. */
    public static final String TEXTBOOK_INFO = "TextbookInformation";
    /** タブレット. */
    public static final String DEC_TYPE_DCHA = "D02";
    /** タブレット(ver2). */
    public static final String DEC_TYPE_DCHA_2 = "D12";
    /** ペーパー. */
    public static final String DEC_TYPE_DCHA_PAPER = "D03";
    /** ラインアップコード. */
    public static final String LINE_UP_CODE = "ZM";

    /**
     * コンストラクタ.
     *
     * @param activity  アプリケーションコンテキスト
     * @param sbox      TC共有コンテント
     * @param listener  通信完了イベントリスナ
     */
    public ContractInquiryIF051Logic(Activity activity, ISbox sbox,
                                     CommListener listener) {
        // The box and listener are kept by the base class; this logic reads the box through mSbox.
        super(activity, sbox, listener);
    }

    /**
     * 終了処理.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 通信結果の取得.
     *
     * @param response response
     */
    @Override
    public void onResponse(Response response) {
        // 結果保持
        if (response instanceof PostResponse) {
            // Only a PostResponse is kept; any other Response type leaves mPostResponse unchanged,
            // which recvResponse then treats as before.
            mPostResponse = (PostResponse) response;
        }

        // 通信完了シグナル
        if (null != mCountDownLatch) {
            // Releases the thread blocked in postRequest. The null check covers callbacks that
            // arrive before any request has created a latch.
            mCountDownLatch.countDown();
        }
    }

    /**
     * エラーの取得.
     *
     * @param request リクエスト情報
     */
    @Override
    public void onError(Request request) {
        // 通信完了シグナル
        if (null != mCountDownLatch) {
            // No result is stored on error, so recvResponse sees mPostResponse as it was before,
            // and reports a network error if it is still null.
            mCountDownLatch.countDown();
        }
    }

    /**
     * キャンセルの取得.
     *
     * @param request request
     */
    @Override
    public void onCancelled(Request request) {
        // 通信完了シグナル
        if (null != mCountDownLatch) {
            mCountDownLatch.countDown();
        }
    }

    /**
     * リクエストの実行.
     *
     * @param thread スレッド
     * @param param パラメータ
     * @return true/false
     */
    @Override
    public boolean postRequest(HttpThread thread, ParameterDto param) {
        try {
            // Both values come from the same secure HomeBase session entry. Either may be null if
            // no entry matches, and they are put into the request headers as they are.
            String headerValue = getHbSessionKey(mSbox, true);
            String headerName = getHbSessionHeaderName(mSbox, true);

            // 通信完了シグナル
            mCountDownLatch = new CountDownLatch(1);

            // URL取得
            UrlUtil urlUtil = new UrlUtil();
            // The latch is created before the request is posted, so a callback that fires
            // immediately still finds it and counts down. The endpoint URL then comes from UrlUtil
            // for the current context.
            String strUrl = urlUtil.getUrlMemberIF051(getContext());

            //リクエスト
            XmlPostRequest request = new XmlPostRequest();
            // URL
            request.url = new URL(strUrl);
            // 独自設定ヘッダ
            request.requestProperty.put(headerName, headerValue);
            // XMLボディ
            request.textRequest = createXmlMemberSiteContractInfoRequestBody();

            // 通信
            thread.postRequest(request);

            // Blocks the calling thread with no timeout until one of the three callbacks counts
            // down, so this must not run on a thread those callbacks depend on.
            mCountDownLatch.await();
            return true;
        } catch (Exception e) {
            // システムエラー
            Logger.e(TAG, "postRequest", e);
            // Any exception, including a bad URL or an interrupted wait, is reported as a system
            // error with the same code used for HTTP failures.
            mListener.onSystemError(this, getString(R.string.error_code_fail_download11));
            return false;
        }
    }

    /**
     * レスポンスの受信.
     *
     * @param dto ParameterDto
     * @return true/false
     */
    @Override
    public boolean recvResponse(ParameterDto dto) {
        // A missing response means the callbacks ended in error or cancellation without a
        // PostResponse, which is reported as a network error.
        if (null == mPostResponse) {
            // ネットワークエラー
            mListener.onNetworkError(this);
            return false;
        }

        // 会員サイト契約情報
        Map<String, ContractDto> contractMap = new HashMap<>();

        // HTTP 403 is not treated as a failure: it yields an empty contract map and returns true,
        // the same as a member with no contracts.
        if (HttpURLConnection.HTTP_FORBIDDEN == mPostResponse.responseCode) {
            // 受信内容
            Logger.e(TAG, "responseCode:", mPostResponse.responseCode);
            // 設定
            dto.object = contractMap;
            // Reaching here with an empty map, or getting one from the parser, means "no
            // contracts"; callers see the same shape as a successful parse.
            return true;
        } else if (mPostResponse.isSuccess()
                && !TextUtils.isEmpty(mPostResponse.textResponse)) {
            // 受信内容
            Logger.d(TAG, "recvResponse", mPostResponse.textResponse);
            // ＸＭＬ解析
            contractMap = parseMemberSiteContractInfoResponse(mPostResponse.textResponse);
            // 設定
            dto.object = contractMap;
            return true;
        } else {
            // 受信内容
            Logger.e(TAG, "responseCode:", mPostResponse.responseCode);
            // ＨＴＴＰエラー
            mListener.onSystemError(this, getString(R.string.error_code_fail_download11));
            return false;
        }
    }

    /**
     * 会員サイト契約情報取得(IF-051)リクエストＸＭＬを生成.
     *
     * @return ＸＭＬ
     */
    protected String createXmlMemberSiteContractInfoRequestBody() {
        XmlSerializer serializer = Xml.newSerializer();
        String xml = null;
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            serializer.setOutput(byteOut, "UTF-8");

            // リクエスト
            serializer.startDocument("UTF-8", true);

            // The body has a fixed shape: Request holds fncNo D_CHA, productAspectKubun period,
            // lineUpCode ZM, zemiKbn SHO_ZEMI and decisionTypeKbn TextbookInformation, then one
            // decisionTypeList element per decision type.
            serializer.startTag("", "Request");

            // 機能NO
            serializer.startTag("", "fncNo");
            serializer.text(FNC_NO);
            serializer.endTag("", "fncNo");

            // 商品態様区分
            serializer.startTag("", "productAspectKubun");
            serializer.text(PRODUCT_ASPECT_CLASS);
            serializer.endTag("", "productAspectKubun");

            // ラインアップコード
            serializer.startTag("", "lineUpCode");
            serializer.text(LINE_UP_CODE);
            serializer.endTag("", "lineUpCode");

            // ゼミ区分
            serializer.startTag("", "zemiKbn");
            serializer.text(ZEMI_KBN_SHO);
            serializer.endTag("", "zemiKbn");

            // 決定種別区分
            serializer.startTag("", "decisionTypeKbn");
            serializer.text(TEXTBOOK_INFO);
            serializer.endTag("", "decisionTypeKbn");

            // 決定種別リスト
            String [] decisionTypes = { DEC_TYPE_DCHA
                    , DEC_TYPE_DCHA_PAPER
                    , DEC_TYPE_DCHA_2
            };
            // The three types are written in array order, D02, D03, D12, each wrapped in its own
            // decisionTypeList element.
            for(String decisionType : decisionTypes) {

                serializer.startTag("", "decisionTypeList");

                // 決定種別区分
                serializer.startTag("", "decisionType");
                serializer.text(decisionType);
                serializer.endTag("", "decisionType");

                serializer.endTag("", "decisionTypeList");
            }

            serializer.endTag("", "Request");

            serializer.endDocument();
            serializer.flush();
            // The buffer is read only after endDocument and flush have closed every open tag and
            // written all serializer output. If any step throws, xml stays null and the request is
            // sent with a null body.
            xml = byteOut.toString();
        } catch (Exception e) {
            // 作成エラー
            Logger.e(TAG, "createXmlRequestBody", e);
        } finally {
            if (null != byteOut) {
                try {
                    byteOut.close();
                } catch (IOException e) {

                }
            }
        }

        return xml;
    }

    /**
     * 会員サイト契約情報取得(IF-051)レスポンスＸＭＬパース.
     *
     * @param xml ＸＭＬ
     * @return 契約情報
     */
    protected Map<String, ContractDto> parseMemberSiteContractInfoResponse (String xml) {
        Map<String, ContractDto> contractMap = new HashMap<>();
        // Tracks the innermost open element; it is reset at every end tag, so whitespace text
        // between elements matches no branch.
        String currentElementName = "";
        String nodeValue = "";
        String errCd = "";
        String sttCd = "";
        // The index of the contract currently being filled. It starts at 0, so fields that appear
        // before any aryIdx go into entry 0.
        int aryIdx = 0;
        boolean isPeriodPrdCttBean = false;
        // Partial contracts are collected by aryIdx, so lin, yar and gnnCd seen at different times
        // for the same index merge into one ContractDto.
        SparseArray<ContractDto> contractArray = new SparseArray<>();

        try {

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            // Drives the pull parser event by event; only START_TAG, END_TAG and TEXT change
            // state, and all other events fall to default.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // 種別毎の処理。
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // 開始タグ
                        currentElementName = parser.getName();
                        // periodPrdCttBeanの開始
                        if ("periodPrdCttBean".equals(currentElementName)) {
                            isPeriodPrdCttBean = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // 終了タグ
                        // periodPrdCttBeanの終了
                        if ("periodPrdCttBean".equals(parser.getName())) {
                            isPeriodPrdCttBean = false;
                        }
                        currentElementName = "";
                        break;
                    case XmlPullParser.TEXT:
                        // テキスト
                        nodeValue = parser.getText();
                        // These elements and errMsg are recognised but ignored; only sttCd, errCd,
                        // aryIdx and the three contract fields are kept.
                        if ("result".equals(currentElementName) || "fncDecNo".equals(currentElementName) ) {

                        } else if ("sttCd".equals(currentElementName)) {
                            // The status code decides at the end whether any contracts are
                            // returned; if the element is absent it stays "" and the map is
                            // emptied.
                            sttCd = nodeValue;

                        } else if ("errCd".equals(currentElementName)) {
                            errCd = nodeValue;

                        } else if ("errMsg".equals(currentElementName)) {

                        } else if ("periodPrdCttBean".equals(currentElementName)) {
                            // The flag is raised at the start tag already; text directly inside
                            // periodPrdCttBean keeps it raised.
                            isPeriodPrdCttBean = true;

                        } else if ("aryIdx".equals(currentElementName)) {
                            if (isPeriodPrdCttBean) {
                                // Non-numeric text throws NumberFormatException, which ends
                                // parsing in the catch with an empty map.
                                aryIdx = Integer.parseInt(nodeValue);
                            }

                        } else if ("lin".equals(currentElementName) || "yar".equals(currentElementName) || "gnnCd".equals(currentElementName)) {
                            // period
                            if (isPeriodPrdCttBean) {
                                // Fields are only taken inside periodPrdCttBean, so lin, yar or
                                // gnnCd elsewhere, such as under timesPrdCttBean, are ignored.
                                ContractDto contractDto = contractArray.get(aryIdx);
                                if (contractDto == null) {
                                    contractDto = new ContractDto();
                                    // Every contract built here gets SHO_ZEMI, matching the
                                    // zemiKbn sent in the request.
                                    contractDto.zemiKbn = ZEMI_KBN_SHO;
                                }
                                // The element name is used directly as a public field name on
                                // ContractDto, so lin, yar and gnnCd must exist there as String
                                // fields. Otherwise reflection throws and the whole map is
                                // cleared.
                                Field field = ContractDto.class.getField(currentElementName);
                                field.set(contractDto, nodeValue);
                                // Put is repeated for each field; for an existing index it stores
                                // the same object again.
                                contractArray.put(aryIdx, contractDto);
                            }

                        } else if ("timesPrdCttBean".equals(currentElementName)) {

                        } else if ("EffortPrizePoint".equals(currentElementName)) {

                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // contractArrayをMapに詰め替える
            int arrayLength = contractArray.size();
            for(int i = 0; i < arrayLength; i++) {
                // valueAt takes the entries in aryIdx order, whatever the indices.
                ContractDto contractDto = contractArray.valueAt(i);
                // This composite key is only logged; the map itself is keyed by lin alone.
                String key = contractDto.lin + ":" + contractDto.gnnCd + ":" + contractDto.yar + ":" + contractDto.zemiKbn;
                Logger.d(TAG, "parseMemberSiteContractInfoResponse contract add:", key);
                // Contracts sharing a lin overwrite each other, and the one with the higher aryIdx
                // wins. For example, entries 0 and 1 both with lin "A" leave only entry 1 under
                // "A".
                contractMap.put(contractDto.lin, contractDto);
            }
        } catch (Exception ex) {
            // パースエラーは、契約なしと同じ動作を行う
            Logger.e(TAG, "parseMemberSiteContractInfoResponse", ex);
            // 契約空
            contractMap.clear();
        }

        // 結果コードが正常以外の場合
        if(!COMPLETE_NORMAL.equals(sttCd)) {
            // This check runs even after a parse exception. A response without sttCd "00" always
            // returns an empty map, so errors look the same as "no contracts".
            Logger.d(TAG, "parseMemberSiteContractInfoResponse sttCd:" + sttCd + ", errCd:" + errCd);
            // 契約空
            contractMap.clear();
        }

        return contractMap;
    }

}

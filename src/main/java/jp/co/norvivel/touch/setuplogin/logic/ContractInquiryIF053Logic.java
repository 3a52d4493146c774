/*
 * Fetches the contracts tied to this device's serial number from the member-site IF-053 endpoint.
 * postRequest builds an XML body with a fixed function number, product aspect, line-up code, eight
 * decision types and the serial, posts it on the given HttpThread, and blocks on a one-count latch
 * until onResponse, onError or onCancelled releases it. recvResponse is then called to check the
 * stored PostResponse and parse its XML into ContractDto objects keyed by lin. The map goes to
 * param.object; a failure is reported to the listener instead. The latch and the stored response
 * are instance fields, so each instance serves one request at a time.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ContractDto;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.TabletInfo;
import jp.co.norvivel.touch.util.UrlUtil;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.PostResponse;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;
import jp.co.norvivel.touch.util.http.XmlPostRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 契約情報(IF-053)取得処理クラス<br>
 * 端末のシリアル番号に紐づく契約情報を取得する。<br>
 *
 */
public class ContractInquiryIF053Logic extends CommBaseLogic {

    /** ログ出力用TAG */
    private static final String TAG = "ContractInquiryIF053Logic";

    /** 機能No */
    public static String FNC_NO = "CT";

    /** 対象製品 */
    public static final String PRODUCT_ASPECT_CLASS = "period";

    /** 教材情報定数 */
    public static final String TEXTBOOK_INFO = "TextbookInformation";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_DCHA = "D02";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_DCHA_2 = "D12";
    /** 教材情報 判定種別(ペーパーテスト用) */
    public static final String DEC_TYPE_DCHA_PAPER = "D03";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_HB = "Q01";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_HB_2 = "Q02";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_KOCHA = "K01";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_PRESC = "D21";
    /** 教材情報 判定種別 */
    public static final String DEC_TYPE_PRESC_2 = "D22";

    /** ラインアップ種別 */
    public static final String LINE_UP_CODE = "ZM";

    /** 完了ステータス 正常 */
    public static final String COMPLETE_NORMAL = "00";

    /** 完了ステータス 警告 */
    public static final String COMPLETE_WARNING = "02";

    /** 完了ステータス 異常 */
    public static final String COMPLETE_ABNORMAL = "01";

    /** IF-053通信レスポンス */
    protected PostResponse mPostResponse;

    /** 同期Latch */
    protected CountDownLatch mCountDownLatch;
    /**
     * Read once in the constructor from TabletInfo, with Build.SERIAL passed in, and written into
     * the serialNum element of every request body.
     */
    private final String serial;

    /**
     * コンストラクタ
     * 
     * @param activity Activity
     * @param sbox ISbox
     * @param listener CommListener
     */
    public ContractInquiryIF053Logic(Activity activity, ISbox sbox, CommListener listener) {
        super(activity, sbox, listener);
        serial = TabletInfo.getSerial(activity, Build.SERIAL);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onResponse(jp.co.norvivel.
     * touch.util.http.Response)
     */
    @Override
    public void onResponse(Response response) {
        // Only a PostResponse is stored; any other response type still releases the waiting thread
        // but leaves mPostResponse unchanged.
        if (response instanceof PostResponse) {
            mPostResponse = (PostResponse) response;
        }
        // Counting down wakes the thread blocked in postRequest; the null check covers callbacks
        // that arrive before any request has created a latch.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onError(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onError(Request request) {
        // Releases the waiting thread without storing a response, so the outcome is judged later
        // in recvResponse.
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onCancelled(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onCancelled(Request request) {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#postRequest(jp.co.norvivel
     * .touch.util.http.HttpThread, jp.co.norvivel.touch.setuplogin.dto.ParameterDto)
     */
    public boolean postRequest(HttpThread httpThread, ParameterDto param) {
        try {
            // The session key and header name from mSbox become a single request header, keyName:
            // cloudAuth.
            String cloudAuth = getHbSessionKey(mSbox, true);
            String keyName = getHbSessionHeaderName(mSbox, true);

            // The latch is created before the request is posted; a callback that fired while it
            // was still null would skip countDown and leave await blocked.
            mCountDownLatch = new CountDownLatch(1);
            XmlPostRequest postRequest = new XmlPostRequest();

            // 会員サイトURL
            String siteUrl = new UrlUtil().getUrlMemberIF053(getContext());

            postRequest.url = new URL(siteUrl);
            postRequest.requestProperty.put(keyName, cloudAuth);
            // createXmlMemberSiteShippedInfoRequestBody returns null if serialization threw, so
            // the request may carry no body.
            postRequest.textRequest = createXmlMemberSiteShippedInfoRequestBody();
            // 送信
            httpThread.postRequest(postRequest);
            // Blocks until one callback counts down, then returns true even if the request failed;
            // success or failure is decided by recvResponse.
            mCountDownLatch.await();

            return true;
        } catch (Exception ex) {
            // Any exception here, such as a malformed URL or an interrupted await, is reported as
            // error_code_fail_download4 and yields false.
            Logger.e(TAG, "postRequest", ex);
            mListener.onSystemError(this,
                    getString(R.string.error_code_fail_download4));
            return false;
        }
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#recvResponse(jp.co.norvivel.
     * touch.setuplogin.dto.ParameterDto)
     */
    public boolean recvResponse(ParameterDto param) {
        // A null response means no PostResponse arrived, for example after onError or onCancelled,
        // and is reported as a network error; a non-success status or an empty body is reported as
        // a system error.
        if (mPostResponse == null) {
            mListener.onNetworkError(this);
            return false;
        } else if (!mPostResponse.isSuccess() ||
                TextUtils.isEmpty(mPostResponse.textResponse)) {
            Logger.d(TAG, "responseCode:", mPostResponse.responseCode);
            mListener
                    .onSystemError(this, getString(R.string.error_code_fail_download4));
            return false;
        }

        Logger.d(TAG, "recvResponse", mPostResponse.textResponse);

        // XMLをMapにパース
        Map<String, ContractDto> contract = parseMemberSiteShippedInfoResponse(mPostResponse.textResponse);
        // An empty map covers a parse exception, a status other than "00", and the case where
        // every contract was dropped on CT2S; all of them report error_code_not_exist_line.
        if (contract == null || contract.isEmpty()) {
            mListener.onSystemError(this,
                    getString(R.string.error_code_not_exist_line));
            return false;
        }

        // The result handed back is a Map of lin to ContractDto.
        param.object = contract;
        return true;
    }

    /**
     * 契約情報(IF-053)用リクエストボディ作成
     * 
     * @return 作成したリクエストボディ
     */
    protected String createXmlMemberSiteShippedInfoRequestBody() {
        // Builds a Request root holding fncNo, productAspectKubun, lineUpCode and decisionTypeKbn,
        // then one decisionTypeList per decision type, then serialNum.
        XmlSerializer serializer = Xml.newSerializer();
        String body = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Request");
            serializer.startTag("", "fncNo");
            serializer.text(FNC_NO);
            serializer.endTag("", "fncNo");
            serializer.startTag("", "productAspectKubun");
            serializer.text(PRODUCT_ASPECT_CLASS);
            serializer.endTag("", "productAspectKubun");
            serializer.startTag("", "lineUpCode");
            serializer.text(LINE_UP_CODE);
            serializer.endTag("", "lineUpCode");
            serializer.startTag("", "decisionTypeKbn");
            serializer.text(TEXTBOOK_INFO);
            serializer.endTag("", "decisionTypeKbn");

            // The eight codes are written in this order, each wrapped in its own decisionTypeList
            // element rather than sharing one list element.
            String[] decisionTypes = {
                    DEC_TYPE_DCHA,
                    DEC_TYPE_DCHA_PAPER,
                    DEC_TYPE_DCHA_2,
                    DEC_TYPE_HB,
                    DEC_TYPE_HB_2,
                    DEC_TYPE_KOCHA,
                    DEC_TYPE_PRESC,
                    DEC_TYPE_PRESC_2
            };
            for (String decisionType : decisionTypes) {
                serializer.startTag("", "decisionTypeList");
                serializer.startTag("", "decisionType");
                serializer.text(decisionType);
                serializer.endTag("", "decisionType");
                serializer.endTag("", "decisionTypeList");
            }

            serializer.startTag("", "serialNum");
            serializer.text(serial);
            serializer.endTag("", "serialNum");
            serializer.endTag("", "Request");
            serializer.endDocument();
            serializer.flush();
            body = baos.toString();
        } catch (Exception ex) {
            // On any exception body stays null, and null is returned.
            Logger.e(TAG, "createXmlRequestBody", ex);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        return body;
    }

    /**
     * 契約情報(IF-053)用レスポンス XML解析処理
     * 
     * @param response XML文字列
     * @return 契約情報
     */
    protected Map<String, ContractDto> parseMemberSiteShippedInfoResponse(String response) {
        // The parser is flat: it remembers the name of the last start tag and reads each text
        // event by that name, regardless of how deeply the element is nested.
        Map<String, ContractDto> contractMaps = new HashMap<String, ContractDto>();
        String sttCd = "";
        String errCd = "";
        SparseArray<ContractDto> contractList = new SparseArray<ContractDto>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            int eType = parser.getEventType();
            String tag = "";
            // aryIdx groups fields into contracts: each lin, yar, gnnCd or zemiKbn goes to the
            // ContractDto of the most recent aryIdx value, so fields that arrive before any aryIdx
            // land in index 0. For example, aryIdx 0, lin A, aryIdx 1, lin B yields two objects.
            int aryIdx = 0;

            ContractDto contractDto;

            while (eType != XmlPullParser.END_DOCUMENT) {
                switch (eType) {
                    case XmlPullParser.START_TAG:
                        // 開始タグの場合
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // テキストの場合
                        if ("result".equals(tag)) {
                            // 何もしない。
                        } else if ("sttCd".equals(tag)) {
                            sttCd = parser.getText();
                        } else if ("errCd".equals(tag)) {
                            errCd = parser.getText();
                        } else if ("errMsg".equals(tag)) {
                            // 何もしない。
                        } else if ("fncDecNo".equals(tag)) {
                            // 何もしない。
                        } else if ("periodPrdCttBean".equals(tag)) {
                            // 何もしない。
                        } else if ("aryIdx".equals(tag)) {
                            // A non-numeric aryIdx throws NumberFormatException, which is caught
                            // below and empties the result.
                            aryIdx = Integer.parseInt(parser.getText());
                        } else if ("lin".equals(tag)
                                || "yar".equals(tag)
                                || "gnnCd".equals(tag)
                                || "zemiKbn".equals(tag)) {
                            contractDto = contractList.get(aryIdx);
                            if (contractDto == null) {
                                contractDto = new ContractDto();
                            }
                            // タグ名と同名のフィールドに値を設定する
                            contractDto.getClass().getField(tag).set(contractDto, parser.getText());
                            // Registers a newly created object; for an existing one the put just
                            // replaces the entry with the same object.
                            contractList.put(aryIdx, contractDto);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // 終了タグの場合
                        tag = "";
                        break;
                    default:
                        break;
                }
                eType = parser.next();

            }

            // SparseArray iterates in ascending key order, so contracts are processed by
            // increasing aryIdx.
            for (int i = 0, size = contractList.size() ; i < size ; i++) {
                ContractDto dto = contractList.valueAt(i);

                // 「前・中ゼミ継続」は「小ゼミ」として処理する
                if ("PRE_CHU_ZEMI_KEIZOKU".equals(dto.zemiKbn)) {
                    dto.zemiKbn = "SHO_ZEMI";
                }

                String contractStatus = dto.lin + ":" + dto.gnnCd + ":" + dto.yar + ":" + dto.zemiKbn;

                // CT2Sでは小ゼミ・前小ゼミの契約を除外する
                if (isModelCT2S()
                        && ("SHO_ZEMI".equals(dto.zemiKbn) || "PRE_SHO_ZEMI".equals(dto.zemiKbn))) {
                    Logger.d(TAG, "Excluded in this CT2S.", contractStatus);

                } else {
                    // 契約を追加
                    Logger.d(TAG,
                            "parseMemberSiteContractInfoResponse contract add:",
                            contractStatus);
                    // Keyed by lin, so when two contracts share a lin the one with the higher
                    // aryIdx replaces the earlier one.
                    contractMaps.put(dto.lin, dto);
                }
            }

        } catch (Exception ex) {
            Logger.e(TAG, "parseMemberSiteContractInfoResponse", ex);
            // Any exception discards whatever was parsed so far.
            contractMaps.clear();
        }

        // Checked even after a successful parse. sttCd starts as "", so a response with no sttCd
        // element also yields an empty map.
        if (!COMPLETE_NORMAL.equals(sttCd)) {
            // 正常完了以外の場合
            Logger.d(TAG, "parseMemberSiteContractInfoResponse sttCd:" + sttCd
                    + ", errCd:" + errCd);
            contractMaps.clear();
        }
        return contractMaps;
    }
}

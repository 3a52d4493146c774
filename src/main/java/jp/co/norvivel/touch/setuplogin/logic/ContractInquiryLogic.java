/*
 * Combines two contract inquiries. IF-053 runs first, and if any of its contracts has zemiKbn
 * SHO_ZEMI, IF-051 runs to settle the grade of those contracts. postRequest only keeps the
 * HttpThread; recvResponse does the network work by running each sub-logic's postRequest and
 * recvResponse through requestInquiry. mLogic points at the sub-logic in flight, so HTTP callbacks
 * are forwarded to it. The result is a list of "lin:gnnCd:yar:zemiKbn" strings in param.object.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.dto.ContractDto;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;

/**
 * 契約情報(IF-051/053)取得処理クラス<br>
 * IF-053で契約情報を取得し、小ゼミの契約を含む場合は<br>
 * IF-051で取得した契約情報を使用する。<br>
 *
 */
public class ContractInquiryLogic extends CommBaseLogic {

    /** ログ出力用TAG */
    private static final String TAG = "ContractInquiryLogic";

    /** HTTPリクエストスレッド */
    protected HttpThread mThread = null;

    /** 契約情報(IF-051)ロジック */
    protected ContractInquiryIF051Logic mIF051Logic;
    /** 契約情報(IF-053)ロジック */
    protected ContractInquiryIF053Logic mIF053Logic;

    /** 通信中ロジック */
    protected CommBaseLogic mLogic = null;

    /**
     * コンストラクタ
     * 
     * @param activity Activity
     * @param sbox ISbox
     * @param listener CommListener
     */
    public ContractInquiryLogic(Activity activity, ISbox sbox, CommListener listener) {
        super(activity, sbox, listener);
        // With mLogic null, callbacks that arrive before any inquiry starts are dropped.
        mLogic = null;
        
        // Both sub-logics get the same listener, so their network and system errors go to the
        // caller directly, and this class only returns false.
        mIF051Logic = new ContractInquiryIF051Logic(activity, sbox, listener);
        
        mIF053Logic = new ContractInquiryIF053Logic(activity, sbox, listener);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Destroys both sub-logics and clears the thread and in-flight references.
        super.onDestroy();
        mThread = null;
        mLogic = null;
        if (mIF051Logic != null) {
            mIF051Logic.onDestroy();
            mIF051Logic = null;
        }

        if (mIF053Logic != null) {
            mIF053Logic.onDestroy();
            mIF053Logic = null;
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onResponse(jp.co.norvivel.
     * touch.util.http.Response)
     */
    @Override
    public void onResponse(Response response) {
        // Forwards to the sub-logic whose request is pending, which counts down its own latch.
        if (mLogic != null) {
            mLogic.onResponse(response);
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onError(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onError(Request request) {
        if (mLogic != null) {
            mLogic.onError(request);
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onCancelled(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onCancelled(Request request) {
        if (mLogic != null) {
            mLogic.onCancelled(request);
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#postRequest(jp.co.norvivel
     * .touch.util.http.HttpThread, jp.co.norvivel.touch.setuplogin.dto.ParameterDto)
     */
    public boolean postRequest(HttpThread httpThread, ParameterDto param) {
        // Sends nothing and always returns true; the stored thread is used later by
        // requestInquiry.
        mThread = httpThread;
        return true;
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#recvResponse(jp.co.norvivel.
     * touch.setuplogin.dto.ParameterDto)
     */
    public boolean recvResponse(ParameterDto param) {
        List<String> contractList = new ArrayList<String>();

        Map<String, ContractDto> contract = null;

        // 契約を取得
        contract = requestInquiry(mIF053Logic);
        if (contract == null) {
            return false;
        }

        // 小ゼミ契約する場合は、契約状態を取得し直し学年を決める
        if (containsShoZemi(contract)) {
            Map<String, ContractDto> shoZemiContract = requestInquiry(mIF051Logic);
            if (shoZemiContract == null) {
                return false;
            }

            // Y学年で契約している小ゼミの場合、IF-053の学年を使用する
            for (ContractDto baseContact : contract.values()) {
                // Only SHO_ZEMI contracts whose lin also appears in the IF-051 result are added.
                // One without an IF-051 match is left out of the list, because the loop below
                // skips every SHO_ZEMI entry.
                if (!"SHO_ZEMI".equals(baseContact.zemiKbn)
                        || !shoZemiContract.containsKey(baseContact.lin)) {
                    continue;
                }

                ContractDto putContract = shoZemiContract.get(baseContact.lin);
                String contractStatus;
                // lin, yar and zemiKbn always come from IF-051. gnnCd comes from IF-053 only when
                // IF-051's starts with "Y": IF-051 "Y1" and IF-053 "E3" give "E3", while IF-051
                // "E4" is used as it stands.
                if (putContract.gnnCd.startsWith("Y")) {
                    contractStatus = putContract.lin + ":" + baseContact.gnnCd
                            + ":" + putContract.yar + ":" + putContract.zemiKbn;
                } else {
                    contractStatus = putContract.lin + ":" + putContract.gnnCd
                            + ":" + putContract.yar + ":" + putContract.zemiKbn;
                }
                Logger.d(TAG, "recvResponse contract add: " + contractStatus);
                contractList.add(contractStatus);
            }
        }

        // その他の契約情報を取得
        for (ContractDto contact : contract.values()) {
            if ("SHO_ZEMI".equals(contact.zemiKbn)) {
                continue;
            }

            String contractStatus = contact.lin + ":" + contact.gnnCd + ":"
                    + contact.yar + ":" + contact.zemiKbn;
            Logger.d(TAG, "recvResponse contract add: " + contractStatus);
            contractList.add(contractStatus);
        }

        // Unlike the sub-logics, which return a Map, the result here is a List of strings.
        param.object = contractList;
        return true;
    }

    /**
     * 指定された契約情報のいずれかに小ゼミの契約状態が含まれるか否かを判定
     * 
     * @param contractMaps 契約情報
     * @return 小ゼミを含む場合はtrue(含まない場合はfalse)
     */
    protected boolean containsShoZemi(Map<String, ContractDto> contractMaps) {
        // Only the exact value SHO_ZEMI counts; PRE_SHO_ZEMI does not trigger the IF-051 request.
        for (ContractDto dto : contractMaps.values()) {
            if ("SHO_ZEMI".equals(dto.zemiKbn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定された契約情報のいずれかに講座の契約状態が含まれるか否かを判定
     * 
     * @param contractMaps 契約情報
     * @return 講座を含む場合はtrue(含まない場合はfalse)
     */
    protected boolean containsKocha(Map<String, ContractDto> contractMaps) {
        // Tests for zemiKbn YOU_ZEMI.
        for (ContractDto dto : contractMaps.values()) {
            if ("YOU_ZEMI".equals(dto.zemiKbn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * IFリクエスト
     * 
     * @param logic リクエストするIFを管理するロジック
     * @return 契約情報Map
     */
    @SuppressWarnings("unchecked")
    protected Map<String, ContractDto> requestInquiry(CommBaseLogic logic) {
        // mLogic is set before posting so the thread's callbacks reach this sub-logic. null is
        // returned if either step fails, and otherwise param.object is cast unchecked through
        // autoCast.
        Map<String, ContractDto> result = null;
        mLogic = logic;
        ParameterDto param = new ParameterDto();
        if (mLogic.postRequest(mThread, param)) {
            if (!mLogic.recvResponse(param)) {
                // エラー
                return result;
            }
        } else {
            // エラー
            return result;
        }
        result = autoCast(param.object);
        return result;
    }

}

/*
 * Chooses, once in the constructor, which cookie-fetching logic to run from the "zemiKbn" string
 * in default shared preferences, then passes all work on to it. Every HTTP callback and both
 * processing steps, postRequest then recvResponse, are forwarded to the single delegate held in
 * mLogic. The delegate is built with this object as its listener, so its progress and error
 * reports come back here and are re-sent to this object's own listener with this wrapper as the
 * source. After onDestroy the delegate is dropped: the callbacks then do nothing and the two steps
 * return true.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;

/**
 * 自宅学習用の認証Cookie を取得する
 * コースによって呼び出すロジックが違う
 */
public class GetAuthCookieLogic extends CommBaseLogic implements CommBaseLogic.CommListener {

    // 実処理実行クラス
    protected CommBaseLogic mLogic = null;

    /**
     * コンストラクタ
     *
     * @param activity  UI状態を取得するのに必要、不要になったら破棄するので GC対象にはならない
     * @param dbox      データボックスアクセス用
     * @param listener  コールバック
     */
    public GetAuthCookieLogic(Activity activity, ISbox dbox, CommListener listener) {
        super(activity, dbox, listener);

        // コースに合わせて 実行クラスを作成
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key gives null, which matches no case below, so the other-course logic is
        // chosen; putting the literal first in each equals call keeps null from throwing.
        String zemiKbn = pref.getString("zemiKbn", null);
        if ("SHO_ZEMI".equals(zemiKbn)
                || "PRE_SHO_ZEMI".equals(zemiKbn)) {
            // これからしょうゼミ　Or　しょうゼミ
            mLogic = new GetDchaAuthCookieLogic(activity, dbox, this);
        } else if ("YOU_ZEMI".equals(zemiKbn)
                || "PRESCHOOL".equals(zemiKbn)) {
            // ようゼミ　Or　幼児
            mLogic = new GetKochaAuthCookieLogic(activity, dbox, this);
        } else {
            // その他コース
            mLogic = new GetHbAuthCookieLogic(activity, dbox, this);
        }
    }

    /**
     * 破棄する際に呼ぶ メモリリークに注意
     */
    public void onDestroy() {
        super.onDestroy();
        if (mLogic != null) {
            mLogic.onDestroy();
            // Clearing the reference turns later calls into no-ops and keeps a second onDestroy
            // from destroying the delegate again.
            mLogic = null;
        }
    }

    /**
     * 処理成功通知を各ロジックに回す
     */
    public void onResponse(Response response) {
        if (mLogic != null) {
            mLogic.onResponse(response);
        }
    }

    /**
     * 処理失敗通知を各ロジックに回す
     */
    public void onError(Request req) {
        if (mLogic != null) {
            mLogic.onError(req);
        }
    }

    /**
     * 処理キャンセル通知を各ロジックに回す
     */
    public void onCancelled(Request req) {
        if (mLogic != null) {
            mLogic.onCancelled(req);
        }
    }

    /**
     * 事前実処理を各ロジックに回す
     */
    public boolean postRequest(HttpThread httpThread, ParameterDto dto) {
        // The result starts as true so that, once no delegate is held, the step still reports
        // success.
        boolean ret = true;
        if (mLogic != null) {
            ret = mLogic.postRequest(httpThread, dto);
        }
        return ret;
    }

    /**
     * 通信完了後実処理を各ロジックに回す
     */
    public boolean recvResponse(ParameterDto dto) {
        boolean ret = true;
        if (mLogic != null) {
            ret = mLogic.recvResponse(dto);
        }
        return ret;
    }

    /**
     * ロジック用コールバック リスナー各ロジックからのコールバックを受け取って、
     * 呼び出し元にまた通知する
     */
    public void onPublishProgress(Integer value) {
        mListener.onPublishProgress(value);
    }

    /**
     * The reporting logic passed in is ignored and this wrapper is reported instead, so the caller
     * sees the object it created as the source; the two methods below do the same.
     */
    public void onNetworkError(CommBaseLogic commBaseLogic) {
        mListener.onNetworkError(this);
    }

    public void onSystemError(CommBaseLogic commBaseLogic, String errCode) {
        mListener.onSystemError(this, errCode);
    }

    public void onServerError(CommBaseLogic commBaseLogic, String code, String message) {
        mListener.onServerError(this, code, message);
    }
}

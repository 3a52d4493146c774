/*
 * Provides the shared base for the setup-login communication logics. It holds the shared box
 * (mSbox) and a CommListener, and declares the contract that subclasses fill in. A subclass's
 * postRequest sends through an HttpThread, the ResponseListener callbacks (onResponse, onError,
 * onCancelled) report the outcome, and recvResponse then turns that outcome into data on the
 * ParameterDto or reports a failure through the listener. The protected helpers read login values
 * from the shared box: line, grade code, cookie, CDN root, and session header names and ids held
 * as JSON arrays. Each helper logs any exception and returns null or false instead of throwing.
 * Static utilities cover device model checks, an unchecked cast and progress scaling.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.net.URL;
import java.util.EventListener;
import java.util.List;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;
import jp.co.norvivel.touch.util.http.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通信処理の基底クラス.
 *
 */
public abstract class CommBaseLogic extends AbstractLogic implements ResponseListener {
    /**
     * 共有コンテント. ログインCookie.
     */
    public static final String SBOX_COOKIE = "cookie";
    /** 共有コンテント. ライン. */
    public static final String SBOX_LINE = "line";
    /** 共有コンテント. 会員ID. */
    public static final String SBOX_USER_ID = "user_id";
    /** 共有コンテント. セッション. */
    public static final String SBOX_SESSION_KEY = "session";
    /** 共有コンテント. HomeBaseセッション. */
    public static final String SBOX_HB_SESSION_KEY = "hb_session";
    /** 共有コンテント. 認証券. */
    public static final String SBOX_AUTH_KEY = "auth_key";
    /** 共有コンテント. HomeBase認証券. */
    public static final String SBOX_HB_AUTH_KEY = "hb_auth_key";
    /** 共有コンテント. cdnルートURL. */
    public static final String SBOX_CDNROOTURL = "cdn_root_url";
    /** 共有コンテント. 学年コード. */
    public static final String SBOX_GRADE_CODE = "grade_code";

    /** 認証セッションパラメータ. セッションID. */
    public static final String AUTH_SESSION_ID = "id";
    /** 認証セッションパラメータ. セッション名. */
    public static final String AUTH_SESSION_NAME = "name";
    /** 認証セッションパラメータ. 暗号化有無. */
    public static final String AUTH_SESSION_SECURE = "secure";
    /** 認証セッションパラメータ. 更新日時. */
    public static final String AUTH_SESSION_UPDATETIME = "updatetime";
    /** 認証セッションパラメータ. 暗号化パラメータ. true.  */
    public static final String AUTH_SESSION_TRUE = "true";
    /** 認証セッションパラメータ. 暗号化パラメータ. false. */
    public static final String AUTH_SESSION_FALSE = "false";

    /** 共有プリファレンス キー. ゼミ区分. */
    public static final String PREF_ZEMI_KBN_KEY = "zemiKbn";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_SHO = "SHO_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_CHU = "CHU_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_KOU = "KOU_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_KOCHA = "YOU_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_PRE_CHU = "PRE_CHU_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_PRESC = "PRESCHOOL";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_PRE_SHO = "PRE_SHO_ZEMI";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_CHU_SOTSUGYO = "CHU_ZEMI_SOTSUGYO";
    /** ゼミ区分. */
    public static final String ZEMI_KBN_PRE_CHU_KEIZOKU = "PRE_CHU_ZEMI_KEIZOKU";


    /**
     * コンストラクタ.
     *
     * @param activity アクティビティ
     * @param sbox     TC共有コンテント
     * @param listener 通信完了イベントリスナ
     */
    public CommBaseLogic(Activity activity, ISbox sbox,
                         CommListener listener) {
        // The box and listener are stored here for subclasses to use; the helpers below take the
        // box as a parameter, so callers pass mSbox explicitly.
        super(activity);
        mSbox = sbox;
        mListener = listener;
    }

    /**
     * 終了処理.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the logic holds no listener, so subclasses that call mListener must not do so
        // once the logic is destroyed.
        mListener = null;
    }

    /**
     * 通信イベントリスナ.
     */
    public interface CommListener extends EventListener {

        /**
         * 通信進捗発行.
         *
         * @param progress 進捗
         */
        public void onPublishProgress(Integer progress);

        /**
         * ネットワークエラー.
         *
         * @param logic 通信ロジック
         */
        public void onNetworkError(CommBaseLogic logic);

        /**
         * サーバエラー.
         *
         * @param logic     通信ロジック
         * @param errorCode エラーコード
         * @param message   メッセージ
         */
        public void onServerError(CommBaseLogic logic, String errorCode,
                                  String message);

        /**
         * システムエラー.
         *
         * @param logic   通信ロジック
         * @param message メッセージ
         */
        public void onSystemError(CommBaseLogic logic, String message);
    }

    /** 通信完了イベントリスナ. */
    protected CommListener mListener;

    /* ********************************************************* abstract */

    /**
     * リクエストの実行.
     *
     * @param thread    スレッド
     * @param dto       画面の入出力データ
     * @return true/false
     */
    abstract public boolean postRequest(HttpThread thread, ParameterDto dto);

    /**
     * レスポンスの受信.
     *
     * @param dto       画面の入出力データ
     * @return true/false
     */
    abstract public boolean recvResponse(ParameterDto dto);

    /**
     * 通信結果の取得.
     *
     * @param response レスポンス情報
     */
    abstract public void onResponse(Response response);

    /**
     * エラーの取得
     *
     * @param request リクエスト情報
     */
    abstract public void onError(Request request);

    /**
     * キャンセルの取得
     *
     * @param request リクエスト情報
     */
    abstract public void onCancelled(Request request);

    /* ********************************************************* helper */

    /**
     *
     * ローカルファイルから保存ラインを取得.
     *
     * @param sbox            TC共有コンテント
     *
     * @return ライン
     */
    protected String getLineFromLocal(ISbox sbox) {
        Logger.d(activity, "getLineFromLocal");
        String line = null;
        try {
            // Any failure reading the box, such as a missing key or a box error, is logged and
            // yields null, so callers must treat null as "no line stored".
            line = sbox.getStringValue(SBOX_LINE);
        } catch (Exception e) {
            Logger.e(activity, "getLineFromLocal", e);
        }
        Logger.d(activity, "getLineFromLocal value:" + line);
        return line;
    }

    /**
     * ローカルファイルから保存学年コードを取得.
     *
     * @param sbox            TC共有コンテント
     *
     * @return 学年コード
     */
    protected String getGnnCdFromLocal(ISbox sbox) {
        Logger.d(activity, "getGnnCdFromLocal");
        String gnnCd = null;
        try {
            // Same pattern as the line lookup: a read error gives null rather than an exception.
            gnnCd = sbox.getStringValue(SBOX_GRADE_CODE);
        } catch (Exception e) {
            Logger.e(activity, "getGnnCdFromLocal", e);
        }
        Logger.d(activity, "getGnnCdFromLocal gnnCd:" + gnnCd);
        return gnnCd;
    }

    /**
     * ローカルファイルからCookieを取得
     *
     * @param sbox TC共有コンテント
     * @return Cookie
     */
    protected String getCookieFromLocal(ISbox sbox) {
        Logger.d(activity, "getCookieFromLocal");
        String cookie = null;

        try {
            // The stored value is a Set-Cookie style string that HttpCookie can parse, possibly
            // describing several cookies.
            String cookieStr = sbox.getStringValue(SBOX_COOKIE);
            Logger.d(activity, "getCookieFromLocal cookieStr exists:" + (cookieStr != null));

            // Cookie有効期限チェック
            if(cookieStr != null) {
                try {
                    // First pass, expiry check only: if any cookie in the list has expired, the
                    // whole stored login is treated as absent and null is returned.
                    List<HttpCookie> cookies = HttpCookie.parse(cookieStr);
                    for(HttpCookie tmpCookie : cookies) {
                        if(tmpCookie.hasExpired()) {
                            Logger.d(activity, "getCookieFromLocal cookie expired");
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure here is logged but not fatal; the second parse below will
                    // usually fail the same way and end in the outer catch, giving null.
                    Logger.d(activity, "getCookieFromLocal Cookie parse Exception:" + e);
                }
            }

            if(cookieStr != null) {
                List<HttpCookie> cookies = HttpCookie.parse(cookieStr);
                // Only the first parsed cookie is sent; attributes such as path or expiry are
                // dropped.
                HttpCookie cookieItem = cookies.get(0);
                String cookieName = cookieItem.getName();
                String cookieValue = cookieItem.getValue();
                Logger.d(activity, "getCookieFromLocal cookieName:" + cookieName);
                // The result is a request-header fragment, for example name "sid" with value "abc"
                // gives "sid=abc;".
                cookie = cookieName + "=" + cookieValue + ";";
            }
        } catch (Exception e) {
            // This catches read errors and a failing second parse, so the method returns null
            // instead of throwing.
            Logger.e(activity, "getCookieFromLocal", e);
        }

        Logger.d(activity, "getCookieFromLocal cookie exists:" + (cookie != null));
        return cookie;
    }

    /**
     * CDNからリソースを取得するための URL を取得する
     *
     * @param sbox TC共有コンテント
     * @param path リソースのパス。CDNルート配下のパス名 (ex: foo/bar.png, cn-js/android/...)
     * @return URL
     */
    protected URL getCdnUrl(ISbox sbox, String path){
        Logger.d(activity, "getCdnUrl path:" + path);
        URL url = null;
        String pathStr = "";
        // A null path is treated as empty, giving the root followed by a single "/".
        if(path != null){
            pathStr = path;
        }
        try {
            String cdnUrlStr = sbox.getStringValue(SBOX_CDNROOTURL);
            // Without a stored CDN root no URL can be built, so null is returned before any string
            // work.
            if(TextUtils.isEmpty(cdnUrlStr)) {
                return null;
            }
            // 末尾の"/"を除去
            if (cdnUrlStr.endsWith("/")) {
                // Exactly one trailing slash is removed from the root and one leading slash from
                // the path, so joining with "/" gives a single separator: root "r/" with path
                // "/foo/bar.png" becomes "r/foo/bar.png".
                cdnUrlStr = cdnUrlStr.substring(0, (cdnUrlStr.length() - 1));
            }
            // ex: "foo/bar.png"
            if (pathStr.startsWith("/")) {
                pathStr = pathStr.substring(1);
            }
            // A malformed result makes the URL constructor throw; the catch below logs it and null
            // is returned.
            url = new URL(cdnUrlStr + "/" + pathStr);
        } catch (Exception e) {
            Logger.e(activity, "getCdnUrl", e);
        }
        return url;
    }

    /**
     * SBOXから暗号化の有無によるコネクションセッションキーを取得
     *
     * @param sbox            TC共有コンテント
     * @param secure          暗号化の有無
     *
     * @return コネクションセッションキー
     */
    protected String getSessionKey(ISbox sbox, boolean secure) {
        Logger.d(activity, "getSessionKey secure:" + secure);
        String key = null;
        try {
            // The session entry is a JSON array of objects, each holding id, name and secure
            // fields. This lookup returns the id of the first complete entry whose secure string
            // matches the flag.
            String sessionsStr = sbox.getArrayValues(SBOX_SESSION_KEY);
            JSONArray sessions = new JSONArray(sessionsStr);
            for(int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                // 各項目存在チェック
                if(!session.has(AUTH_SESSION_SECURE) || !session.has(AUTH_SESSION_NAME) || !session.has(AUTH_SESSION_ID)) {
                    continue;
                }
                // The secure field is compared as a string, so only the exact texts "true" and
                // "false" match; any other value, or a boolean stored as JSON true, is never
                // selected. For example, with secure=true and entries
                // [{secure:"false",…},{secure:"true",id:"B",…}], the loop skips the first entry
                // and returns "B".
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_TRUE) && secure) {
                    key = session.getString(AUTH_SESSION_ID);
                    break;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_FALSE) && !secure) {
                    key = session.getString(AUTH_SESSION_ID);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(activity, "getSessionKey", e);
        }

        // Null means no matching entry, a missing or unparsable array, or a box error; callers
        // cannot tell these cases apart.
        return key;
    }

    /**
     * SBOXから暗号化の有無によるコネクションセッションHeader名を取得
     *
     * @param sbox            TC共有コンテント
     * @param secure          暗号化の有無
     *
     * @return コネクションセッションHeader名
     */
    protected String getSessionHeaderName(ISbox sbox, boolean secure) {
        Logger.d(activity, "getSessionHeaderName secure:" + secure);
        String headerName = null;
        try {
            // Uses the same selection as getSessionKey but returns the name field. Called with the
            // same flag, both return values from the same array entry, forming a header name and
            // value pair.
            String sessionsStr = sbox.getArrayValues(SBOX_SESSION_KEY);
            JSONArray sessions = new JSONArray(sessionsStr);
            for(int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                // 各項目存在チェック
                if(!session.has(AUTH_SESSION_SECURE) || !session.has(AUTH_SESSION_NAME) || !session.has(AUTH_SESSION_ID)) {
                    continue;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_TRUE) && secure) {
                    headerName = session.getString(AUTH_SESSION_NAME);
                    break;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_FALSE) && !secure) {
                    headerName = session.getString(AUTH_SESSION_NAME);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(activity, "getSessionHeaderName", e);
        }
        return headerName;
    }

    /**
     * SBOXから暗号化の有無によるHBコネクションセッションキーを取得
     *
     * @param sbox            TC共有コンテント
     * @param secure          暗号化の有無
     *
     * @return コネクションセッションキー
     */
    protected String getHbSessionKey(ISbox sbox, boolean secure) {
        Logger.d(activity, "getSessionKey secure:" + secure);
        String key = null;
        try {
            // Same lookup as getSessionKey, but reads the HomeBase session array stored under
            // hb_session.
            String sessionsStr = sbox.getArrayValues(SBOX_HB_SESSION_KEY);
            JSONArray sessions = new JSONArray(sessionsStr);
            for(int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                // 各項目存在チェック
                if(!session.has(AUTH_SESSION_SECURE) || !session.has(AUTH_SESSION_NAME) || !session.has(AUTH_SESSION_ID)) {
                    continue;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_TRUE) && secure) {
                    key = session.getString(AUTH_SESSION_ID);
                    break;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_FALSE) && !secure) {
                    key = session.getString(AUTH_SESSION_ID);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(activity, "getSessionKey", e);
        }

        return key;
    }

    /**
     * SBOXから暗号化の有無によるHBコネクションセッションHeader名を取得
     *
     * @param sbox            TC共有コンテント
     * @param secure          暗号化の有無
     *
     * @return コネクションセッションHeader名
     */
    protected String getHbSessionHeaderName(ISbox sbox, boolean secure) {
        Logger.d(activity, "getSessionHeaderName secure:" + secure);
        String headerName = null;
        try {
            // Same lookup as getSessionHeaderName, reading the HomeBase array, so it pairs with
            // getHbSessionKey for the same secure flag.
            String sessionsStr = sbox.getArrayValues(SBOX_HB_SESSION_KEY);
            JSONArray sessions = new JSONArray(sessionsStr);
            for(int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                // 各項目存在チェック
                if(!session.has(AUTH_SESSION_SECURE) || !session.has(AUTH_SESSION_NAME) || !session.has(AUTH_SESSION_ID)) {
                    continue;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_TRUE) && secure) {
                    headerName = session.getString(AUTH_SESSION_NAME);
                    break;
                }
                if(session.getString(AUTH_SESSION_SECURE).equals(AUTH_SESSION_FALSE) && !secure) {
                    headerName = session.getString(AUTH_SESSION_NAME);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(activity, "getSessionHeaderName", e);
        }
        return headerName;
    }

    /**
     * SBOXへCookieを保存.
     *
     * @param sbox TC共有コンテント
     * @param cookie Cookie
     * @return 成否
     */
    protected boolean setAuthCookie(ISbox sbox, String cookie) {
        Logger.d(activity, "setAuthCookie");
        try {
            // The cookie string is stored as given. Whatever is written here is what
            // getCookieFromLocal later parses and checks for expiry.
            sbox.setStringValue(SBOX_COOKIE, cookie);
        } catch (Exception e) {
            Logger.e(activity, "setAuthCookie", e);
            return false;
        }
        return true;
    }

    /** モデルCT2-S. */
    public static final String BUILD_MODEL_CT2S = "TAB-A03-BS";
    /** モデルCT2-K. */
    public static final String BUILD_MODEL_CT2K = "TAB-A03-BR";
    /**
     * 動作機種チェック.
     *
     * @return true/false
     */
    public boolean isModelCT2S() {
        // The constant is the receiver of equals, so a null Build.MODEL simply gives false.
        return BUILD_MODEL_CT2S.equals(Build.MODEL);
    }
    /**
     * 動作機種チェック.
     *
     * @return true/false
     */
    public boolean isModelCT2K() {
        return BUILD_MODEL_CT2K.equals(Build.MODEL);
    }

    /**
     * castTo.
     *
     * @param value value
     * @return castObject
     */
    public static <T> T autoCast(Object value) {
        // The cast is unchecked and erased at runtime, so a wrong type is not caught here; a
        // ClassCastException appears only where the caller assigns or uses the result.
        @SuppressWarnings("unchecked")
        T lastValue = (T) value;
        return lastValue;
    }

    /**
     * 進捗値計算.
     *
     * @param initProgress 初期進捗値
     * @param maxProgress  最大進捗値
     * @param rootNumber   進捗計算ベース数
     * @param currentNumber 進捗計算実数
     * @return 進捗値
     */
    public static int calcProgress(int initProgress, int maxProgress,
                                   int rootNumber, int currentNumber) {
        // A zero base would divide by zero, so the initial value is returned unchanged.
        if (rootNumber == 0) {
            return initProgress;
        }
        // The current-to-base ratio scales the span above the initial value and is truncated
        // toward zero. For example, init 10, max 90, base 4 and current 1 give 10 + (int)(80 ×
        // 0.25) = 30.
        return initProgress
                + (int) (((maxProgress - initProgress) * ((float) currentNumber / rootNumber)));
    }

    /**
     * シェアード　Sbox.
     */
    protected ISbox mSbox;
}

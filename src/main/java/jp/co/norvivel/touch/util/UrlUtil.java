package jp.co.norvivel.touch.util;

import android.content.Context;

import jp.co.norvivel.touch.setuplogin.R;

/**
 * 接続先URL. 値は文字列リソースの設定から取得する.
 *
 */
public class UrlUtil {

    /**
     * ログインURL.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlLogin(Context context) {
        return context.getString(R.string.url_login);
    }

    /**
     * 会員サイト契約情報取得(IF-051)URL.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlMemberIF051(Context context) {
        return context.getString(R.string.url_member_if051);
    }

    /**
     * 会員サイト契約情報取得(IF-053)URL.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlMemberIF053(Context context) {
        return context.getString(R.string.url_member_if053);
    }

    /**
     * CDN URL. 末尾は"/"でパスを続ける.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlAkamai(Context context) {
        return context.getString(R.string.url_akamai);
    }

    /**
     * Dchaトークン取得URL. "?..."のパラメータを続ける.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlDcha(Context context) {
        return context.getString(R.string.url_dcha);
    }

    /**
     * BAE URL. "?..."のパラメータを続ける.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlBae(Context context) {
        return context.getString(R.string.url_bae);
    }

    /**
     * 講座トークン取得URL. 機能電文番号を続ける.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlKocha(Context context) {
        return context.getString(R.string.url_kocha);
    }

    /**
     * 未就学トークン取得URL. 機能電文番号を続ける.
     *
     * @param context コンテキスト
     * @return URL
     */
    public String getUrlPreSc(Context context) {
        return context.getString(R.string.url_presc);
    }
}

package jp.co.norvivel.touch.util.http;

/**
 * HTTP通信結果のリスナ. HttpThread のスレッドから呼ばれる.
 *
 */
public interface ResponseListener {

    /**
     * 通信結果の取得. 応答のステータスに関わらず呼ばれる.
     *
     * @param response レスポンス情報
     */
    void onResponse(Response response);

    /**
     * エラーの取得. 通信できなかった場合に呼ばれる.
     *
     * @param request リクエスト情報
     */
    void onError(Request request);

    /**
     * キャンセルの取得.
     *
     * @param request リクエスト情報
     */
    void onCancelled(Request request);
}

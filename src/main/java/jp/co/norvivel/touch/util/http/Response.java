package jp.co.norvivel.touch.util.http;

/**
 * HTTPレスポンス情報.
 *
 */
public class Response {

    /** HTTPステータスコード. */
    public int responseCode;

    /** Content-Length. 不明な場合は -1. */
    public long contentLength;

    /** 受信サイズ. */
    public long receiveLength;

    /**
     * 成功判定.
     *
     * @return ステータスコードが 2xx の場合 true
     */
    public boolean isSuccess() {
        return responseCode >= 200 && responseCode < 300;
    }
}

package jp.co.norvivel.touch.util.http;

/**
 * POSTのレスポンス情報.
 *
 */
public class PostResponse extends Response {

    /** 本文. */
    public String textResponse;
}

package jp.co.norvivel.touch.util.http;

/**
 * JSON本文の POST リクエスト. レスポンスは PostResponse.
 *
 */
public class JsonPostRequest extends XmlPostRequest {

    @Override
    protected String getContentType() {
        return "application/json; charset=UTF-8";
    }
}

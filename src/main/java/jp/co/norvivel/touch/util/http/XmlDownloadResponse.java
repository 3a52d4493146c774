package jp.co.norvivel.touch.util.http;

/**
 * XMLファイルのレスポンス情報.
 *
 */
public class XmlDownloadResponse extends Response {

    /** XML. */
    public String xmlResponse;
}

/*
 * GET request whose 2xx body is read as UTF-8 text into XmlDownloadResponse.xmlResponse, with
 * receiveLength counting the bytes.
 */
package jp.co.norvivel.touch.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * XMLファイルの GET リクエスト. レスポンスは XmlDownloadResponse.
 *
 */
public class XmlDownloadRequest extends Request {

    @Override
    protected Response createResponse() {
        return new XmlDownloadResponse();
    }

    @Override
    protected void receive(InputStream in, Response response) throws IOException {
        ((XmlDownloadResponse) response).xmlResponse = readText(in, response);
    }
}

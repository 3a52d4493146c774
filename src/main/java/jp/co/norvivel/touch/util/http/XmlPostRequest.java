/*
 * POST request that sends textRequest as UTF-8 under the Content-Type from getContentType, which
 * JsonPostRequest overrides, and reads a 2xx body as UTF-8 into PostResponse.textResponse.
 */
package jp.co.norvivel.touch.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * XML本文の POST リクエスト. レスポンスは PostResponse.
 *
 */
public class XmlPostRequest extends Request {

    /** 本文. */
    public String textRequest;

    /**
     * 本文の Content-Type.
     *
     * @return Content-Type
     */
    protected String getContentType() {
        return "application/xml; charset=UTF-8";
    }

    @Override
    protected void send(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // HttpThread applies requestProperty before send, so this setting replaces any
        // Content-Type given there.
        connection.setRequestProperty("Content-Type", getContentType());
        // With a null textRequest the stream is still opened and closed, which sends an empty
        // body.
        try (OutputStream out = connection.getOutputStream()) {
            if (textRequest != null) {
                out.write(textRequest.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    protected Response createResponse() {
        return new PostResponse();
    }

    @Override
    protected void receive(InputStream in, Response response) throws IOException {
        ((PostResponse) response).textResponse = readText(in, response);
    }
}

package jp.co.norvivel.touch.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTPリクエスト情報. 既定は GET.
 *
 */
public abstract class Request {

    /** URL. */
    public URL url;

    /** リクエストヘッダ. */
    public Map<String, String> requestProperty = new HashMap<String, String>();

    /**
     * 送信. 本文を送る場合に実装する.
     *
     * @param connection コネクション
     * @throws IOException 送信失敗
     */
    protected void send(HttpURLConnection connection) throws IOException {
    }

    /**
     * 種類に応じたレスポンスを作成する.
     *
     * @return レスポンス
     */
    protected abstract Response createResponse();

    /**
     * 成功したレスポンスの本文を受信する.
     *
     * @param in       本文
     * @param response レスポンス
     * @throws IOException 受信失敗
     */
    protected abstract void receive(InputStream in, Response response) throws IOException;

    /**
     * 本文を書き出し、受信サイズを数える.
     *
     * @param in       本文
     * @param out      出力先
     * @param response 受信サイズを設定するレスポンス
     * @throws IOException 受信失敗
     */
    protected static void copy(InputStream in, OutputStream out, Response response)
            throws IOException {
        byte[] buffer = new byte[8192];
        for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
            out.write(buffer, 0, length);
            response.receiveLength += length;
        }
    }

    /**
     * 本文を UTF-8 の文字列として読み、受信サイズを数える.
     *
     * @param in       本文
     * @param response 受信サイズを設定するレスポンス
     * @return 本文
     * @throws IOException 受信失敗
     */
    protected static String readText(InputStream in, Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, response);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}

/*
 * Runs each posted Request on a new thread of its own. It opens the connection, applies the
 * headers, lets the request write its body, then reads status and length; for a 2xx status it lets
 * the request read the body into the response it created. The listener then gets onResponse from
 * that thread, or onError if any of these steps threw.
 */
package jp.co.norvivel.touch.util.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import jp.co.norvivel.touch.util.Logger;

/**
 * HTTP通信スレッド.
 * postRequest で渡されたリクエストを別スレッドで実行し、結果をリスナに通知する.
 *
 */
public class HttpThread {

    /** ログ出力用TAG */
    private static final String TAG = "HttpThread";

    /** 通信結果リスナ */
    private final ResponseListener mListener;

    /**
     * コンストラクタ
     *
     * @param listener 通信結果リスナ
     */
    public HttpThread(ResponseListener listener) {
        mListener = listener;
    }

    /**
     * リクエストを通信スレッドに渡す.
     *
     * @param request リクエスト
     */
    public void postRequest(final Request request) {
        // Each call starts a separate thread, so requests posted one after another may run at the
        // same time.
        new Thread(() -> execute(request), TAG).start();
    }

    /**
     * 通信を実行する. 応答があればステータスに関わらず onResponse、通信できなければ onError を呼ぶ.
     *
     * @param request リクエスト
     */
    private void execute(Request request) {
        Response response;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.url.openConnection();
            for (Map.Entry<String, String> property : request.requestProperty.entrySet()) {
                // 名前か値の無いヘッダは送らない
                if (property.getKey() != null && property.getValue() != null) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            // The body is written before getResponseCode, which is the call that sends the
            // request.
            request.send(connection);

            response = request.createResponse();
            response.responseCode = connection.getResponseCode();
            response.contentLength = connection.getContentLengthLong();
            // For other statuses the body is not read, and the response keeps its empty body
            // fields.
            if (response.isSuccess()) {
                try (InputStream in = connection.getInputStream()) {
                    request.receive(in, response);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "execute " + request.url, e);
            mListener.onError(request);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Called outside the try, so an exception thrown by the listener does not also produce
        // onError.
        mListener.onResponse(response);
    }
}

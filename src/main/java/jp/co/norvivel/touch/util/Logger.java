/*
 * Writes one line per call through android.util.Log at debug or error priority. Values are
 * concatenated with no separator, and a Throwable adds a newline and its stack trace, so d(TAG,
 * "appIdentifier:", id) logs appIdentifier: followed by id. A String tag is used as given; any
 * other object, such as a Context, is replaced by its class's simple name.
 */
package jp.co.norvivel.touch.util;

import android.util.Log;

/**
 * ログ出力.
 * タグはアクティビティ(クラス名を使う)または文字列. 値は連結して出力し、Throwable はスタックトレースを出力する.
 *
 */
public final class Logger {

    private Logger() {
    }

    /**
     * デバッグログ.
     *
     * @param tag    タグ
     * @param values 値
     */
    public static void d(Object tag, Object... values) {
        println(Log.DEBUG, tag, values);
    }

    /**
     * エラーログ.
     *
     * @param tag    タグ
     * @param values 値
     */
    public static void e(Object tag, Object... values) {
        println(Log.ERROR, tag, values);
    }

    private static void println(int priority, Object tag, Object... values) {
        StringBuilder message = new StringBuilder();
        for (Object value : values) {
            if (value instanceof Throwable) {
                message.append('\n').append(Log.getStackTraceString((Throwable) value));
            } else {
                message.append(value);
            }
        }
        String tagName;
        // A null tag becomes the text null.
        if (tag == null || tag instanceof String) {
            tagName = String.valueOf(tag);
        } else {
            tagName = tag.getClass().getSimpleName();
        }
        Log.println(priority, tagName, message.toString());
    }
}

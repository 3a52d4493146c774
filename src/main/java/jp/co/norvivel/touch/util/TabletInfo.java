/*
 * Returns Build.getSerial, or fallback when that call throws (for example a SecurityException,
 * logged with the context's simple class name as tag), gives an empty value or gives
 * Build.UNKNOWN.
 */
package jp.co.norvivel.touch.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * 端末情報.
 *
 */
public final class TabletInfo {

    private TabletInfo() {
    }

    /**
     * 端末のシリアル番号を取得する.
     *
     * @param context  コンテキスト
     * @param fallback 取得できない場合の値
     * @return シリアル番号
     */
    public static String getSerial(Context context, String fallback) {
        String serial = null;
        try {
            serial = Build.getSerial();
        } catch (Exception e) {
            Logger.e(context, "getSerial", e);
        }
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
            return fallback;
        }
        return serial;
    }
}

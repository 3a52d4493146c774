/*
 * A LoginLogic variant that uses app identifier index 1 and redirects two Sbox keys. "auth_key"
 * maps to "hb_auth_key" for string reads and writes, and "session" maps to "hb_session" for array
 * writes. All other keys pass through unchanged. Each RemoteException is swallowed, giving null on
 * reads and a silent skip on writes.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.os.RemoteException;

import jp.co.norvivel.dcha.databox.ISbox;

/**
 * ログインロジック HB
 */
public class LoginHbLogic extends LoginLogic {
    /**
     * コンストラクタ
     * @param activity Context
     * @param sbox Sboxクラス
     * @param cl CommListener
     */
    public LoginHbLogic(Activity activity, ISbox sbox, CommListener cl) {
        super(activity, sbox, cl);
    }

    @Override
    protected String getAppIdentifier(ISbox sbox) {
        String identifier = null;
        try {
            identifier = sbox.getAppIdentifier(1);
        } catch (RemoteException e) {
            // ignore
        }
        return identifier;
    }

    @Override
    protected String getSboxStringValue(ISbox sbox, String key) {
        String value = null;
        try {
            // The key is renamed before the call, so a request for "auth_key" always reads
            // "hb_auth_key" and never the plain key.
            if ("auth_key".equals(key)) {
                key = "hb_auth_key";
            }
            value = sbox.getStringValue(key);
        } catch (RemoteException e) {
            // ignore
        }
        return value;
    }

    @Override
    protected void setSboxStringValue(ISbox sbox, String key, String value) {
        try {
            // The same rename as on reads keeps the written and read keys in step.
            if ("auth_key".equals(key)) {
                key = "hb_auth_key";
            }
            sbox.setStringValue(key, value);
        } catch (RemoteException e) {
            // ignore
        }
    }

    @Override
    protected void setSboxArrayValues(ISbox sbox, String key, String value) {
        try {
            // Only array writes map "session"; string reads and writes of "session" use the plain
            // key.
            if ("session".equals(key)) {
                key = "hb_session";
            }
            sbox.setArrayValues(key, value);
        } catch (RemoteException e) {
            // IGNORE
        }
    }

}

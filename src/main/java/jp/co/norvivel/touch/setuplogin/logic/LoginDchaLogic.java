/*
 * A LoginLogic variant that reads and writes Sbox values under the keys it is given and takes the
 * app identifier at index 0. Every Sbox RemoteException is swallowed: getters then return null,
 * and setters leave the value unwritten.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.os.RemoteException;

import jp.co.norvivel.dcha.databox.ISbox;

/**
 * ログインロジック Dcha
 */
public class LoginDchaLogic extends LoginLogic {

    /**
     * コンストラクタ
     * @param activity Context
     * @param sbox Sboxクラス
     * @param cl CommListener
     */
    public LoginDchaLogic(Activity activity, ISbox sbox, CommListener cl) {
        super(activity, sbox, cl);
    }

    @Override
    protected String getAppIdentifier(ISbox sbox) {
        String identifier = null;
        try {
            // LoginHbLogic asks for index 1 instead.
            identifier = sbox.getAppIdentifier(0);
        } catch (RemoteException e) {
            // ignore
        }
        return identifier;
    }

    @Override
    protected String getSboxStringValue(ISbox sbox, String key) {
        String value = null;
        try {
            value = sbox.getStringValue(key);
        } catch (RemoteException e) {
            // ignore
        }
        return value;
    }

    @Override
    protected void setSboxStringValue(ISbox sbox, String key, String value) {
        try {
            // A failed write is not reported, so callers cannot tell it from a successful one.
            sbox.setStringValue(key, value);
        } catch (RemoteException e) {
            // ignore
        }
    }

    @Override
    protected void setSboxArrayValues(ISbox sbox, String key, String value) {
        try {
            sbox.setArrayValues(key, value);
        } catch (RemoteException e) {
            // IGNORE
        }
    }
}

package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.content.Context;

/**
 * ロジックの基底クラス.
 *
 */
public abstract class AbstractLogic {

    /** アクティビティ. onDestroyで破棄する. */
    protected Activity activity;

    /**
     * コンストラクタ.
     *
     * @param activity アクティビティ
     */
    public AbstractLogic(Activity activity) {
        this.activity = activity;
    }

    /**
     * 終了処理.
     */
    public void onDestroy() {
        activity = null;
    }

    /**
     * コンテキストの取得.
     *
     * @return コンテキスト
     */
    protected Context getContext() {
        return activity;
    }

    /**
     * 文字列リソースの取得.
     *
     * @param resId リソースID
     * @return 文字列
     */
    protected String getString(int resId) {
        return activity.getString(resId);
    }
}

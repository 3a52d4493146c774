/*
 * Binds the data box service and, once it connects, runs a fixed chain of logic steps on a worker
 * thread: a login, a contract inquiry, saving parts of the first contract, a second login, the
 * auth cookie, the CDN root URL and the APK download. All steps share one ParameterDto, whose
 * object field carries a step's output to the code after it: first the contract list, later the
 * list of saved files. Steps report failures and progress through the CommListener callbacks,
 * which this activity moves to the UI thread. mLogic tracks the running step so that onDestroy can
 * end it.
 */
package jp.co.norvivel.touch.setuplogin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic;
import jp.co.norvivel.touch.setuplogin.logic.ContractInquiryLogic;
import jp.co.norvivel.touch.setuplogin.logic.DownloadApkLogic;
import jp.co.norvivel.touch.setuplogin.logic.GetAuthCookieLogic;
import jp.co.norvivel.touch.setuplogin.logic.GetCdnRootUrLogic;
import jp.co.norvivel.touch.setuplogin.logic.LoginDchaLogic;
import jp.co.norvivel.touch.setuplogin.logic.LoginHbLogic;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.http.HttpThread;

/**
 * セットアップログイン画面.
 * データボックスをバインドし、ログインからコースのAPKダウンロードまでをワーカースレッドで順に実行する.
 * 進捗とエラーは画面に表示する.
 */
public class SetupLoginActivity extends Activity
        implements CommBaseLogic.CommListener, ServiceConnection {

    /** ログ出力用TAG */
    private static final String TAG = "SetupLoginActivity";

    /** データボックスサービス パッケージ */
    public static final String SBOX_PACKAGE = "jp.co.norvivel.dcha.databox";
    /** データボックスサービス クラス */
    public static final String SBOX_SERVICE = "jp.co.norvivel.dcha.databox.SboxService";

    /** データボックス */
    protected ISbox mSbox;
    /** 実行中のロジック */
    protected CommBaseLogic mLogic;

    /**
     * Both views are touched only inside runOnUiThread, because the callbacks that update them
     * come from worker threads.
     */
    private ProgressBar mProgressBar;
    private TextView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_login);
        mProgressBar = findViewById(R.id.progress_bar);
        mMessageView = findViewById(R.id.text_message);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SBOX_PACKAGE, SBOX_SERVICE));
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected, which starts the
        // steps, arrives later.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mLogic != null) {
            mLogic.onDestroy();
            mLogic = null;
        }
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mSbox = ISbox.Stub.asInterface(service);
        // The steps run off the main thread because each runLogic blocks until its HTTP response
        // arrives; every new connection starts another run.
        new Thread(this::runSteps, TAG).start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mSbox = null;
    }

    /**
     * 各処理を順に実行する. 失敗した処理で止める(エラーは各ロジックが通知する).
     */
    protected void runSteps() {
        ParameterDto dto = new ParameterDto();
        // The || chain stops at the first step that returns false, and that step has already
        // reported its own error.
        if (!runLogic(new LoginHbLogic(this, mSbox, this), dto)
                || !runLogic(new ContractInquiryLogic(this, mSbox, this), dto)) {
            return;
        }

        // 先頭の契約(ライン:学年コード:年度:ゼミ区分)を保存する
        List<String> contracts = CommBaseLogic.autoCast(dto.object);
        // An empty list ends the run with a system error, reported against the contract inquiry
        // step still held in mLogic.
        if (contracts.isEmpty()) {
            onSystemError(mLogic, getString(R.string.error_code_not_exist_line));
            return;
        }
        // A contract such as S26A:E3:Y:SHO_ZEMI splits into line S26A at index 0, grade code E3 at
        // 1 and zemi kbn SHO_ZEMI at 3; index 2 is not stored.
        String[] contract = contracts.get(0).split(":");
        // A RemoteException from the data box ends the run with only a log entry and no message on
        // screen.
        try {
            mSbox.setStringValue(CommBaseLogic.SBOX_LINE, contract[0]);
            mSbox.setStringValue(CommBaseLogic.SBOX_GRADE_CODE, contract[1]);
        } catch (RemoteException e) {
            Logger.e(TAG, "runSteps", e);
            return;
        }
        // The zemi kbn goes to the default shared preferences rather than to the data box; commit
        // writes synchronously, which is acceptable on this worker thread.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(CommBaseLogic.PREF_ZEMI_KBN_KEY, contract[3]).commit();

        if (!runLogic(new LoginDchaLogic(this, mSbox, this), dto)
                || !runLogic(new GetAuthCookieLogic(this, mSbox, this), dto)
                || !runLogic(new GetCdnRootUrLogic(this, mSbox, this), dto)
                || !runLogic(new DownloadApkLogic(this, mSbox, this), dto)) {
            return;
        }
        List<File> apkFiles = CommBaseLogic.autoCast(dto.object);
        showMessage(getString(R.string.message_complete, apkFiles.get(0).getPath()));
    }

    /**
     * ロジックを専用の通信スレッドで実行する.
     *
     * @param logic ロジック
     * @param dto   入出力データ
     * @return true/false
     */
    protected boolean runLogic(CommBaseLogic logic, ParameterDto dto) {
        // mLogic is set first so that onDestroy reaches the step now running; recvResponse runs
        // only when postRequest returned true, and each step gets its own HttpThread whose
        // listener is the logic itself.
        mLogic = logic;
        return logic.postRequest(new HttpThread(logic), dto) && logic.recvResponse(dto);
    }

    @Override
    public void onPublishProgress(Integer progress) {
        runOnUiThread(() -> mProgressBar.setProgress(progress));
    }

    @Override
    public void onNetworkError(CommBaseLogic logic) {
        showMessage(getString(R.string.message_network_error));
    }

    @Override
    public void onServerError(CommBaseLogic logic, String errorCode, String message) {
        showMessage(getString(R.string.message_server_error, errorCode, message));
    }

    @Override
    public void onSystemError(CommBaseLogic logic, String message) {
        showMessage(getString(R.string.message_system_error, message));
    }

    /**
     * メッセージを画面に表示する.
     *
     * @param message メッセージ
     */
    private void showMessage(String message) {
        runOnUiThread(() -> mMessageView.setText(message));
    }
}

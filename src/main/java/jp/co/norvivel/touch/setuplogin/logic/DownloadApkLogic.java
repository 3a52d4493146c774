/*
 * Downloads the setup APK that matches the zemiKbn saved in the default SharedPreferences.
 * postRequest chooses a path template, fills {line} with the locally stored line, sends a
 * FileDownloadRequest with the stored cookie to the CDN URL, and blocks on a one-count latch until
 * a callback releases it. onResponse stores the response and publishes progress. recvResponse then
 * checks that the downloaded file exists and returns it in a one-element list.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.norvivel.dcha.databox.ISbox;
import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.Logger;
import jp.co.norvivel.touch.util.http.FileDownloadRequest;
import jp.co.norvivel.touch.util.http.FileDownloadResponse;
import jp.co.norvivel.touch.util.http.HttpThread;
import jp.co.norvivel.touch.util.http.Request;
import jp.co.norvivel.touch.util.http.Response;

/**
 * アプリ更新処理クラス<br>
 * 契約区分に応じたAPKをダウンロードする。<br>
 */
public class DownloadApkLogic extends CommBaseLogic {

    /** ログ出力用TAG */
    private static final String TAG = "DownloadApkLogic";

    /** 小ゼミファイルパス */
    public static final String DOWNLOAD_APK_SHOZEMI_PATH = "authorized/appli/{line}/TouchSetupShoZemi.apk";

    /** 中ファイルパス */
    public static final String DOWNLOAD_APK_CHUZEMI_PATH = "authorized/appli/common/TouchSetupChuZemi.apk";

    /** 講座データファイルパス */
    public static final String DOWNLOAD_APK_KOCHA_PATH = "authorized/appli/{line}/TouchSetupKocha.apk";

    /** 未就学データファイルパス */
    public static final String DOWNLOAD_APK_PRESC_PATH = "authorized/appli/{line}/TouchSetupPreSc.apk";

    /** ダウンロードするAPKの数 */
    public static final int DOWNLOAD_APK_NUM = 1;

    /** コンテンツダウンロードレスポンス */
    protected FileDownloadResponse mFileDownloadResponse;

    /** 同期Latch */
    protected CountDownLatch mCountDownLatch = null;

    /**
     * コンストラクタ
     * 
     * @param activity Activity
     * @param sbox ISbox
     * @param listner CommListener
     */
    public DownloadApkLogic(Activity activity, ISbox sbox, CommListener listner) {
        super(activity, sbox, listner);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onResponse(jp.co.norvivel.
     * touch.util.http.Response)
     */
    @Override
    public void onResponse(Response response) {
        // Only a FileDownloadResponse is stored and produces a progress update; every callback
        // counts the latch down.
        if (response instanceof FileDownloadResponse) {
            mFileDownloadResponse = (FileDownloadResponse) response;

            // プログレスを更新
            int progress = calcProgress(0, 8, (int) response.contentLength,
                    (int) response.receiveLength);
            mListener.onPublishProgress(progress);
        }
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onError(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onError(Request request) {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.util.http.ResponseListener#onCancelled(jp.co.norvivel.
     * touch.util.http.Request)
     */
    @Override
    public void onCancelled(Request request) {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#postRequest(jp.co.norvivel
     * .touch.util.http.HttpThread, jp.co.norvivel.touch.setuplogin.dto.ParameterDto)
     */
    public boolean postRequest(HttpThread httpThread, ParameterDto param) {

        try {
            String line = getLineFromLocal(mSbox);
            String cdnAuthToken = getCookieFromLocal(mSbox);
                       
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // If no zemiKbn has been saved, the null value falls through to the else branch and
            // reports error_code_get_gradecode2.
            String zemiKbn = sp.getString("zemiKbn", null);
            String path = null;
            if ("SHO_ZEMI".equals(zemiKbn) || "PRE_SHO_ZEMI".equals(zemiKbn)) {
            	// SHO_ZEMI and PRE_SHO_ZEMI share one APK; for line "ab" the path becomes
            	// "authorized/appli/ab/TouchSetupShoZemi.apk".
            	path = DOWNLOAD_APK_SHOZEMI_PATH.replace("{line}", line);
                
            } else if ("PRE_CHU_ZEMI".equals(zemiKbn)
            		|| "CHU_ZEMI".equals(zemiKbn)
            		|| "CHU_ZEMI_SOTSUGYO".equals(zemiKbn)
            		|| "KOU_ZEMI".equals(zemiKbn)) {
                // The template has no {line}, so replace leaves it unchanged and all four values
                // share the common APK.
                path = DOWNLOAD_APK_CHUZEMI_PATH.replace("{line}", line);
                
            } else if ("YOU_ZEMI".equals(zemiKbn)) {
            	path = DOWNLOAD_APK_KOCHA_PATH.replace("{line}", line);
            
            } else if ("PRESCHOOL".equals(zemiKbn)) {
                path = DOWNLOAD_APK_PRESC_PATH.replace("{line}", line);
            
            } else {
            	mListener.onSystemError(this,
                         getString(R.string.error_code_get_gradecode2));
                return false;
            }

            Logger.d(TAG, "cdnAuthToken:", cdnAuthToken);
            Logger.d(TAG, "path:", path);

            // Created before the request is posted so that an early callback is not skipped by the
            // null check.
            mCountDownLatch = new CountDownLatch(1);

            // ファイルダウンロードリクエストを作成
            FileDownloadRequest downloadRequest = new FileDownloadRequest();
            downloadRequest.url = getCdnUrl(mSbox, path);
            downloadRequest.requestProperty.put("Cookie", cdnAuthToken);
            // Always the same file under the app's files directory; fileOverwrite replaces any
            // earlier download there.
            downloadRequest.outPath = new File(getContext().getFilesDir(),
                    getString(R.string.path_download_file));
            downloadRequest.fileOverwrite = true;

            // 送信
            httpThread.postRequest(downloadRequest);
            // Waits for a callback; an interruption or any earlier exception is reported as
            // error_code_get_download_list2.
            mCountDownLatch.await();
            return true;

        } catch (Exception ex) {
            Logger.e(TAG, "postRequest", ex);
            mListener.onSystemError(this,
                    getString(R.string.error_code_get_download_list2));
            return false;
        }
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.norvivel.touch.setuplogin.logic.CommBaseLogic#recvResponse(jp.co.norvivel.
     * touch.setuplogin.dto.ParameterDto)
     */
    public boolean recvResponse(ParameterDto param) {

        // ダウンロード結果を取得
        List<File> apkFile = new ArrayList<File>();
        // No stored response means the download ended in onError or onCancelled. A failed status
        // or a missing output file is reported as error_code_fail_download5.
        if (mFileDownloadResponse == null) {
            mListener.onNetworkError(this);
            return false;
        } else if (!mFileDownloadResponse.isSuccess()
                || mFileDownloadResponse.outFile == null
                || !mFileDownloadResponse.outFile.exists()) {
            Logger.d(TAG, "responseCode:", mFileDownloadResponse.responseCode);
            mListener.onSystemError(this,
                    getString(R.string.error_code_fail_download5));
            return false;
        }

        // The list always holds exactly the one downloaded file.
        apkFile.add(mFileDownloadResponse.outFile);

        param.object = apkFile;
        return true;
    }
}

package jp.co.norvivel.touch.util.http;

import java.io.File;

/**
 * ファイルのレスポンス情報.
 *
 */
public class FileDownloadResponse extends Response {

    /** 保存したファイル. */
    public File outFile;
}

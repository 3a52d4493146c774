/*
 * GET request that streams a 2xx body into outPath, counting bytes in receiveLength, and then
 * points FileDownloadResponse.outFile at that file.
 */
package jp.co.norvivel.touch.util.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルの GET リクエスト. 本文を outPath に保存する. レスポンスは FileDownloadResponse.
 *
 */
public class FileDownloadRequest extends Request {

    /** 保存先. */
    public File outPath;

    /** 既存ファイルを上書きするか. */
    public boolean fileOverwrite;

    @Override
    protected Response createResponse() {
        return new FileDownloadResponse();
    }

    @Override
    protected void receive(InputStream in, Response response) throws IOException {
        // An existing file without fileOverwrite throws before anything is written, which
        // HttpThread reports through onError; outFile is set only after the copy finishes.
        if (outPath.exists() && !fileOverwrite) {
            throw new IOException("file exists: " + outPath);
        }
        try (OutputStream out = new FileOutputStream(outPath)) {
            copy(in, out, response);
        }
        ((FileDownloadResponse) response).outFile = outPath;
    }
}

/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): a GET whose answer is saved to
 * fileFolder/fileName.
 */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadRequest extends BasicRequest {
    private final String mFileFolder;
    private final String mFileName;
    private final boolean mDeleteOld;

    /**
     * isRange is ignored, so downloads always start from byte zero; NoHttp resumes a partial file
     * by a Range request when it is true.
     */
    public DownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        super(url, RequestMethod.GET);
        mFileFolder = fileFolder;
        mFileName = fileName;
        mDeleteOld = isDeleteOld;
    }

    public String getFileDir() {
        return mFileFolder;
    }

    public String getFileName() {
        return mFileName;
    }

    File targetFile() {
        return new File(mFileFolder, mFileName);
    }

    boolean isDeleteOld() {
        return mDeleteOld;
    }

    HttpURLConnection open() throws IOException {
        return connect();
    }

    static InputStream stream(HttpURLConnection connection) throws IOException {
        return openStream(connection);
    }

    void post(Runnable runnable, boolean evenIfCanceled) {
        postToMain(runnable, evenIfCanceled);
    }
}

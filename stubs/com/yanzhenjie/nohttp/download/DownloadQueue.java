/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): runs downloads on worker threads
 * and calls the listener back on the main looper. An HTTP code of 400 or more is a download error;
 * the file is written under a temporary name and renamed when complete.
 */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.error.TimeoutError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadQueue {
    private final ThreadPoolExecutor mExecutor;

    public DownloadQueue(int threadPoolSize) {
        int n = Math.max(1, threadPoolSize);
        mExecutor = new ThreadPoolExecutor(n, n, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NoHttp-download");
                t.setDaemon(true);
                return t;
            }
        });
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(what, request, listener);
            }
        });
    }

    private void download(final int what, final DownloadRequest request, final DownloadListener listener) {
        final File target = request.targetFile();
        File temp = new File(target.getPath() + ".nohttp");
        try {
            if (request.isDeleteOld() && target.exists()) {
                target.delete();
            }
            HttpURLConnection connection = request.open();
            int code = connection.getResponseCode();
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + request.url());
            }
            final Headers headers = new Headers(connection.getHeaderFields());
            final long total = connection.getContentLengthLong();
            request.post(new Runnable() {
                @Override
                public void run() {
                    // This always reports no resume and a range of 0, because this stub never
                    // continues a partial file; NoHttp passes true and the already-saved size when
                    // it resumes.
                    listener.onStart(what, false, 0, headers, total);
                }
            }, false);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long count = 0;
            int lastProgress = 0;
            long start = System.currentTimeMillis();
            try (InputStream in = DownloadRequest.stream(connection); OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (request.isCanceled()) {
                        break;
                    }
                    out.write(buf, 0, n);
                    count += n;
                    final int progress = total > 0 ? (int) (count * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long fCount = count;
                        final long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - start);
                        request.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(what, progress, fCount, speed);
                            }
                        }, false);
                    }
                }
            }
            connection.disconnect();
            if (request.isCanceled()) {
                temp.delete();
                postCancel(what, request, listener);
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            request.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, target.getPath());
                }
            }, false);
        } catch (Exception e) {
            temp.delete();
            if (request.isCanceled()) {
                postCancel(what, request, listener);
                return;
            }
            final Exception error = e instanceof SocketTimeoutException ? new TimeoutError(e.getMessage()) : e;
            request.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadError(what, error);
                }
            }, false);
        }
    }

    private static void postCancel(final int what, DownloadRequest request, final DownloadListener listener) {
        request.post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel(what);
            }
        }, true);
    }
}

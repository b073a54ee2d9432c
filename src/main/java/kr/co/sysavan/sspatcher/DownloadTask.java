/*
 * Downloads a URL into memory on a background thread, retrying failed attempts and then handing
 * the outcome to a listener. doInBackground builds an OkHttp request that bypasses the cache,
 * decompresses a gzip body by hand, and buffers it into data. It also records per-attempt timings
 * and overwrites resultCode, success and shouldRetry on each pass. onPostExecute then reports
 * those last-attempt values, and callers read the body afterwards through getData or getText.
 */
package kr.co.sysavan.sspatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask extends AsyncTaskHolder<Long, Long, Long> {

    /**
     * Both values are in milliseconds and are overwritten by each attempt that reaches that stage.
     */
    public static class Timings {
        public long requestTime   = 0;
        public long downloadTime = 0;
    }

    // Receives the HTTP code (-1 if none), whether the body was read and whether the request timed out.
    public interface ResultCallback {
        void onResult(int responseCode, Boolean success, Boolean shouldRetry);
    }

    /**
     * Shared by every task that keeps the default ten-second timeouts, so those tasks reuse one
     * client.
     */
    private static final OkHttpClient DEFAULT_CLIENT = OkHttpProvider.createClient(10 * 1000, 10 * 1000);

    private String url                  = null;
    private int connectTimeout          = 10 * 1000;
    private int readTimeout             = 10 * 1000;
    private ResultCallback listener     = null;
    private int resultCode              = -1;
    private boolean success             = false;
    private boolean shouldRetry         = false;
    private byte[] data                 = null;
    private boolean acceptGzip          = false;
    private int maxRetries              = 1;
    private int retryCount              = 0;
    private Timings timings             = new Timings();

    public DownloadTask() {
    }

    public DownloadTask(String url) {
        setUrl(url);
    }

    /**
     * Giving a URL also turns on gzip, while the no-argument constructor leaves url null and gzip
     * off.
     */
    private void setUrl(String url) {
        this.url = url;
        setAcceptGzip(true);
    }

    @Override
    protected Long doInBackground(Long... params) {
        // params are ignored and the result is always null; the real results are left in fields.
        // The loop runs at most maxRetries + 1 times: with the default of 1, the first failure
        // leaves retryCount at 1 and loops again, and the second leaves it at 2 and stops.
        while (true) {
            int responseCode = -1;
            boolean ok = false;
            boolean retry = false;
            InputStream is = null;
            ResponseBody responseBody = null;
            try {
                long start = System.currentTimeMillis();
                OkHttpClient client = DEFAULT_CLIENT;
                // Any non-default timeout builds a fresh client on every attempt instead of using
                // the shared one.
                if (connectTimeout != 10 * 1000 || readTimeout != 10 * 1000) {
                    client = OkHttpProvider.createClient(connectTimeout, readTimeout);
                }

                Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .cacheControl(CacheControl.FORCE_NETWORK);

                if (acceptGzip) {
                    requestBuilder.addHeader("Accept-Encoding", "gzip");
                }

                Response response = client.newCall(requestBuilder.build()).execute();
                responseBody = response.body();
                responseCode = response.code();

                // execute returns once the response headers arrive, so this covers the request and
                // headers but not the body read below.
                timings.requestTime = System.currentTimeMillis() - start;

                if (response.isSuccessful()) {

                    start = System.currentTimeMillis();

                    is = responseBody.byteStream();
                    // Because Accept-Encoding is set explicitly, OkHttp leaves the body
                    // compressed, so it is unwrapped here. If the gzip header cannot be parsed,
                    // the error is logged and the raw stream is read instead.
                    String contentEncoding = response.header("Content-Encoding");
                    if (contentEncoding != null) {
                        if (contentEncoding.equalsIgnoreCase("gzip")) {
                            try {
                                is = new GZIPInputStream(is);
                            } catch (Exception e) {
                                Logger.errorWithThrowable("sspatcher", "", e);
                            }
                        }
                    }
                    data = readAll(is);

                    timings.downloadTime = System.currentTimeMillis() - start;

                    ok = true;
                }

            } catch (SocketTimeoutException e) {
                // Only a socket timeout marks the result as retryable for the listener. Other
                // errors and non-2xx codes still loop again while attempts remain.
                retry = true;
            } catch (Exception e) {
                Logger.errorWithThrowable("sspatcher", "", e);
            } finally {
                // Each close has its own try so a failure closing the stream cannot skip closing
                // the response body.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("sspatcher", "", e);
                }
                try {
                    if(responseBody != null) {
                        responseBody.close();
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("sspatcher", "", e);
                }
            }
            retryCount++;

            // These fields describe only the latest attempt, which is what the listener ends up
            // seeing.
            success = ok;
            shouldRetry = retry;
            resultCode = responseCode;

            if (success) {
                break;
            }

            if (retryCount > maxRetries) {
                break;
            }

            Logger.debug("sspatcher",
                    String.format(Locale.US, "Retry donwload. (%d/%d) url: %s",
                            retryCount,
                            maxRetries,
                            url));
        }
        return null;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // Runs on the calling thread after doInBackground returns. responseCode stays -1 when no
        // response was received.
        if (listener != null) {
            listener.onResult(resultCode, success, shouldRetry);
        }
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setAcceptGzip(boolean acceptGzip) {
        this.acceptGzip = acceptGzip;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Reads until end of stream in 4 KiB chunks and keeps the whole body in memory.
     */
    byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        int n;
        while ((n = is.read(buffer)) != -1) {
            bout.write(buffer, 0, n);
        }
        return bout.toByteArray();
    }

    /**
     * Decodes with the platform default charset and returns an empty string when no body was read.
     */
    public String getText() {
        if (data != null) {
            return new String(data);
        }
        return "";
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

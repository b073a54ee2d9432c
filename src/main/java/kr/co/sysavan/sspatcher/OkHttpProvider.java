/*
 * Shares one OkHttp client; createClient derives clients with custom millisecond timeouts through
 * newBuilder, so they reuse the shared client's connection pool and dispatcher.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpProvider {
    private static OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }

    public static OkHttpClient createClient(long connectTimeout, long readTimeout) {
        return client.newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }
}

/*
 * Checks SSGameContentProxy's downloads against a MockWebServer. Each download reports progress
 * through the static onSSGameContentProxyDownloadState, which a shadow records as {current, total,
 * state} rows. The cases are a full download, a complete file needing no request, MD5 checks that
 * keep or delete the file, resuming a partial file, a server ignoring the range, no network, an
 * HTTP error and a cancel. Rows arrive via main-looper work while the transfer runs off it, so
 * awaitState alternates idling and sleeping.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.babysharkrun.AppActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameContentProxyTest.ShadowProxy.class)
public class SSGameContentProxyTest {
    /**
     * The state codes the tests expect the callback to report.
     */
    static final int DOWNLOADING = 1, FINISHED = 2, ALREADY = 3, CANCELED = 4, ERROR = 5, BAD_SUM = 6;

    @Implements(SSGameContentProxy.class)
    public static class ShadowProxy {
        /**
         * A copy-on-write list, so the test can iterate over it while rows are still being
         * appended.
         */
        static final List<long[]> states = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onSSGameContentProxyDownloadState(String url, long cur, long total, int state) {
            states.add(new long[]{cur, total, state});
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<long[]> states = ShadowProxy.states;

    @Before
    public void setUp() throws Exception {
        states.clear();
        server.start();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Seeded with the size, so the same size always yields the same bytes.
     */
    private static byte[] data(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    private static String md5(byte[] b) throws Exception {
        // Lower-case hex padded to 32 digits. One test passes it upper-cased to show that case is
        // ignored.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /** Runs posted work until a state other than Downloading arrives (10 s at most); returns it. */
    private int awaitState(int from) throws Exception {
        // 1000 rounds of 10 ms give the 10 s limit. Rows before from are skipped, so an earlier
        // final state is not read again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int k = from; k < states.size(); k++) {
                if (states.get(k)[2] != DOWNLOADING) return (int) states.get(k)[2];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no final state");
    }

    private String serve(String path, byte[] body, int code) {
        // MockWebServer answers queued responses in order whatever the path, so each serve call
        // must match exactly one request.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(new Buffer().write(body)));
        return server.url(path).toString();
    }

    /** The job: a file downloads with rising sizes, then Finished, and is on disk. */
    @Test
    public void downloadsFileToDisk() throws Exception {
        byte[] body = data(60000);
        String url = serve("/content/pack1.bin", body, 200);

        // An empty checksum with false asks for no checksum check.
        assertTrue(SSGameContentProxy.download(url, "", false));
        assertEquals(FINISHED, awaitState(0));

        long last = -1;
        int downloading = 0;
        for (long[] s : states) {
            if (s[2] != DOWNLOADING) continue;
            downloading++;
            // Progress must never fall, and the total must stay at the full 60000 throughout.
            assertTrue(s[0] >= last);
            assertEquals(60000, s[1]);
            last = s[0];
        }
        assertTrue(downloading >= 2);
        // The last row, the Finished one, reports the full size as current.
        assertEquals(60000, states.get(states.size() - 1)[0]);
        assertArrayEquals(body, Files.readAllBytes(new File(SSGameContentProxy.getFilePathFromUrl(url)).toPath()));
        assertEquals(60000, SSGameContentProxy.getContentSize(url));
    }

    /** A complete file needs no request; a checksum passes a good file and deletes a bad one. */
    @Test
    public void completeFilesAndChecksums() throws Exception {
        byte[] body = data(5000);
        String url = serve("/content/good.bin", body, 200);
        SSGameContentProxy.download(url, md5(body), true);
        assertEquals(FINISHED, awaitState(0));

        states.clear();
        SSGameContentProxy.download(url, "", false);
        // The file on disk is already complete, so the result is Already with no new request.
        assertEquals(ALREADY, awaitState(0));
        SSGameContentProxy.download(url, md5(body).toUpperCase(), true);
        // From index 1, which skips the Already row from the previous call.
        assertEquals(ALREADY, awaitState(1));
        // Only the first download reached the server.
        assertEquals(1, server.getRequestCount());

        states.clear();
        String bad = serve("/content/bad.bin", body, 200);
        // The checksum cannot match the served body, so the download ends with a bad sum and the
        // file is removed.
        SSGameContentProxy.download(bad, md5(new byte[1]), true);
        assertEquals(BAD_SUM, awaitState(0));
        assertFalse(new File(SSGameContentProxy.getFilePathFromUrl(bad)).exists());
    }

    /** A partial file is resumed with a Range request for the missing tail. */
    @Test
    public void partialFileResumes() throws Exception {
        byte[] body = data(20000);
        byte[] tail = new byte[15000];
        System.arraycopy(body, 5000, tail, 0, 15000);
        // A 206 carrying the last 15000 bytes, which the proxy must append to the 5000 already on
        // disk.
        String url = serve("/content/part.bin", tail, 206);
        File file = new File(SSGameContentProxy.getFilePathFromUrl(url));
        Files.write(file.toPath(), java.util.Arrays.copyOf(body, 5000));

        SSGameContentProxy.download(url, md5(body), true);
        assertEquals(FINISHED, awaitState(0));
        // The range starts at the existing file length.
        assertEquals("bytes=5000-", server.takeRequest().getHeader("Range"));
        // The total is 5000 kept plus 15000 received, i.e. 20000.
        assertEquals(20000, states.get(states.size() - 1)[1]);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    /** A server that ignores the Range request sends the whole file, which replaces the partial one. */
    @Test
    public void resumeAnsweredWithTheWholeFileReplacesThePart() throws Exception {
        byte[] body = data(20000);
        // A plain 200 carrying the whole body, even though a range is asked for.
        String url = serve("/content/whole.bin", body, 200);
        File file = new File(SSGameContentProxy.getFilePathFromUrl(url));
        Files.write(file.toPath(), java.util.Arrays.copyOf(body, 5000));

        SSGameContentProxy.download(url, md5(body), true);
        assertEquals(FINISHED, awaitState(0));
        // A total of 20000 rather than 25000 shows the part was replaced, not appended to.
        assertEquals(20000, states.get(states.size() - 1)[1]);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    /** No network: Error at once with no request; an HTTP error: Error; a cancel: Canceled. */
    @Test
    public void failuresAndCancel() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SSGameContentProxy.download(server.url("/content/off.bin").toString(), "", false);
        // Only one idle and no waiting: the error is expected at once, before any request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, states.get(0)[2]);
        assertEquals(0, server.getRequestCount());
        // Restores the network for the cases that follow.
        shadowOf(cm).setActiveNetworkInfo(online);

        states.clear();
        SSGameContentProxy.download(serve("/content/missing.bin", new byte[0], 404), "", false);
        assertEquals(ERROR, awaitState(0));

        states.clear();
        // Throttled to 4096 bytes per 50 ms, the 200000 bytes take about 2.4 s, which leaves time
        // to cancel mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data(200000)))
                .throttleBody(4096, 50, TimeUnit.MILLISECONDS));
        String url = server.url("/content/slow.bin").toString();
        SSGameContentProxy.download(url, "", false);
        // Waits for the first progress row, so the cancel hits a download that is already running.
        for (int i = 0; i < 1000 && states.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SSGameContentProxy.cancelDownload(url);
        assertEquals(CANCELED, awaitState(0));
    }
}

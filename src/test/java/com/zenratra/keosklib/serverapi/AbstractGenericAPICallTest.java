/*
 * Robolectric tests drive a small subclass of AbstractGenericAPICall against a local HTTPS
 * MockWebServer, one fresh server per test. Each test queues or dispatches a server answer, starts
 * the call on AsyncTask's thread pool, and pumps the main looper until the task finishes. The test
 * then checks what the server recorded and what reached the subclass's onResponseReceived, the
 * listener or Android's log. setUp must run first, because it makes HttpsURLConnection trust the
 * server's certificate for the whole process.
 */
package com.zenratra.keosklib.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The Robolectric runner supplies the application context, the shadow main looper and ShadowLog
 * that the tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractGenericAPICallTest {

    private MockWebServer server;

    /** A caller's subclass, as the app writes one. */
    private static class TestCall extends AbstractGenericAPICall<String> {
        /**
         * Backs shouldDownloadData; declinedCallMakesNoRequest sets it to false to expect no
         * request at all.
         */
        boolean download = true;
        /**
         * The tests expect onResponseReceived with "" and 0 even on declined or failed calls. So
         * received stays false, and response stays null, only when the callback never ran, as in
         * the cancel test.
         */
        boolean received;
        String response;
        int status;

        TestCall(String url) {
            super(RuntimeEnvironment.getApplication());
            setUrlString(url);
        }

        @Override
        protected boolean shouldDownloadData() {
            return download;
        }

        @Override
        protected void onResponseReceived(String responseData, int status_code) {
            received = true;
            response = responseData;
            status = status_code;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The certificate names localhost as a subject alternative name, which hostname
        // verification checks against the host in the server's URL.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        // The false argument tells MockWebServer not to tunnel a proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        // Replaces the process-wide default factory with one that trusts only this test's
        // certificate, so HTTPS connections to the server can complete their handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private TestCall newCall() {
        // The URL is https because useHttps was called before start.
        return new TestCall(server.url("/api").toString());
    }

    /** Starts the call as the app does and runs the main looper until the task has finished. */
    private static void run(TestCall call) throws InterruptedException {
        // The task's finishing step runs on the main thread, and getStatus only becomes FINISHED
        // after it. Under Robolectric that step waits until the looper is idled, so the loop idles
        // every 10 ms for up to 10 seconds.
        call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        long deadline = System.currentTimeMillis() + 10_000;
        while (call.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached only after the deadline or the task finishing; fails if the task is still
        // running after 10 seconds.
        assertEquals(AsyncTask.Status.FINISHED, call.getStatus());
    }

    /** Runs a call that the server gives this answer and checks what the subclass got. */
    private void assertReceived(MockResponse answer, String response, int status) throws Exception {
        // Queued answers are served in order, one per request.
        server.enqueue(answer);
        TestCall call = newCall();
        run(call);
        assertEquals(response, call.response);
        assertEquals(status, call.status);
    }

    @Test
    public void requestWithoutParametersUsesTheGivenMethodAndEndsEachLineWithNewline() throws Exception {
        // The subclass is expected to get each line of the body ended with a newline. So
        // "first\r\nsecond" arrives as "first\nsecond\n".
        assertReceived(new MockResponse().setBody("first\r\nsecond"), "first\nsecond\n", 200);
        assertEquals("GET", server.takeRequest().getMethod());

        server.enqueue(new MockResponse().setResponseCode(204));
        TestCall delete = newCall();
        // POST mode is set with no parameters, yet the request should still go out as DELETE with
        // an empty body.
        delete.setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);
        delete.setRequestMethod("DELETE");
        run(delete);
        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals(0, request.getBodySize());
        // A 204 carries no body, so only the status is checked here.
        assertEquals(204, delete.status);
    }

    /** Sends parameters in the given mode and checks what the server received and the subclass got. */
    private void assertSentWithParameters(AbstractGenericAPICall.PutParamDataType type, String method,
                                          String contentType, String body) throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        TestCall call = newCall();
        call.setPutParamDataType(type);
        // In JSON mode the whole body is the text stored under the "JSON" key.
        if (type == AbstractGenericAPICall.PutParamDataType.JSON) {
            call.getPutParameters().put("JSON", body);
        } else {
            // This value checks form encoding. The space becomes +, & becomes %26, = becomes %3D
            // and ü becomes its UTF-8 bytes %C3%BC, giving a=1+%26%3D%C3%BC&b=2.
            call.getPutParameters().put("a", "1 &=\u00fc");
            call.getPutParameters().put("b", "2");
        }
        run(call);
        assertEquals("ok\n", call.response);
        assertEquals(200, call.status);
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(contentType, request.getHeader("Content-Type"));
        assertEquals(body, request.getBody().readUtf8());
    }

    @Test
    public void formParametersGoAsPutByDefault() throws Exception {
        // No request method is set here, so form mode is expected to use PUT.
        assertSentWithParameters(AbstractGenericAPICall.PutParamDataType.XWwwFormUrlencoded, "PUT",
                "application/x-www-form-urlencoded", "a=1+%26%3D%C3%BC&b=2");
    }

    @Test
    public void postModeSendsTheFormBodyAsPost() throws Exception {
        assertSentWithParameters(AbstractGenericAPICall.PutParamDataType.POST, "POST",
                "application/x-www-form-urlencoded", "a=1+%26%3D%C3%BC&b=2");
    }

    @Test
    public void jsonModeSendsTheTextUnderJsonKeyAsPut() throws Exception {
        assertSentWithParameters(AbstractGenericAPICall.PutParamDataType.JSON, "PUT", "application/json", "{\"a\":1}");
    }

    @Test
    public void errorStatusHandsOnTheErrorBodyAndCode() throws Exception {
        // An error status still hands its body on, newline-ended. An empty 500 body arrives as "",
        // not null.
        assertReceived(new MockResponse().setResponseCode(404).setBody("not found"), "not found\n", 404);
        assertReceived(new MockResponse().setResponseCode(500), "", 500);
    }

    @Test
    public void declinedCallMakesNoRequest() throws Exception {
        TestCall call = newCall();
        call.download = false;
        run(call);
        assertEquals(0, server.getRequestCount());
        assertEquals("", call.response);
        assertEquals(0, call.status);
    }

    @Test
    public void failedCallsGiveEmptyResponseAndNoStatus() throws Exception {
        // A string that is not a URL should end the same way as a network failure: "" and status
        // 0.
        TestCall malformed = new TestCall("not a url");
        run(malformed);
        assertEquals("", malformed.response);
        assertEquals(0, malformed.status);

        // This sends 1000 lines in 100-byte chunks and then drops the connection mid-body. Even
        // though a 200 status line was sent, the subclass is expected to get "" and 0.
        assertReceived(new MockResponse().setChunkedBody("line\n".repeat(1000), 100)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), "", 0);

        TestCall refused = newCall();
        // Shutting the server down before running makes the connection fail.
        server.shutdown();
        run(refused);
        assertEquals("", refused.response);
        assertEquals(0, refused.status);
    }

    @Test
    public void cancelledCallIsReportedAsAbortedToTheListener() throws Exception {
        TestCall call = newCall();
        List<String> aborted = new ArrayList<>();
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<String>() {
            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String message) {
                aborted.add(urlString + " " + cancelled + " " + statusCode + " " + message);
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }

            @Override
            public void onCallFinished(String urlString, String responseObject, int statusCode) {
            }
        });
        // The app cancels while the request is on its way.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                call.cancel(false);
                return new MockResponse().setBody("late");
            }
        });
        run(call);
        assertEquals(1, server.getRequestCount());
        // A cancelled call should reach the listener exactly once, with cancelled true,
        // NO_STATUS_CODE and a null message. onResponseReceived should never be called.
        assertEquals(List.of(call.getUrlString() + " true " + AbstractGenericAPICall.NO_STATUS_CODE + " null"), aborted);
        assertFalse(call.received);
    }

    @Test
    public void stepsReachAndroidsLog() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        TestCall call = newCall();
        run(call);
        List<String> messages = new ArrayList<>();
        // ShadowLog captures calls to android.util.Log, so messages routed through the library's
        // Log.i appear here under their tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AbstractGenericAPICall")) {
            messages.add(item.msg);
        }
        String url = call.getUrlString();
        // The texts must match exactly, spacing included, since contains compares whole strings.
        assertTrue(messages.contains("starting api call for: " + url));
        assertTrue(messages.contains("api call response code received for: " + url + "; response code: 200"));
        assertTrue(messages.contains("api call finished for :" + url));
    }
}

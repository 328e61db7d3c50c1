/*
 * Exercises the Couchbaseutil helpers against an in-process CouchbaseMock server that holds two
 * buckets, one without a password and one that needs one. The class connects once before all tests
 * and disconnects once after them, so every test shares Couchbaseutil's static cluster and open
 * buckets, and the tests that open the protected bucket reopen default before they finish.
 * Failures are injected through the server's HTTP control endpoint, and thrown captures the
 * RuntimeException a failing call raises so its message or cause can be checked.
 */
package com.elvador.des.cbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.document.RawJsonDocument;
import com.couchbase.client.java.error.TemporaryFailureException;
import com.couchbase.mock.CouchbaseMock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the helpers against CouchbaseMock, the stand-in for Couchbase Server, started in-process
 * on the default REST port 8091 that init connects to.
 */
public class CouchbaseutilTest {
    /**
     * Shared by both class-level hooks: started before the first test and stopped after the final
     * disconnect.
     */
    private static CouchbaseMock mock;

    @BeforeClass
    public static void startServer() throws Exception {
        // The last argument lists the buckets; openBucket relies on default having an empty
        // password and protected having the password secret.
        mock = new CouchbaseMock("localhost", 8091, 1, 64, "default:,protected:secret");
        mock.start();
        // Blocks until the server is up, so connect does not race its startup.
        mock.waitForStartup();
        connect();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Disconnects while the server is still running, and only then stops it.
        disconnect();
        mock.stop();
    }

    private static void connect() {
        // Passes both host names for the same local server as one comma-separated string.
        Couchbaseutil.init("localhost,127.0.0.1");
        Couchbaseutil.initBucket("default", "");
    }

    /**
     * Calls Couchbaseutil.disconnect and returns what it returns. Now and then the SDK shuts down the scheduler
     * that should deliver the reply to its disconnect, which then waits its full two minutes: such a call is
     * interrupted after 20 seconds and the test connects again and retries, twice at most.
     */
    private static boolean disconnect() throws Exception {
        // The loop has no bound of its own: attempts 1 and 2 reconnect after a timeout, and
        // attempt 3 rethrows the TimeoutException.
        for (int attempt = 1; ; attempt++) {
            // Running disconnect on its own thread lets get give up after 20 seconds without
            // blocking the test thread.
            FutureTask<Boolean> task = new FutureTask<>(Couchbaseutil::disconnect);
            Thread thread = new Thread(task);
            thread.start();
            try {
                return task.get(20, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                // Interrupting and joining makes sure the stuck thread has ended before a new
                // connection is made.
                thread.interrupt();
                thread.join();
                if (attempt == 3) {
                    throw ex;
                }
                // Clearing the static field lets connect build a new cluster, because
                // connectAndDisconnect shows that init keeps an existing one.
                Couchbaseutil.cluster = null;
                connect();
            }
        }
    }

    private static Bucket bucket() {
        return Couchbaseutil.getBucket("default");
    }

    /** Makes the next count key-value operations fail with a temporary failure. */
    private static void failNext(int count) throws Exception {
        // Uses the same REST port the server was started on; count sets how many of the next
        // operations fail.
        URL url = new URL("http://localhost:8091/mock/opfail?code=134&count=" + count);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Any reply other than 200 means the failures were not armed, so the test stops here
        // instead of passing for the wrong reason.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** Runs the operation and returns the RuntimeException it throws. */
    private static RuntimeException thrown(Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException ex) {
            return ex;
        }
        // Reached only when the operation returned normally.
        throw new AssertionError("no exception was thrown");
    }

    /** Reads, upserts, replaces and deletes doc on the bucket, each with retry on. */
    private static Runnable[] everyOperation(Bucket bucket, RawJsonDocument doc) {
        // Each lambda captures the given bucket and doc, so callers can pass a null or a closed
        // bucket.
        return new Runnable[] {
                () -> Couchbaseutil.getDoc(bucket, doc.id()),
                () -> Couchbaseutil.upsertDoc(bucket, doc, null, true),
                () -> Couchbaseutil.replaceDoc(bucket, doc, true),
                () -> Couchbaseutil.deleteDoc(bucket, doc.id()),
        };
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // Kept so the test can prove that a second init reuses this cluster instead of building
        // another.
        Cluster cluster = Couchbaseutil.cluster;
        Couchbaseutil.init("localhost");
        assertSame(cluster, Couchbaseutil.cluster);
        assertTrue(disconnect());
        assertNull(Couchbaseutil.cluster);
        // A second disconnect, with no cluster left, still returns true.
        assertTrue(Couchbaseutil.disconnect());
        connect();
        // A read after reconnecting shows the new connection works; an absent key gives null.
        assertNull(Couchbaseutil.getDoc(bucket(), "connect-absent"));
    }

    @Test
    public void openBucket() {
        assertEquals("default", bucket().name());
        // Only the throwing is checked here, not the exception's type.
        thrown(() -> Couchbaseutil.initBucket("protected", "wrong"));
        Couchbaseutil.initBucket("protected", "secret");
        assertEquals("protected", Couchbaseutil.getBucket("protected").name());
        // Reopens default with its empty password so the shared state matches what connect set up.
        Couchbaseutil.initBucket("default", "");
    }

    @Test
    public void readReturnsContentOrNull() {
        Couchbaseutil.upsertDoc(bucket(), Couchbaseutil.createDocForCB("read", "{\"a\":1}", 0), null, false);
        assertEquals("{\"a\":1}", Couchbaseutil.getDoc(bucket(), "read").content());
        assertEquals("{\"a\":1}", Couchbaseutil.getDoc(bucket(), "read", false).content());
        assertNull(Couchbaseutil.getDoc(bucket(), "read-absent"));
    }

    @Test
    public void upsertInsertsOrReplacesAndReportsConflicts() {
        RawJsonDocument first = Couchbaseutil.createDocForCB("upsert", "{\"v\":1}", 0);
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS, Couchbaseutil.upsertDoc(bucket(), first, null, false));
        // Sending the same document a second time reports stale data instead of overwriting it.
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA,
                Couchbaseutil.upsertDoc(bucket(), first, null, false));

        RawJsonDocument read = Couchbaseutil.getDoc(bucket(), "upsert");
        // second carries the CAS that was just read, so it matches the stored version and the
        // write succeeds.
        RawJsonDocument second = Couchbaseutil.createDocForCB("upsert", "{\"v\":2}", 0, read.cas());
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS, Couchbaseutil.upsertDoc(bucket(), second, read, true));
        assertEquals("{\"v\":2}", Couchbaseutil.getDoc(bucket(), "upsert").content());
        // stale reuses read's CAS, which the previous write has made out of date.
        RawJsonDocument stale = Couchbaseutil.createDocForCB("upsert", "{\"v\":3}", 0, read.cas());
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA,
                Couchbaseutil.upsertDoc(bucket(), stale, read, true));

        Couchbaseutil.deleteDoc(bucket(), "upsert");
        // After the delete, an upsert that names an earlier read as the previous document also
        // reports stale data.
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA,
                Couchbaseutil.upsertDoc(bucket(), Couchbaseutil.createDocForCB("upsert", "{}", 0), read, true));
    }

    @Test
    public void replaceInsertsAbsentAndReplacesPresent() {
        // On an absent key replaceDoc succeeds by inserting it; the next call overwrites it
        // without supplying any CAS.
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS,
                Couchbaseutil.replaceDoc(bucket(), Couchbaseutil.createDocForCB("replace", "{\"v\":1}", 0), false));
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS,
                Couchbaseutil.replaceDoc(bucket(), Couchbaseutil.createDocForCB("replace", "{\"v\":2}", 0), false));
        assertEquals("{\"v\":2}", Couchbaseutil.getDoc(bucket(), "replace").content());
    }

    @Test
    public void deleteRemovesAndToleratesAbsentKeys() {
        Couchbaseutil.replaceDoc(bucket(), Couchbaseutil.createDocForCB("delete", "{}", 0), false);
        Couchbaseutil.deleteDoc(bucket(), "delete");
        assertNull(Couchbaseutil.getDoc(bucket(), "delete"));
        // Deleting a key that is already gone, with retry on or off, throws nothing: the test
        // passes as long as these calls return.
        Couchbaseutil.deleteDoc(bucket(), "delete");
        Couchbaseutil.deleteDoc(bucket(), "delete", false);
    }

    @Test
    public void everyOperationRejectsANullBucket() {
        for (Runnable operation : everyOperation(null, Couchbaseutil.createDocForCB("null", "{}", 0))) {
            // Every operation must fail with the library's null-bucket message.
            assertEquals(Constants.EX_MSG_BUCKET_NULL, thrown(operation).getMessage());
        }
    }

    /**
     * The timeout catches a retry loop that never gives up on a closed bucket.
     */
    @Test(timeout = 60000)
    public void aClosedBucketFailsAtOnceEvenWhenRetrying() {
        Couchbaseutil.initBucket("protected", "secret");
        Bucket closed = Couchbaseutil.getBucket("protected");
        // default is reopened before protected is closed, so the shared state still holds an open
        // bucket.
        Couchbaseutil.initBucket("default", "");
        closed.close();
        for (Runnable operation : everyOperation(closed, Couchbaseutil.createDocForCB("closed", "{}", 0))) {
            // The message names the closed bucket, protected.
            assertTrue(thrown(operation).getMessage().contains("protected has been closed"));
        }
    }

    @Test
    public void transientErrorsAreRetriedOnlyWhenAsked() throws Exception {
        RawJsonDocument doc = Couchbaseutil.createDocForCB("transient", "{}", 0);
        Runnable[] withoutRetry = {
                () -> Couchbaseutil.getDoc(bucket(), "transient", false),
                () -> Couchbaseutil.upsertDoc(bucket(), doc, null, false),
                () -> Couchbaseutil.deleteDoc(bucket(), "transient", false),
        };
        for (Runnable operation : withoutRetry) {
            // One failure is armed per call, so it is the operation that follows that fails.
            failNext(1);
            // Without retry, the temporary failure arrives as the cause of a RuntimeException.
            assertTrue(thrown(operation).getCause() instanceof TemporaryFailureException);
        }

        // With retry on, the call outlasts both injected failures and still succeeds.
        failNext(2);
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS, Couchbaseutil.upsertDoc(bucket(), doc, null, true));
        failNext(2);
        assertEquals("{}", Couchbaseutil.getDoc(bucket(), "transient", true).content());
        // replaceDoc hands its flag to its read, so without retry a failed read is thrown.
        failNext(1);
        thrown(() -> Couchbaseutil.replaceDoc(bucket(), doc, false));
        failNext(2);
        assertEquals(Couchbaseutil.CB_OPERATION_RESP_CD_SUCCESS, Couchbaseutil.replaceDoc(bucket(), doc, true));
        failNext(2);
        Couchbaseutil.deleteDoc(bucket(), "transient", true);
        // A null read shows that the retried delete went through.
        assertNull(Couchbaseutil.getDoc(bucket(), "transient"));
    }

    @Test
    public void otherErrorsAreThrownEvenWhenRetrying() {
        // An empty key fails with an IllegalArgumentException as the cause, and retry does not
        // hide it.
        RuntimeException ex = thrown(() -> Couchbaseutil.getDoc(bucket(), "", true));
        assertTrue(ex.getCause() instanceof IllegalArgumentException);
    }
}

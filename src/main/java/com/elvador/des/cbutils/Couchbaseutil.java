/*
 * Static helpers around one shared Couchbase cluster and bucket: init connects the cluster from a
 * comma-separated host list, initBucket opens a bucket on it, and disconnect closes it. The get,
 * upsert, replace and delete helpers each take a Bucket, throw a RuntimeException when it is null,
 * and run their SDK call inside a loop. While the retry flag is set, transient errors repeat the
 * call at once; otherwise they are wrapped and rethrown. Other exceptions are rethrown unless
 * their cause is a java.util.concurrent.TimeoutException and retries are on. The write helpers
 * report a concurrent-modification conflict by returning a status code instead of retrying.
 */
package com.elvador.des.cbutils;

import com.couchbase.client.core.BackpressureException;
import com.couchbase.client.core.RequestCancelledException;
import com.couchbase.client.deps.io.netty.handler.timeout.TimeoutException;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.document.RawJsonDocument;
import com.couchbase.client.java.error.CASMismatchException;
import com.couchbase.client.java.error.CouchbaseOutOfMemoryException;
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.couchbase.client.java.error.DurabilityException;
import com.couchbase.client.java.error.TemporaryFailureException;
import com.couchbase.client.java.error.TemporaryLockFailureException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Couchbaseutil {
    /**
     * Status codes returned by upsertDoc and replaceDoc: 0 on success, and 1 when the stored
     * document changed under the write, so the caller must re-read and try again.
     */
    public static final int CB_OPERATION_RESP_CD_SUCCESS = 0;
    public static final int CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA = 1;
    public static final int CB_OPERATION_RESP_CD_FAILURE = -1;
    /**
     * Shared connection state, written under the class lock by init, initBucket and disconnect;
     * the data helpers take their bucket as a parameter instead of reading this field.
     */
    public static Cluster cluster;
    public static Bucket bucket = null;
    private static Logger logger = Logger.getLogger("bw.logger." + Couchbaseutil.class);

    /**
     * Waits up to two minutes for the cluster to close. The field is cleared only when the SDK
     * reports success, so a failed close leaves it set and a later call can try again. With no
     * cluster at all, the call counts as success.
     */
    public static synchronized boolean disconnect() {
        boolean actionStatus = false;
        logger.warn("Closing cluster..");

        if (null != cluster) {
            actionStatus = cluster.disconnect(2, TimeUnit.MINUTES);
            if (actionStatus) {
                logger.info("Cluster closed successfully");
                cluster = null;
            } else
                logger.error("Cluster close action returned false");
        } else {
            actionStatus = true;
            logger.warn("Cluster object is null");
        }

        return actionStatus;
    }

    /**
     * Creates the cluster only on the first call; later calls keep the existing cluster, even with
     * other hosts, until disconnect clears it.
     */
    public static synchronized void init(String cbHosts) {
        if (null == cluster) {
            // Hosts are split on commas with no trimming, so "h1,h2" yields nodes h1 and h2, while
            // "h1, h2" keeps the leading space on the second.
            List<String> nodes = Arrays.asList(cbHosts.split(","));
            cluster = CouchbaseCluster.create(nodes);
        }
    }

    /**
     * Requires init to have run, since it dereferences cluster; each call opens the named bucket,
     * waiting up to two minutes, and replaces the stored one.
     */
    public static synchronized void initBucket(String bucketName, String password) {
        bucket = cluster.openBucket(bucketName, password, 2, TimeUnit.MINUTES);
    }

    public static Bucket getBucket(String bucketName) {
        return bucket;
    }

    public static RawJsonDocument getDoc(Bucket bucket, String key) {
        return getDoc(bucket, key, true);
    }

    /**
     * Returns the stored document, or null when the key has none, which is how replaceDoc chooses
     * between insert and replace.
     */
    public static RawJsonDocument getDoc(Bucket bucket, String key, boolean isRetryOnTransientErrors) {
        RawJsonDocument fromCache = null;
        if (null == bucket) {
            String exMsg = String.format("Bucket [%s] is null, need to initialize", bucket);
            logger.error(exMsg);
            throw new RuntimeException(Constants.EX_MSG_BUCKET_NULL);
        }

        // With retries on, transient failures repeat the get at once, with no delay or attempt
        // limit, until it succeeds or a non-retryable exception escapes; with retries off, the
        // body runs once.
        do {
            try {
                fromCache = bucket.get(key, RawJsonDocument.class);
                break;
            } catch (DurabilityException | TimeoutException | RequestCancelledException | BackpressureException
                    | TemporaryLockFailureException | CouchbaseOutOfMemoryException
                    | TemporaryFailureException ex) {
                logger.warn(String.format("Get with Key[%s] on bucket[%s] failed", key, bucket.name()), ex);
                if (!isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            } catch (Exception ex) {
                logger.warn(String.format("Get with Key[%s] on bucket[%s] failed and isRetryOnTransientErrors", key,
                        bucket.name(), isRetryOnTransientErrors), ex);
                // A generic exception is retried only when its cause is
                // java.util.concurrent.TimeoutException, a different class from the netty
                // TimeoutException caught above, and retries are on; anything else is wrapped and
                // rethrown.
                if (!(ex.getCause() instanceof java.util.concurrent.TimeoutException) || !isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            }
        } while (isRetryOnTransientErrors);

        return fromCache;
    }

    /**
     * Writes newDoc with insert when oldDoc is null and with replace otherwise; oldDoc only drives
     * that choice, so the caller's earlier read decides which operation runs.
     */
    public static int upsertDoc(Bucket bucket, RawJsonDocument newDoc, RawJsonDocument oldDoc,
                                boolean isRetryOnTransientErrors) {
        int status = CB_OPERATION_RESP_CD_SUCCESS;
        if (null == bucket) {
            String exMsg = String.format("Bucket [%s] is null, need to initialize", bucket);
            logger.error(exMsg);
            throw new RuntimeException(Constants.EX_MSG_BUCKET_NULL);
        }

        do {
            try {
                if (oldDoc == null)
                    bucket.insert(newDoc);
                else
                    bucket.replace(newDoc);
                status = CB_OPERATION_RESP_CD_SUCCESS;
                break;
            } catch (DocumentAlreadyExistsException | CASMismatchException | DocumentDoesNotExistException e) {
                logger.warn(String.format("Upsert with Key[%s] on bucket[%s] failed, but should be retried",
                        newDoc.id(), bucket.name()), e);
                // An insert that finds the key taken, a replace whose CAS no longer matches, or a
                // replace of a removed key all mean the caller's view is stale, so the code is
                // returned at once rather than retried.
                return CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA;
            } catch (DurabilityException | TimeoutException | RequestCancelledException | BackpressureException
                    | TemporaryLockFailureException | CouchbaseOutOfMemoryException
                    | TemporaryFailureException ex) {
                logger.warn(String.format("Upsert with Key[%s] on bucket[%s] failed and isRetryOnTransientErrors\",",
                        newDoc.id(), bucket.name(), isRetryOnTransientErrors), ex);
                if (!isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            } catch (Exception ex) {
                logger.warn(String.format("Upsert with Key[%s] on bucket[%s] failed and and isRetryOnTransientErrors\",",
                        newDoc.id(), bucket.name(), isRetryOnTransientErrors), ex);
                if (!(ex.getCause() instanceof java.util.concurrent.TimeoutException) || !isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            }
        } while (isRetryOnTransientErrors);

        return status;
    }


    /**
     * Inserts the document if no stored copy exists, otherwise replaces it.
     */
    public static int replaceDoc(Bucket bucket, RawJsonDocument doc, boolean isRetryOnTransientErrors) {
        int status = CB_OPERATION_RESP_CD_SUCCESS;
        if (null == bucket) {
            String exMsg = String.format("Bucket [%s] is null, need to initialize", bucket);
            logger.error(exMsg);
            throw new RuntimeException(Constants.EX_MSG_BUCKET_NULL);
        }
        do {
            try {
                // The existing copy is re-read on every pass, so a retried attempt picks insert or
                // replace from the latest state; exceptions thrown by getDoc reach the catch
                // blocks below wrapped in a RuntimeException.
                RawJsonDocument oldDoc = getDoc(bucket, doc.id(), isRetryOnTransientErrors);
                if (oldDoc == null)
                    bucket.insert(doc);
                else
                    bucket.replace(doc);
                status = CB_OPERATION_RESP_CD_SUCCESS;
                break;
            } catch (DocumentAlreadyExistsException | CASMismatchException | DocumentDoesNotExistException e) {
                logger.error(String.format("Update with Key[%s] on bucket[%s] failed", doc.id(), bucket.name()), e);
                // A key inserted or removed between the read and the write, or a CAS mismatch when
                // doc carries one, ends in the stale-data code with no retry.
                return CB_OPERATION_RESP_CD_ATTEMPT_TO_UPDATE_WITH_STALE_DATA;
            } catch (DurabilityException | TimeoutException | RequestCancelledException | BackpressureException
                    | TemporaryLockFailureException | CouchbaseOutOfMemoryException
                    | TemporaryFailureException ex) {
                logger.error(String.format("Update with Key[%s] on bucket[%s] failed and isRetryOnTransientErrors\",",
                        doc.id(), bucket.name(), isRetryOnTransientErrors), ex);
                if (!isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            } catch (Exception ex) {
                logger.error(String.format("Upsert with Key[%s] on bucket[%s] failed and and isRetryOnTransientErrors\",",
                        doc.id(), bucket.name(), isRetryOnTransientErrors), ex);
                if (!(ex.getCause() instanceof java.util.concurrent.TimeoutException) || !isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            }
        } while (isRetryOnTransientErrors);

        return status;
    }


    /**
     * WARNING: doesn't check if the passed JSON is corrupted or not.
     */
    public static RawJsonDocument createDocForCB(String key, String docString, int expiration, long cas) {
        // Passing the CAS read with the old document makes a later replace fail with
        // CASMismatchException if the stored copy changed since then, which upsertDoc and
        // replaceDoc turn into the stale-data code.
        return RawJsonDocument.create(key, expiration, docString, cas);
    }

    public static RawJsonDocument createDocForCB(String key, String docString, int expiration) {
        return RawJsonDocument.create(key, expiration, docString);
    }

    public static void deleteDoc(Bucket bucket, String key) {
        deleteDoc(bucket, key, true);
    }

    /**
     * Retries follow the same rules as getDoc, with one difference: a missing key is not an error.
     */
    public static void deleteDoc(Bucket bucket, String key, boolean isRetryOnTransientErrors) {
        if (null == bucket) {
            String exMsg = String.format("Bucket [%s] is null, need to initialize", bucket);
            logger.error(exMsg);
            throw new RuntimeException(Constants.EX_MSG_BUCKET_NULL);
        }

        do {
            try {
                bucket.remove(key);
                break;
            } catch (DurabilityException | TimeoutException | RequestCancelledException | BackpressureException
                    | TemporaryLockFailureException | CouchbaseOutOfMemoryException
                    | TemporaryFailureException ex) {
                logger.warn(String.format("Delete with Key[%s] on bucket[%s] failed, but should be retried", key,
                        bucket.name()), ex);
                if (!isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            } catch (DocumentDoesNotExistException ex) {
                // A missing key counts as already deleted; it is logged without the exception, and
                // the loop ends normally.
                logger.warn(String.format("%s for key[%s] in bucket[%s]", Constants.EX_MSG_DOC_NOT_EXIST_MSG, key,
                        bucket.name()));
                break;
            } catch (Exception ex) {
                logger.warn(String.format("Delete with Key[%s] on bucket[%s] failed and isRetryOnTransientErrors", key,
                        bucket.name(), isRetryOnTransientErrors), ex);
                if (!(ex.getCause() instanceof java.util.concurrent.TimeoutException) || !isRetryOnTransientErrors)
                    throw new RuntimeException(ex);
            }
        } while (isRetryOnTransientErrors);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when an instance is collected, but acts on the static cluster, using the
        // no-argument disconnect rather than the timed one in disconnect().
        if (null != cluster) {
            cluster.disconnect();
        }
    }
}

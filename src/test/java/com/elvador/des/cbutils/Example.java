/*
 * Runs each helper once against the server named by the hosts argument and prints each result:
 * connect, open the bucket, insert a document, read it, upsert it with the current CAS and then
 * with the same CAS once it is stale, replace it, delete it, and disconnect.
 */
package com.elvador.des.cbutils;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.RawJsonDocument;

/**
 * Calls the helpers in the order a host application would. Arguments: hosts, bucket, password.
 */
public class Example {
    public static void main(String[] args) {
        // Fewer than two arguments end the program here with an ArrayIndexOutOfBoundsException.
        String bucketName = args[1];
        // A missing third argument gives an empty password, as a bucket without a password needs.
        String password = args.length > 2 ? args[2] : "";
        Couchbaseutil.init(args[0]);
        System.out.println("init: connected to " + args[0]);
        Couchbaseutil.initBucket(bucketName, password);
        Bucket bucket = Couchbaseutil.getBucket(bucketName);
        System.out.println("getBucket: " + bucket.name());

        RawJsonDocument doc = Couchbaseutil.createDocForCB("example", "{\"step\":1}", 0);
        System.out.println("createDocForCB: " + doc.id() + " " + doc.content());
        System.out.println("upsertDoc insert: " + Couchbaseutil.upsertDoc(bucket, doc, null, true));
        RawJsonDocument read = Couchbaseutil.getDoc(bucket, "example");
        System.out.println("getDoc: " + read.content() + " cas " + read.cas());
        // update carries read's CAS and so matches the stored version; stale below reuses that CAS
        // after update has changed it, so it reports stale data and step 2 remains.
        RawJsonDocument update = Couchbaseutil.createDocForCB("example", "{\"step\":2}", 0, read.cas());
        System.out.println("upsertDoc replace with current CAS: "
                + Couchbaseutil.upsertDoc(bucket, update, read, true));
        RawJsonDocument stale = Couchbaseutil.createDocForCB("example", "{\"step\":3}", 0, read.cas());
        System.out.println("upsertDoc replace with stale CAS: " + Couchbaseutil.upsertDoc(bucket, stale, read, true));
        System.out.println("getDoc: " + Couchbaseutil.getDoc(bucket, "example").content());

        RawJsonDocument replacement = Couchbaseutil.createDocForCB("example", "{\"step\":4}", 0);
        // replaceDoc takes no CAS, so step 4 overwrites whatever is stored.
        System.out.println("replaceDoc: " + Couchbaseutil.replaceDoc(bucket, replacement, true));
        System.out.println("getDoc: " + Couchbaseutil.getDoc(bucket, "example").content());
        Couchbaseutil.deleteDoc(bucket, "example");
        // Prints null because the key has just been deleted.
        System.out.println("deleteDoc: getDoc now gives " + Couchbaseutil.getDoc(bucket, "example"));
        System.out.println("disconnect: " + Couchbaseutil.disconnect());
    }
}

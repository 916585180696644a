// Small working replacement for Firebase Storage (cloud files, which no registry serves): each
// bucket is a local folder under the system property firebase.storage.dir (default: the temp
// folder's firebase-storage), and an object is the file at its path there.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** The storage of a bucket given as "gs://bucket". */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(bucketOf(url));
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** A reference to "gs://bucket/path" in this storage's bucket. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!bucket.equals(bucketOf(url))) {
            throw new IllegalArgumentException("The bucket of " + url + " is not " + bucket);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return new StorageReference(this, slash < 0 ? "" : rest.substring(slash + 1));
    }

    File fileOf(String path) {
        String root = System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new File(new File(root, bucket), path);
    }

    private static String bucketOf(String url) {
        if (!url.startsWith("gs://")) {
            throw new IllegalArgumentException("Not a gs:// url: " + url);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }
}

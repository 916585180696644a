// Part of the Firebase Storage replacement (see FirebaseStorage): a path in a bucket's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String child = childPath.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    /** Copies the bytes behind a file or content Uri into this object. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        // The copy runs on the calling thread and the returned Task is already complete, unlike
        // Firebase, whose putFile returns an UploadTask that uploads in the background.
        File file = storage.fileOf(path);
        file.getParentFile().mkdirs();
        try (InputStream in = open(uri); OutputStream out = Files.newOutputStream(file.toPath())) {
            in.transferTo(out);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(new StorageException("Upload failed: " + uri, e));
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot());
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = storage.fileOf(path);
        if (!file.isFile()) {
            return Tasks.forException(new StorageException("Object does not exist: " + path, null));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException("Object is larger than " + maxDownloadSizeBytes + " bytes: " + path, null));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new StorageException("Download failed: " + path, e));
        }
    }

    /** A Uri of the stored file; fails when the object is missing. */
    public Task<Uri> getDownloadUrl() {
        File file = storage.fileOf(path);
        if (!file.isFile()) {
            return Tasks.forException(new StorageException("Object does not exist: " + path, null));
        }
        // Gives a file Uri of the local copy, where Firebase gives an https download URL.
        return Tasks.forResult(Uri.fromFile(file));
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return Files.newInputStream(new File(uri.getPath()).toPath());
        }
        InputStream in = application().getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("No content at " + uri);
        return in;
    }

    /** The running app, whose ContentResolver reads content Uris. */
    private static android.content.Context application() throws IOException {
        try {
            return (android.content.Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("No running app to read content Uris", e);
        }
    }
}

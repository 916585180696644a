// Part of the Firebase Storage replacement (see FirebaseStorage): the result of putFile.
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

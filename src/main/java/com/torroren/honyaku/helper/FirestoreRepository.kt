/*
 * Reads and writes the current user's post records in Firestore, each as a document under
 * users/{MyApp.uid}/posts with the post's filename as its ID. The Firestore and Storage handles
 * and the signed-in user are captured at construction and can be swapped through setters. The post
 * methods use only firestoreDB and MyApp.uid, not the stored user. Save, delete and rename return
 * Tasks that callers must observe for completion or failure.
 */
package com.torroren.honyaku.helper

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity

class FirestoreRepository {
    private val TAG = "FIREBASE_REPOSITORY"

    private var firestoreDB = FirebaseFirestore.getInstance()
    /**
     * Binds the Storage client to the bucket named by AppDefine.bucketPath rather than the default
     * bucket.
     */
    private var storageDB = Firebase.storage(AppDefine.bucketPath)
    /**
     * This is a snapshot taken at construction and does not follow later sign-ins or sign-outs
     * unless setUser is called.
     */
    private var user = FirebaseAuth.getInstance().currentUser

    fun getTAG(): String {
        return TAG
    }

    fun getFirestoreDB(): FirebaseFirestore {
        return firestoreDB
    }

    fun setFirestoreDB(firestoreDB: FirebaseFirestore) {
        this.firestoreDB = firestoreDB
    }

    fun getStorageDB(): FirebaseStorage {
        return storageDB
    }

    fun setStorageDB(storageDB: FirebaseStorage) {
        this.storageDB = storageDB
    }

    fun getUser(): FirebaseUser? {
        return user
    }

    fun setUser(user: FirebaseUser?) {
        this.user = user
    }

    fun savePostEntity(postEntity: PostEntity): Task<Void> {
        val saveRef: DocumentReference =
            this.firestoreDB.collection("users").document(MyApp.uid).collection("posts").document(
                postEntity.filename
            )
        // set overwrites any document with the same ID, so two posts with the same filename leave
        // only the last one saved.
        return saveRef.set(postEntity)
    }

    fun getSavedPost(): CollectionReference {
        // This is the same posts collection as in savePostEntity, addressed as one slash-separated
        // path.
        return this.firestoreDB.collection("users/${MyApp.uid}/posts")
    }

    fun deletePost(postEntity: PostEntity): Task<Void> {
        val deleteRef = this.firestoreDB.collection("users/${MyApp.uid}/posts")
            .document(postEntity.filename)
        return deleteRef.delete()
    }

    fun renamePost(postEntity: PostEntity,text:String): Task<Void> {
        val renameRef = this.firestoreDB.collection("users/${MyApp.uid}/posts")
            .document(postEntity.filename)
        // update changes only the name field and fails if the document does not exist.
        return renameRef.update("name",text)
    }
}

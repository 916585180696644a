/*
 * Backs the dashboard history with the signed-in user's saved posts. Saves and deletes go straight
 * to FirestoreRepository, and only their failures are logged. fetchSavedPosts attaches a live
 * Firestore query and turns each snapshot into PostEntity objects, adding storage references for
 * thumbnails. It pushes the resulting list into savedPosts, the single LiveData that every fetch
 * call both returns and writes.
 */
package com.torroren.honyaku.ui.dashboard

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.Query
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.helper.FirestoreRepository
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.toDate
import java.util.ArrayList

class HistoryViewModel : ViewModel() {
    val TAG = "FIRESTORE_VIEW_MODEL"

    var firebaseRepository = FirestoreRepository()
    var savedPosts: MutableLiveData<List<PostEntity>> = MutableLiveData<List<PostEntity>>()

    /**
     * No success callback is attached, so a caller learns nothing when the write completes; a
     * failure is only logged.
     */
    fun savePostToFirebase(postEntity: PostEntity) {
        firebaseRepository.savePostEntity(postEntity)
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Failed to save Post!")
                }

    }

    /**
     * Each call registers another snapshot listener that writes into the same savedPosts.
     * Matching posts of the four listed types are delivered newest date first, and the list
     * refreshes on every change.
     */
    fun fetchSavedPosts(): LiveData<List<PostEntity>> {
        // Taken once per call and reused by the listener to resolve thumbnail references.
        val storage = firebaseRepository.getStorageDB()
        firebaseRepository.getSavedPost().whereIn("type", listOf("video", "image", "video_audio", "video_text_audio")).orderBy("date", Query.Direction.DESCENDING).addSnapshotListener { snapshot, e ->
            if (e != null) {
                CLog(TAG + "Listen failed.:" + e.toString())
                // On a listen error observers receive null rather than the previous list, so they
                // must handle a null value.
                savedPosts.value = null
                return@addSnapshotListener
            }

            if (snapshot != null && snapshot.documents != null) {
                val arrayList = ArrayList<PostEntity>()
                for (document in snapshot.documents) {
                    val data = document.data
                    data?.let {
                        // Fields are read as strings and converted; thumb is true only for the
                        // text "true" in any letter case, and image starts null.
                        val postEntity = PostEntity(data.get("name").toString(), data.get("filename").toString(), null,
                                data.get("thumb").toString().toBoolean(), data.get("date").toString().toDate(),
                                data.get("time").toString().toInt(), data.get("type").toString(),
                                data.get("status").toString()
                        )
                        if (postEntity.thumb) {
                            // Thumbnail lives in the bucket under the user's png path
                            val store = AppDefine.bucketPath + "/" + String.format(AppDefine.storePathPng, MyApp.uid, postEntity.filename)
                            // getReferenceFromUrl only builds a reference from the full bucket
                            // URL; no download happens here.
                            postEntity.image = storage.getReferenceFromUrl(store)
                        }
                        arrayList.add(postEntity)

                    }
                }
                CLog(TAG + "Listen post size:" + arrayList.size.toString())
                // The whole list is replaced on each snapshot, so a query with no matches yields
                // an empty list, not null.
                savedPosts.value = arrayList
            }


        }


        // Returned at once; the first list arrives later, when the listener fires.
        return savedPosts

    }

    fun deletePost(postEntity: PostEntity) {
        firebaseRepository.deletePost(postEntity)
                .addOnFailureListener {
                    Log.e(TAG, "Failed to delete Post")
                }
    }
}

// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which is not served here.
// Only the members the app calls: deleting one document. It holds no documents, so a delete
// succeeds as deleting a missing document does on the real service.
// Test hook (only tests call it): FirebaseFirestore.getInstance().deleteFailureForTest = e makes
// every delete fail with e, as one does on the real service without network or permission.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    /** Test hook: the error every delete fails with, or null for success. */
    var deleteFailureForTest: Exception? = null

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference("$path/$documentPath")
}

class DocumentReference internal constructor(val path: String) {
    /**
     * Ignores path; real Firestore deletes the document stored there.
     */
    fun delete(): Task<Void> =
        FirebaseFirestore.getInstance().deleteFailureForTest?.let { Tasks.forException<Void>(it) } ?: Tasks.forResult<Void>(null)
}

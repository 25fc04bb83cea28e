// Stand-in for the Cloud Firestore client, which is not served here. get() reads the collections (document
// id to fields) from stubs/firestore.json, or the file that the system property firestore.data names, and
// fails its Task when the file can't be read. Documents come in id order, then stably by an orderBy field.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseFirestore {
    var firestoreSettings = FirebaseFirestoreSettings()

    fun collection(collectionPath: String) = Query(collectionPath, null)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

/** With no cache in the stand-in, the settings change nothing. */
class FirebaseFirestoreSettings {

    class Builder {
        fun setPersistenceEnabled(enabled: Boolean) = this

        fun setCacheSizeBytes(bytes: Long) = this

        fun build() = FirebaseFirestoreSettings()
    }

    companion object {
        const val CACHE_SIZE_UNLIMITED = -1L
    }
}

class Query(private val collectionPath: String, private val orderField: String?) {

    fun orderBy(field: String) = Query(collectionPath, field)

    fun get(): Task<QuerySnapshot> {
        try {
            val data = JSONObject(File(System.getProperty("firestore.data", "stubs/firestore.json")).readText())
            val collection = data.optJSONObject(collectionPath) ?: JSONObject()
            var documents = collection.keys().asSequence().sorted().map { collection.getJSONObject(it) }.toList()
            if (orderField != null) {
                documents = documents.filter { it.has(orderField) }.sortedBy { it.getDouble(orderField) }
            }
            return Tasks.forResult(QuerySnapshot(documents))
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
    }
}

class QuerySnapshot(private val documents: List<JSONObject>) {

    fun <T> toObjects(clazz: Class<T>) = documents.map { document ->
        clazz.getDeclaredConstructor().newInstance().also { item ->
            for (field in clazz.declaredFields.filter { document.has(it.name) }) {
                field.isAccessible = true
                field.set(item, document.get(field.name))
            }
        }
    }
}

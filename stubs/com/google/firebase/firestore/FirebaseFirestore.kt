// Small working replacement for Cloud Firestore (the cloud database, which no registry serves):
// an in-process document store. Documents live under slash paths ("users/uid/posts/id"); writes
// apply at once, and their tasks and the snapshot listeners complete on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    private val documents = ConcurrentHashMap<String, Map<String, Any?>>()
    private val documentListeners = mutableListOf<Pair<String, EventListener<DocumentSnapshot>>>()
    private val queryListeners = mutableListOf<Pair<Query, EventListener<QuerySnapshot>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim('/'))

    fun document(path: String): DocumentReference = DocumentReference(this, path.trim('/'))

    internal fun snapshot(path: String): DocumentSnapshot = DocumentSnapshot(documents[path])

    internal fun query(query: Query): QuerySnapshot {
        val inCollection = documents.keys.filter { it.substringBeforeLast('/', "") == query.path }
        return QuerySnapshot(query.apply(inCollection.sorted().map { snapshot(it) }))
    }

    internal fun write(path: String, data: Map<String, Any?>?): Task<Void> {
        if (data == null) documents.remove(path) else documents[path] = data
        synchronized(this) {
            documentListeners.filter { it.first == path }.forEach { notify(it.second, snapshot(path)) }
            // Each write to a document in the collection posts a new snapshot to each of its query
            // listeners, even when the query's result is unchanged; Firestore raises query events
            // only when that result changes.
            queryListeners.filter { it.first.path == path.substringBeforeLast('/', "") }
                .forEach { notify(it.second, query(it.first)) }
        }
        return Tasks.forResult(null)
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val entry = path to listener
        synchronized(this) { documentListeners.add(entry) }
        notify(listener, snapshot(path))
        return ListenerRegistration { synchronized(this) { documentListeners.remove(entry) } }
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = query to listener
        synchronized(this) { queryListeners.add(entry) }
        notify(listener, query(query))
        return ListenerRegistration { synchronized(this) { queryListeners.remove(entry) } }
    }

    /** Delivers on the main looper, unless the listener was removed in the meantime. */
    private fun <T> notify(listener: EventListener<T>, value: T) {
        mainHandler.post { if (isListening(listener)) listener.onEvent(value, null) }
    }

    private fun isListening(listener: EventListener<*>): Boolean = synchronized(this) {
        documentListeners.any { it.second === listener } || queryListeners.any { it.second === listener }
    }

    companion object {
        private val firestore by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = firestore

        /**
         * Stores values as Firestore returns them: whole numbers as Long, other numbers as
         * Double, data objects as the map of their properties.
         */
        internal fun normalize(value: Any?): Any? = when (value) {
            // Arrays become lists and dates stay Date here, where Firestore's mapper rejects
            // arrays and returns dates as Timestamp.
            null, is String, is Boolean, is Long, is Double, is FieldValue -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
            is Collection<*> -> value.map { normalize(it) }
            is Array<*> -> value.map { normalize(it) }
            is java.util.Date, is Enum<*> -> value
            else -> properties(value)
        }

        private fun properties(value: Any): Map<String, Any?> {
            return value.javaClass.methods
                .filter { it.parameterCount == 0 && it.name != "getClass" && it.declaringClass != Any::class.java }
                .mapNotNull { method ->
                    val name = when {
                        method.name.startsWith("get") && method.name.length > 3 -> method.name.substring(3)
                        method.name.startsWith("is") && method.name.length > 2 &&
                            method.returnType == java.lang.Boolean.TYPE -> method.name.substring(2)
                        else -> return@mapNotNull null
                    }
                    name.replaceFirstChar { it.lowercaseChar() } to normalize(method.invoke(value))
                }.toMap()
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, List<Any?>>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList()
) {
    enum class Direction { ASCENDING, DESCENDING }

    /**
     * Any number of values is accepted, an empty list included, where Firestore throws for an
     * empty 'in' filter.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        Query(firestore, path, filters + (field to values.map { FirebaseFirestore.normalize(it) }), orders)

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, path, filters, orders + (field to direction))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(this, listener)

    /**
     * Keeps the documents that pass every filter and, as Firestore does, only those that hold each
     * ordered field; then sorts them by the order fields in turn.
     */
    internal fun apply(documents: List<DocumentSnapshot>): List<DocumentSnapshot> {
        val kept = documents.filter { document ->
            val data = document.data ?: return@filter false
            filters.all { (field, values) -> data[field] in values } &&
                orders.all { (field, _) -> data[field] != null }
        }
        val comparator = orders.map { (field, direction) ->
            val ascending = Comparator<DocumentSnapshot> { a, b -> compareFieldValues(a.get(field), b.get(field)) }
            if (direction == Direction.DESCENDING) ascending.reversed() else ascending
        }.reduceOrNull { first, second -> first.then(second) }
        return if (comparator == null) kept else kept.sortedWith(comparator)
    }

    /**
     * Values of different types compare by their strings here; Firestore orders them by type
     * first.
     */
    private fun compareFieldValues(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Comparable<*> && b != null && a.javaClass == b.javaClass ->
            @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    fun document(id: String): DocumentReference = DocumentReference(firestore, "$path/${id.trim('/')}")
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun collection(id: String): CollectionReference = CollectionReference(firestore, "$path/${id.trim('/')}")

    /**
     * Replaces the whole document with the map or the data object's properties.
     */
    fun set(data: Any): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        val fields = FirebaseFirestore.normalize(data) as Map<String, Any?>
        return firestore.write(path, fields.mapValues { (_, value) -> resolve(null, value) })
    }

    /**
     * Changes one field; fails when the document does not exist.
     */
    fun update(field: String, value: Any?): Task<Void> {
        val current = firestore.snapshot(path).data
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        val next = current.toMutableMap()
        // The field name is taken whole, so a dotted name is not a nested path as it is in
        // Firestore's update.
        next[field] = resolve(current[field], FirebaseFirestore.normalize(value))
        return firestore.write(path, next)
    }

    fun delete(): Task<Void> = firestore.write(path, null)

    /**
     * The task is already complete when returned, so result can be read at once; Firestore's get
     * completes later.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = firestore.listen(path, listener)

    private fun resolve(old: Any?, value: Any?): Any? = if (value is FieldValue) value.applyTo(old) else value
}

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Returned by addSnapshotListener; remove() stops the listener's events. */
fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : com.google.firebase.FirebaseException(message)

abstract class FieldValue private constructor() {
    internal abstract fun applyTo(old: Any?): Any?

    companion object {
        /**
         * Adds to the stored number, counting a missing or non-numeric field as 0.
         */
        @JvmStatic
        fun increment(by: Long): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?): Any? = when (old) {
                is Double -> old + by
                is Number -> old.toLong() + by
                else -> by
            }
        }
    }
}

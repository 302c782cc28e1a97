/*
 * Keeps conversations and messages in two SQLite tables, copying each entity to and from a row
 * column by column. Inserts write the generated row id back into the entity, and updates and
 * deletes find rows by that id, so an entity has to be added before it can be updated. Removing a
 * conversation only flags its row deleted, then hands the entity to conversationRemoved
 * subscribers. Only updateMessageSynced goes through the executor; all other methods work on the
 * caller's thread.
 */
package com.lanvino.common.controller.im

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executor

/** The app's IM store: conversations and their messages in SQLite. */
class ImData(context: Context, private val executor: Executor) : SQLiteOpenHelper(context, "im.db", null, 1) {
    /**
     * Nothing is replayed, so only current subscribers get a removal, on the thread that called
     * removeConversation.
     */
    private val removedConversations = PublishSubject.create<ImConversationData>()

    /** Emits each conversation that removeConversation marks deleted. */
    val conversationRemoved: Observable<ImConversationData> = removedConversations

    override fun onCreate(db: SQLiteDatabase) {
        // These column names must match those in toValues and the cursor readers below; id is
        // generated and never written by them.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, display_name TEXT, " +
                "mod_time INTEGER, type INTEGER, participants TEXT, remote_key TEXT, deleted INTEGER)")
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, message TEXT, " +
                "status INTEGER, time INTEGER, mod_time INTEGER, remote_address TEXT, external_id TEXT, time_delivered INTEGER, " +
                "time_seen INTEGER, xmpp_thread_id TEXT, unique_id INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun addConversationBlocking(conversation: ImConversationData) {
        // insertOrThrow throws on failure instead of returning -1, so id is only set for a stored
        // row.
        conversation.id = writableDatabase.insertOrThrow("conversations", null, conversation.toValues())
    }

    fun updateConversation(conversation: ImConversationData) {
        // An unsaved entity's id is null, which becomes the argument "null"; it matches no row and
        // nothing is written.
        writableDatabase.update("conversations", conversation.toValues(), "id = ?", arrayOf(conversation.id.toString()))
    }

    /** Marks the conversation deleted and announces it on conversationRemoved. */
    fun removeConversation(conversation: ImConversationData) {
        conversation.isDeleted = true
        // The flag is set and written before the announcement, so a subscriber reading the store
        // already sees the row deleted.
        updateConversation(conversation)
        removedConversations.onNext(conversation)
    }

    /**
     * The type goes in as text; the INTEGER column's affinity makes "1" compare equal to 1.
     * Deleted rows are found too, and the lowest id wins.
     */
    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int) =
        query("conversations", "remote_key = ? AND type = ?", remoteKey, type.toString()) { it.toConversation() }.firstOrNull()

    fun addMessageBlocking(message: InstantMessageData) {
        message.id = writableDatabase.insertOrThrow("messages", null, message.toValues())
    }

    /** Stores the changed message on the store's executor. */
    fun updateMessageSynced(message: InstantMessageData) {
        // The write may still be pending on return unless the executor runs tasks inline.
        executor.execute { updateMessageSyncedSynchronously(message) }
    }

    fun updateMessageSyncedSynchronously(message: InstantMessageData) {
        writableDatabase.update("messages", message.toValues(), "id = ?", arrayOf(message.id.toString()))
    }

    fun removeBulkMessages(messages: List<InstantMessageData>) {
        messages.forEach { writableDatabase.delete("messages", "id = ?", arrayOf(it.id.toString())) }
    }

    fun getMessageByExternalId(externalId: String) =
        query("messages", "external_id = ?", externalId) { it.toMessage() }.firstOrNull()

    /** One conversation's messages, oldest first. */
    fun getMessages(conversationId: Long) =
        query("messages", "conversation_id = ?", conversationId.toString()) { it.toMessage() }.sortedBy { it.time }

    /**
     * Rows come in id order; use closes the cursor even if read throws, and the sequence stops at
     * the first null, so read must not return null.
     */
    private fun <T> query(table: String, selection: String, vararg args: String, read: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, selection, args, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
        }

    /**
     * getColumnIndexOrThrow throws on an unknown column, and getLong on a NULL cell gives 0, so
     * unset times read back as 0.
     */
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

    private fun ImConversationData.toValues() = ContentValues().apply {
        put("account_id", accountId)
        put("display_name", displayName)
        put("mod_time", modTime)
        put("type", type)
        put("participants", participants)
        put("remote_key", remoteKey)
        // The boolean is stored as 1 or 0, and toConversation reads any nonzero value as deleted.
        put("deleted", isDeleted)
    }

    private fun Cursor.toConversation() = ImConversationData().also {
        it.id = long("id")
        it.accountId = string("account_id").orEmpty()
        it.displayName = string("display_name").orEmpty()
        it.modTime = long("mod_time")
        it.type = long("type").toInt()
        it.participants = string("participants").orEmpty()
        it.remoteKey = string("remote_key").orEmpty()
        it.isDeleted = long("deleted") != 0L
    }

    private fun InstantMessageData.toValues() = ContentValues().apply {
        put("conversation_id", conversationId)
        put("message", message)
        put("status", status)
        put("time", time)
        put("mod_time", modTime)
        put("remote_address", remoteAddress)
        put("external_id", externalId)
        put("time_delivered", timeDelivered)
        put("time_seen", timeSeen)
        put("xmpp_thread_id", xmppThreadId)
        put("unique_id", uniqueID)
    }

    private fun Cursor.toMessage() = InstantMessageData().also {
        it.id = long("id")
        it.conversationId = long("conversation_id")
        it.message = string("message")
        it.status = long("status").toInt()
        it.time = long("time")
        it.modTime = long("mod_time")
        it.remoteAddress = string("remote_address")
        it.externalId = string("external_id")
        it.timeDelivered = long("time_delivered")
        it.timeSeen = long("time_seen")
        it.xmppThreadId = string("xmpp_thread_id")
        it.uniqueID = long("unique_id")
    }
}

// Stand-in for the XMPP SDK (not to be had here): the chat API of one account. Its companion also does the
// server's work between the accounts of this process: events are queued and handed to each account's handler
// by process(), the host's event loop call, never inside the call that caused them.
package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppChatHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class XmppApiChat private constructor(private val xmppAccount: XmppAccount) {
    /** Receives the events of this account's chats. */
    @Volatile var handler: XmppChatHandler? = null

    fun getAccount() = xmppAccount

    fun newChat() = XmppChat(this)

    companion object {
        private val apis = LinkedHashMap<XmppAccount, XmppApiChat>()
        private val events = ConcurrentLinkedQueue<() -> Unit>()
        private val ids = AtomicInteger()

        /** The server's archive: (thread id, message id as each side knows it) -> archive id. */
        internal val archive = ConcurrentHashMap<Pair<String, String>, Long>()

        @Synchronized
        fun get(account: XmppAccount) = apis.getOrPut(account) { XmppApiChat(account) }

        /** The API of the newest account of this process with that address, or null. */
        @Synchronized
        internal fun find(address: String) = apis.values.lastOrNull { it.xmppAccount.userAtDomain == address }

        internal fun nextId() = ids.incrementAndGet()

        internal fun post(api: XmppApiChat, event: (XmppChatHandler) -> Unit) {
            events.add { api.handler?.let(event) }
        }

        /** The event loop: hands each queued event, and those queued meanwhile, to its account's handler. */
        fun process() {
            while (true) (events.poll() ?: return)()
        }
    }
}

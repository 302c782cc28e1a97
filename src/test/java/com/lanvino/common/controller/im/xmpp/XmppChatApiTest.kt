/*
 * Drives XmppChatApi through a ChatHost whose two registered accounts, alice and bob, reach each
 * other inside this process via XmppApiChat, then reads rows back from ImData to check statuses,
 * ids and thread ids. SDK events are only queued until process() hands them to the handlers, so
 * any assertion about a reply, receipt or ended chat follows a process() call. Status numbers
 * carry XmppChatExample's names: 1 pending, 2 sent, 3 failed, 4 delivered, 5 delivery error, 6
 * read, 7 edited, 10 received, 13 received and edited.
 */
package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.*
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.getStanzaFromMessageID
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.ImConversationDataBuilder
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.InstantMessageDataBuilder
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** XmppChatApi's uses, joined as ChatHost joins it, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class XmppChatApiTest {
    private lateinit var h: ChatHost
    private val alice = "alice@example.com"
    private val bob = "bob@example.com"

    @Before
    fun setUp() {
        // Each test gets a new host, which also replaces the global settings; earlier hosts'
        // accounts stay in XmppApiChat's map, but find takes the newest account with an address,
        // so chats reach this host's accounts.
        h = ChatHost()
    }

    /**
     * By default alice sends to bob; the result is sendMessage's own answer.
     */
    private fun send(text: String?, from: Account = h.alice, to: String? = bob, externalId: String? = null, ready: Boolean = true) =
        h.api.sendMessage(Participant(to), from.sdkXmppAccount!!, text, externalId, ready)

    private fun process() = XmppApiChat.process()
    private fun conversation(of: Account = h.alice, with: String = bob) = h.api.getOrPutConversation(of.userAtDomain, with)
    /**
     * Oldest first; equal times keep id order, since the query sorts by id and sortedBy is stable.
     */
    private fun messages(of: Account = h.alice, with: String = bob) = h.imData.getMessages(conversation(of, with).id!!)
    /**
     * Reads the row anew, because removeConversation flags the very object handed to it, so that
     * object cannot show what was written.
     */
    private fun stored(conversation: ImConversationData) = h.imData.getConversationByRemoteKeyAndType(conversation.remoteKey, ChatType.XMPP.typeId)!!
    private fun isComposing(conversation: ImConversationData) = h.isComposingSource.isComposing(ConversationId.OneOnOneId(conversation.id!!))
    /**
     * Never started, so it has no peer, and its handle was never used for a send; tests feed
     * events through it straight to the handler.
     */
    private fun chatOf(account: Account) = XmppApiChat.get(account.sdkXmppAccount!!).newChat()

    @Test
    fun sendMessageStoresAPendingRowThatTheSuccessMarksSent() {
        // Only FeatureXmppMessageEditing is switched off here, and with that setting the test
        // expects both rows to stay at 2 after process().
        h = ChatHost(ESetting.FeatureXmppMessageEditing) // receipts off: the success's status stays
        assertFalse(send("Hi", to = null))
        assertFalse(send(null))
        assertTrue(send("Hi"))
        with(messages().single()) { assertEquals(1, status); assertTrue(externalId!!.startsWith("PENDING-")) }
        assertTrue(send("Again"))
        process()
        val (first, second) = messages()
        assertEquals(listOf(2, 2), listOf(first.status, second.status))
        assertEquals(first.externalId, getStanzaFromMessageID(messages(h.bob, alice).first().externalId!!))
        assertNotEquals(0L, first.uniqueID)
        // The second send went out before any event was handled, yet shares the thread, so the
        // chat was already cached.
        assertEquals(first.xmppThreadId, second.xmppThreadId)
    }

    @Test
    fun offlineMessageIsQueuedAndItsRetryUpdatesTheSameRow() {
        assertTrue(send("Later", ready = false))
        val queued = messages().single()
        assertEquals(3, queued.status)
        // A retry naming the queued row's externalId returns false while still not ready, and once
        // ready updates that row instead of adding one.
        assertFalse(send("Later", externalId = queued.externalId, ready = false))
        assertTrue(send("Later", externalId = queued.externalId))
        process()
        with(messages().single()) { assertEquals(queued.id, id); assertEquals(4, status) }
    }

    @Test
    fun sendOnAChatThePeerEndedFails() {
        send("Hi")
        process()
        // Ending flags both ends of the chat at once, but alice's side learns of it only from the
        // queued ChatEnded, so her next send still uses the ended chat and fails with 3.
        h.api.endConversation(alice, h.bob.sdkXmppAccount!!)
        send("Still there?") // before alice's side has handled the end
        process()
        assertEquals(3, messages().last().status)
    }

    @Test
    fun deliveryReceiptMarksTheMessageDelivered() {
        send("Hi")
        process()
        with(messages().single()) { assertEquals(4, status); assertTrue(timeDelivered > 0) }
    }

    @Test
    fun bouncedMessageGetsDeliveryErrorAndUnknownHandlesAreIgnored() {
        send("Hi", to = "nobody@example.com")
        send("Hi")
        process()
        // Handle -1 belongs to no sent message, so this event changes nothing; the 5 comes from
        // the 404 queued when the send to nobody found no peer.
        h.api.onMessageDeliveryError(chatOf(h.alice), MessageDeliveryErrorEvent(-1, 404))
        assertEquals(5, messages(with = "nobody@example.com").single().status)
        assertEquals(4, messages().single().status)
    }

    @Test
    fun readReceiptFromThePeerMarksTheMessageRead() {
        send("Hi")
        process()
        val received = messages(h.bob, alice).single()
        h.api.notifyMessageRead(received.externalId!!, received.xmppThreadId!!, received.conversationId)
        process()
        with(messages().single()) { assertEquals(6, status); assertTrue(timeSeen > 0) }
    }

    @Test
    fun noReadReceiptIsSentWithoutACachedChat() {
        send("Hi")
        process()
        val received = messages(h.bob, alice).single()
        // -1 names no conversation with a cached chat, so no receipt goes out and alice's row
        // stays 4.
        h.api.notifyMessageRead(received.externalId!!, received.xmppThreadId!!, -1)
        process()
        assertEquals(4, messages().single().status)
    }

    @Test
    fun readReceiptKeepsAnEditAndFillsAMissingDeliveryTimeUnlessDelayed() {
        for ((id, status) in listOf("m1" to 2, "m2" to 7)) {
            h.imData.addMessageBlocking(InstantMessageDataBuilder().setConversationId(conversation().id!!).setStatus(status)
                .setExternalId(id).createInstantMessageData())
        }
        h.api.onMessageRead(chatOf(h.alice), MessageReadEvent("m1/$bob", 1000, 250, false))
        // With the last flag true, the missing delivery time stays 0 and the edited status 7 is
        // kept.
        h.api.onMessageRead(chatOf(h.alice), MessageReadEvent("m2/$bob", 1000, 250, true))
        with(h.imData.getMessageByExternalId("m1")!!) { assertEquals(listOf<Any>(6, 1000250L, 1000250L), listOf(status, timeSeen, timeDelivered)) }
        with(h.imData.getMessageByExternalId("m2")!!) { assertEquals(listOf<Any>(7, 1000250L, 0L), listOf(status, timeSeen, timeDelivered)) }
    }

    @Test
    fun editReplacesTheMessageOnBothSides() {
        send("Hi")
        process()
        val sent = messages().single()
        val received = messages(h.bob, alice).single()
        h.api.replaceMessage(sent.externalId!!, sent.xmppThreadId!!, sent.conversationId, "Hello")
        process()
        with(messages().single()) { // 7 outlasts the delivery receipt
            assertEquals(listOf("Hello", 7), listOf(message, status))
            assertNotEquals(sent.externalId, externalId)
        }
        with(messages(h.bob, alice).single()) {
            assertEquals(listOf("Hello", 13, received.time), listOf(message, status, time))
            assertNotEquals(received.externalId, externalId)
        }
    }

    @Test
    fun incomingChatRevivesItsConversationAndIsCached() {
        val bobs = conversation(h.bob, alice)
        h.imData.removeConversation(bobs)
        h.api.setComposingMessage(conversation(), h.alice, true) // starts a chat, then the typing notice
        process()
        assertFalse(stored(bobs).isDeleted)
        assertTrue(isComposing(bobs))
    }

    @Test
    fun incomingMessageIsStoredOnceUnderItsId() {
        val chat = chatOf(h.alice)
        // A repeated id and an empty id add no row; 1000 s and 250 ms make time 1000250.
        for (id in listOf("m1", "m1", "")) h.api.onNewMessage(chat, NewMessageEvent(bob, id, "Hi", "t1", "", 1000, 250))
        with(messages().single()) { assertEquals(listOf(10, bob, "Hi", 1000250L), listOf(status, remoteAddress, message, time)) }
        assertEquals("Bob", conversation().displayName)
    }

    @Test
    fun selfChatEchoIsNotStored() {
        // Alice's own account has the address, so her chat's peer is on her own side and the
        // message comes back to her; only the delivered sent row is kept.
        send("Note to self", to = alice)
        process()
        assertEquals(listOf(4), messages(with = alice).map { it.status })
    }

    @Test
    fun typingStateReachesThePeerOnlyFromARegisteredAccountWithAnAddress() {
        val bobs = conversation(h.bob, alice)
        fun type(isTyping: Boolean, account: Account = h.alice, conversation: ImConversationData = conversation()) {
            h.api.setComposingMessage(conversation, account, isTyping)
            process()
        }
        type(true)
        assertTrue(isComposing(bobs))
        type(false)
        assertFalse(isComposing(bobs))
        // Refused in turn: an unregistered account, a registered one without an SDK account, and a
        // key whose address part is empty; bob's state therefore stays false.
        type(true, Account(alice, h.alice.sdkXmppAccount))
        type(true, Account(alice).apply { isRegistered = true })
        type(true, conversation = ImConversationDataBuilder().setRemoteKey("Xmpp|$alice|").createImConversationData())
        assertFalse(isComposing(bobs))
    }

    @Test
    fun remoteTypingIsComposingOnlyInState2() {
        val chat = chatOf(h.bob)
        h.api.onNewChat(chat, NewChatEvent(alice))
        h.api.onIsComposingMessage(chat, IsComposingMessageEvent(2))
        assertTrue(isComposing(conversation(h.bob, alice)))
        h.api.onIsComposingMessage(chat, IsComposingMessageEvent(3))
        assertFalse(isComposing(conversation(h.bob, alice)))
    }

    @Test
    fun endedChatIsDroppedOnBothSidesSoTheNextSendStartsANewOne() {
        send("Hi")
        process()
        // Alice ends the chat and process() drops it on both sides, so bob's reply and alice's
        // next send both get through rather than failing on it.
        h.api.endConversation(bob, h.alice.sdkXmppAccount!!)
        process()
        send("Still here", from = h.bob, to = alice)
        process()
        send("Again")
        process()
        assertEquals(listOf(4, 10, 4), messages().map { it.status })
    }

    @Test
    fun removingAConversationEndsItsChatUntilDestroy() {
        for (step in 0..1) {
            send("Hi")
            process()
            // After destroy(), removing the conversation no longer ends the chat, so the last send
            // reuses the second thread.
            if (step == 1) h.api.destroy()
            h.imData.removeConversation(conversation())
            process()
        }
        send("Again")
        process()
        val threads = messages().map { it.xmppThreadId }
        assertNotEquals(threads[0], threads[1])
        assertEquals(threads[1], threads[2])
    }

    @Test
    fun clearingAnAccountsCacheDropsOnlyItsChats() {
        send("Hi")
        process()
        // Only alice's cached chats are forgotten: her next send opens a new thread, while bob's
        // cached chat still points at her first chat, so his reply keeps the first thread.
        h.api.clearCacheForAccount(h.alice.sdkXmppAccount!!)
        send("Again")
        send("Reply", from = h.bob, to = alice)
        process()
        val threads = messages().associate { it.message to it.xmppThreadId }
        assertNotEquals(threads["Hi"], threads["Again"])
        assertEquals(threads["Hi"], threads["Reply"])
    }

    @Test
    fun getOrPutConversationReturnsCreatesAndRevives() {
        val created = conversation()
        assertEquals("Bob", stored(created).displayName)
        assertEquals(created.id, conversation().id)
        h.imData.removeConversation(created)
        assertTrue(stored(created).isDeleted)
        assertEquals(created.id, conversation().id)
        assertFalse(stored(created).isDeleted)
    }

    @Test
    fun otherEventsAreLogged() {
        val chat = chatOf(h.alice)
        h.api.onMessageDisplayed(chat, MessageDisplayedEvent())
        h.api.onNotifyMessageDeliveredSuccess(chat, NotifyMessageDeliveredSuccessEvent())
        h.api.onNotifyMessageDisplayedSuccess(chat, NotifyMessageDisplayedSuccessEvent())
        h.api.onValidateChatHandleResult(chat, ValidateChatHandleResultEvent())
        h.api.onError(chat, ErrorEvent("boom"))
        assertEquals(listOf("onMessageDisplayed: ", "onNotifyMessageDeliveredSuccess: ", "onNotifyMessageDisplayedSuccess: ",
            "onValidateChatHandleResult: ", "onError: boom"), ShadowLog.getLogsForTag("Lanvino").map { it.msg }.takeLast(5))
    }

    @Test
    fun addressRules() {
        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, alice, bob)
        assertEquals(bob, BuddyKeyUtils.getImAdressFromNewBuddyKey(key))
        assertNull(BuddyKeyUtils.getImAdressFromNewBuddyKey(bob))
        assertEquals(bob, Jid.fromString("$bob/phone").userAtDomain)
        assertEquals("msg-3", getStanzaFromMessageID("msg-3/$bob"))
    }
}

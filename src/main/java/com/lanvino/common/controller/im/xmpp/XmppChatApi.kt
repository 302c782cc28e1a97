/*
 * Bridges the XMPP chat SDK and the app's message store: outgoing sends, typing state, read
 * notices and edits go from the app to SDK chat objects, and SDK chat events are written back as
 * stored messages and conversations. Each live SDK chat is kept in xmppChatInfos with its remote
 * address, SDK account and conversation, and every path looks chats up there before creating one.
 * An outgoing message is first stored under a temporary external id built from the SDK message
 * handle, and the later success, failure and delivery-error events find the row through that id or
 * through the handle-to-id map. Most SDK event handlers move their store work onto the injected
 * executor.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.getStanzaFromMessageID
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.ImConversationDataBuilder
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.InstantMessageDataBuilder
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.ChatEndedEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.ErrorEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.IsComposingMessageEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDeliveredEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDisplayedEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageReadEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewChatEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.SendMessageFailureEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.SendMessageSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Implements XmppChatHandler, so the SDK calls the on* methods below; those that reach the store
 * do so inside executor tasks, except onSendMessageSuccess when it handles an edit.
 */
class XmppChatApi(
    private val executor: Executor,
    private val accounts: IAccounts,
    private val imData: ImData,
    private val buddies: Buddies,
    private val isComposingSource: IsComposingSource
) : XmppChatHandler {
    companion object {
        /**
         * Prefix of the temporary external id given to an outgoing row until the SDK reports the
         * final message id.
         */
        private const val EXTERNAL_ID_PREFIX = "PENDING"
    }

    private val disposables = CompositeDisposable()
    /**
     * Copy-on-write list, so SDK callbacks and app calls can search and modify it from different
     * threads without extra locking.
     */
    private val xmppChatInfos = CopyOnWriteArrayList<XmppChatInfo>()

    // SDK message handle -> external id of messages that were sent
    private val mTemporaryOutgoingIds = SparseArray<String>()
    /**
     * Holds only the text from the latest replaceMessage call; onSendMessageSuccess copies it into
     * the edited row, so a newer edit made before that event overwrites it.
     */
    private var replacedMsg = ""
    private val settings: Settings get() = BriaGraph.settings

    /**
     * Read once at construction, so the delivered and read handlers below ignore later changes to
     * either setting.
     */
    private val editAndReceiptsEnabled = settings.getBool(ESetting.FeatureReadReceipts) && settings.getBool(ESetting.FeatureXmppMessageEditing)

    init {
        // When the store removes a conversation, its SDK chat is ended and unregistered so later
        // sends for that peer start a fresh chat.
        imData.conversationRemoved.subscribe({ conversation ->
            xmppChatInfos.find { it.imConversationData.id == conversation.id }
                    ?.apply {
                        xmppChat.end()
                        xmppChatInfos.remove(this)
                    }
        }, { Log.e("Error while observing removed conversations", it) }).addTo(disposables)
    }

    fun destroy() {
        // Stops the removed-conversation subscription only; registered chats are neither ended nor
        // cleared.
        disposables.clear()
    }

    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        // Drops the cached chats for this SDK account without calling end() on them.
        xmppChatInfos.removeAll(xmppChatInfos.filter { it.xmppAccount == xmppAccount })
    }

    fun setComposingMessage(conversation: ImConversationData, account: Account, isTyping: Boolean) {
        // Both checks return quietly, so a typing state set while the account is unusable is
        // simply lost.
        if (!account.canPerformXmppOperations()) {
            Log.w("Account not registered.")
            return
        }
        val sdkXmppAccount = account.sdkXmppAccount
        if (sdkXmppAccount == null) {
            Log.w("No SDK account.")
            return
        }

        // Looks the chat up by conversation id, unlike sendMessage, which matches on SDK account
        // and remote address.
        val xmppChat = xmppChatInfos.find { it.imConversationData.id == conversation.id }?.xmppChat
                ?: run {
                    // The peer address comes from the conversation's remote key; without one no
                    // chat can be created and the call stops.
                    val peer = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey)
                    if (peer.isNullOrEmpty()) {
                        Log.e("No im address for ${conversation.remoteKey}.")
                        return
                    }
                    createSdkChatObjectAndStartChat(conversation, Jid.fromString(peer), sdkXmppAccount).xmppChat
                }
        // Sends 15 for both arguments while typing and 0 for both when typing stops.
        xmppChat.setComposingMessage(if (isTyping) 15 else 0, if (isTyping) 15 else 0)
    }

    /*
     * Send a XMPP message, or store it as queued when it is not ready to be sent
     * @param participant
     * @param xmppAccount
     * @param message
     * @param externalId
     * @param isMessageReadyToSend
     * @return boolean
     */
    fun sendMessage(participant: Participant, xmppAccount: XmppAccount, message: String?, externalId: String? = null, isMessageReadyToSend: Boolean = true): Boolean {
        // Returns false before touching any conversation, so nothing is stored for a missing
        // address or text.
        if (participant.remoteAddress == null || message == null) {
            Log.e("sendMessage: unable to send message")
            return false
        }

        val account = getAccountUserAtDomain(xmppAccount)
        // Creates the conversation if needed, or undeletes it, before anything is sent or queued.
        val conv = getOrPutConversation(account, participant.remoteAddress)
        val time = Date().time

        // A row that already exists for externalId marks this call as a resend of a queued message
        // rather than a first send.
        val imDataTransaction = externalId?.let { imData.getMessageByExternalId(it) }
        Log.d("sendMessage: Account connected [$isMessageReadyToSend] - Sending message for the first time [" + (null == imDataTransaction) + "]")
        val data: InstantMessageData
        if (isMessageReadyToSend) {

            // Reuses a chat only when both the SDK account and the remote address match; otherwise
            // a new chat is created, registered and started.
            val xmppChatInfo = xmppChatInfos.find { it.xmppAccount == xmppAccount && it.remoteAddress == participant.remoteAddress }
            var xmppChat = xmppChatInfo?.xmppChat
            if (xmppChat == null) {
                Log.d("sendMessage: -> creating chat")
                xmppChat = createSdkChatObjectAndStartChat(conv, Jid.fromString(participant.remoteAddress), xmppAccount).xmppChat
            }
            Log.d("Sending message...")
            val messageId = xmppChat.sendMessage(message)
            // The SDK handle becomes the temporary id, e.g. handle 42 gives "PENDING-42", which
            // the success and failure callbacks later use to find this row.
            val temporaryId = getTemporaryId(messageId)

            Log.d("Temporary external id is $temporaryId")
            if (imDataTransaction == null) {
                data = InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(conv.id!!)
                    .setStatus(1)
                    .setTime(time)
                    .setModTime(time)
                    .setRemoteAddress(participant.remoteAddress)
                    .setExternalId(temporaryId)
                    .createInstantMessageData()

                // Blocking insert, so the row already exists when onSendMessageSuccess or
                // onSendMessageFailure looks it up by the temporary id.
                imData.addMessageBlocking(data)
            } else {
                // For a resend, the queued row keeps its message and time but takes the new
                // temporary id and status 1, so the callbacks find it like a fresh send.
                imDataTransaction.externalId = temporaryId
                imDataTransaction.status = 1
                imDataTransaction.modTime = time
                imData.updateMessageSynced(imDataTransaction)
                data = imDataTransaction
            }
        } else { // no internet
            if (null == imDataTransaction) {
                // Queued row with status 3, the same status onSendMessageFailure writes, keyed by
                // the current time in milliseconds as text; a later call with that id and
                // isMessageReadyToSend true resends it.
                data = InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(conv.id!!)
                    .setStatus(3)
                    .setTime(time)
                    .setModTime(time)
                    .setRemoteAddress(participant.remoteAddress)
                    .setExternalId(time.toString())
                    .createInstantMessageData()
                imData.addMessageBlocking(data)
            } else {
                // A queued row cannot be queued again; only a ready-to-send call updates it.
                Log.e("sendMessage: error try to send message for a second time without internet connection")
                return false
            }
        }
        Log.d("sendMessage: return id ${data.externalId}")
        return true
    }

    private fun getTemporaryId(messageId: Int) = "$EXTERNAL_ID_PREFIX-$messageId"

    /** The user@domain of the app's account that owns this SDK account. */
    private fun getAccountUserAtDomain(xmppAccount: XmppAccount) = accounts.getAccount(xmppAccount)?.userAtDomain ?: ""

    /**
     * Resolves the owning app account through the SDK account behind the chat's API.
     */
    private fun getAccountUserAtDomain(xmppChat: XmppChat) = getAccountUserAtDomain(xmppChat.getApi().getAccount())


    /**
     * Creates an SDK chat with the remote user, registers it and starts it.
     */
    private fun createSdkChatObjectAndStartChat(imConversationData: ImConversationData, remoteJid: Jid, xmppAccount: XmppAccount): XmppChatInfo {
        // The chat comes from the SDK chat API of the given account; the peer is added before
        // start().
        val chat = XmppApiChat.get(xmppAccount).newChat()

        Log.d("Created SDK XMPP chat ${chat.handle()} '${remoteJid.userAtDomain}'")
        chat.addParticipant(remoteJid.userAtDomain)

        return XmppChatInfo(chat, remoteJid.userAtDomain, xmppAccount, imConversationData).also {
            // Registered before start(), so the duplicate checks in onNewChat and onNewMessage,
            // which compare chats, can match this chat.
            xmppChatInfos.add(it)  // thread safe list
            Log.d("Starting chat ${chat.handle()} '${remoteJid.userAtDomain}'")
            chat.start()
        }
    }

    fun endConversation(buddy: String, account: XmppAccount) {
        // Matches by SDK account and bare remote address; if none is registered the call does
        // nothing.
        val info = xmppChatInfos.find { it.xmppAccount == account && it.remoteAddress == buddy }
        if (info != null) {
            info.xmppChat.end()
            xmppChatInfos.remove(info)
        }
    }

    fun notifyMessageRead(externalID: String, threadID: String, conversationId: Long) {
        // Only XMPP conversations that already have a registered chat are served; no chat is
        // created here.
        val xmppChatInfo = xmppChatInfos.find { it.imConversationData.isXmpp && conversationId == it.imConversationData.id }

        val chat = xmppChatInfo?.xmppChat

        if (chat == null) {
            Log.w("notifyMessageRead: No xmppChat found for threadID=$threadID with conversationID=$conversationId")
            return
        }
        Log.d("notifyMessageRead: called notifyMessageRead2 with threadID=$threadID and externalID=$externalID")
        // Passes thread id and external id so the SDK can address the receipt to that message.
        chat.notifyMessageRead2(threadID, externalID)
    }

    fun replaceMessage(externalID: String, threadID: String, conversationId: Long, editedMsg: String) {
        val xmppChatInfo = xmppChatInfos.find { it.imConversationData.isXmpp && conversationId == it.imConversationData.id }
        val chat = xmppChatInfo?.xmppChat

        if (chat == null) {
            Log.w("replaceMessage: No xmppChat found with conversationID=$conversationId")
            return
        }
        replacedMsg = editedMsg
        // The edit goes out with an empty third argument; the stored row is changed only when
        // onSendMessageSuccess reports the replacement.
        Log.v("replaceMessage: handle = " + chat.replaceMessage(externalID, editedMsg, ""))
    }

    override fun onNewChat(xmppChat: XmppChat, newChatEvent: NewChatEvent) {
        Log.d("onNewChat handle: " + xmppChat.handle())

        executor.execute {
            // The conversation is created or undeleted even when the chat turns out to be
            // registered already.
            val account = getAccountUserAtDomain(xmppChat)
            val conv = getOrPutConversation(account, newChatEvent.remote)
            // Skips accept() and registration for a chat that is already in the list, such as one
            // this class started itself.
            if (xmppChatInfos.any { it.xmppChat == xmppChat }) return@execute
            xmppChat.accept()
            xmppChatInfos.add(XmppChatInfo(xmppChat, newChatEvent.remote, xmppChat.getApi().getAccount(), conv))
        }
    }

    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: ChatEndedEvent) {
        Log.d("ChatEnded " + chatEndedEvent.xmppChatHandle)

        // Only unregisters the chat; the conversation and its messages stay in the store.
        executor.execute { xmppChatInfos.find { it.xmppChat == xmppChat }?.run { xmppChatInfos.remove(this) } }
    }

    override fun onNewMessage(xmppChat: XmppChat, event: NewMessageEvent) {
        executor.execute {
            // Converts the event's seconds plus milliseconds to epoch milliseconds, e.g. timestamp
            // 12 and millisecond 345 give 12345.
            val time: Long = event.timestamp * 1000L + event.millisecond
            Log.d("OnNewMessage:" + event.messageId + " time: " + time)
            if (TextUtils.isEmpty(event.messageId)) {
                Log.e("Message id is empty!")
                return@execute
            }
            // Duplicate delivery of the same message id is ignored, so a message is stored at most
            // once per external id.
            if (imData.getMessageByExternalId(event.messageId) != null) {
                Log.d("OnNewMessage: message already stored to db! Skipping insert.")
                return@execute
            }

            val account = getAccountUserAtDomain(xmppChat)
            val conv = getOrPutConversation(account, event.from)
            // An edit is recognised only when the replaced message exists and belongs to the same
            // conversation; otherwise the event is stored as a new message.
            val imDataTransaction = imData.getMessageByExternalId(event.replaces)
                ?.takeIf { it.conversationId == conv.id }
            var isEdited = false
            if (imDataTransaction != null) {
                Log.d("OnNewMessage: message is edited")
                isEdited = true
                val transactionList = ArrayList<InstantMessageData>()
                transactionList.add(imDataTransaction)
                // The original row is deleted and a new row is inserted below under the new
                // message id rather than changing the old one.
                imData.removeBulkMessages(transactionList)
            }
            // A chat seen first through a message is accepted and registered here, just as
            // onNewChat would.
            if (!xmppChatInfos.any { it.xmppChat == xmppChat }) {
                xmppChat.accept()
                xmppChatInfos.add(XmppChatInfo(xmppChat, event.from, xmppChat.getApi().getAccount(), conv))
            }
            // Returns after the chat is registered, so self-chat messages keep the chat alive but
            // are not stored.
            if (settings.getBool(ESetting.FeatureSelfChat) && conv.isSelfChat) {
                Log.d("onNewMessage: don't show incoming new msg for self chat")
                return@execute
            }

            val data: InstantMessageData
            if (!isEdited) {
                data = InstantMessageDataBuilder()
                    .setConversationId(conv.id!!)
                    .setRemoteAddress(event.from)
                    .setStatus(10)
                    .setMessage(event.messageContent)
                    .setExternalId(event.messageId)
                    .setTime(time)
                    .setModTime(time)
                    .setTimeDelivered(Date().time)
                    .setXmppThreadId(event.threadId)
                    .createInstantMessageData()

                        .apply {
                            // The remote sync id is derived from the message id and thread id the
                            // SDK reported.
                            uniqueID = xmppChat.GetRemoteSyncUniqueID2(event.messageId, event.threadId)
                        }
            } else {
                // The edited row takes status 13 and keeps the original time, mod time and
                // delivery time, so it stays where the original was in the conversation; missing
                // values fall back to now.
                data = InstantMessageDataBuilder()
                    .setConversationId(conv.id!!)
                    .setRemoteAddress(event.from)
                    .setStatus(13)
                    .setMessage(event.messageContent)
                    .setExternalId(event.messageId)
                    .setTime(imDataTransaction?.time ?: time)
                    .setModTime(imDataTransaction?.modTime ?: time)
                    .setTimeDelivered(imDataTransaction?.timeDelivered ?: Date().time)
                    .setXmppThreadId(event.threadId)
                    .createInstantMessageData()

                        .apply {
                            uniqueID = xmppChat.GetRemoteSyncUniqueID2(event.messageId, event.threadId)
                        }
            }
            Log.d("Incoming message: " + getObfuscatedText(data) + " extId: " + data.externalId)
            // Blocking insert, so the next event for this message id finds the row and is skipped
            // as a duplicate.
            imData.addMessageBlocking(data)
        }
    }

    override fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: IsComposingMessageEvent) {
        Log.d("onIsComposing")
        val xmppChatInfo = xmppChatInfos.find { it.xmppChat == xmppChat }
        if (xmppChatInfo != null) {
            // Only state 2 counts as composing; any other state clears the indicator for that
            // conversation.
            isComposingSource.setIsComposing(ConversationId.OneOnOneId(xmppChatInfo.imConversationData.id!!), isComposingMessageEvent.state == 2)
        }
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, event: SendMessageSuccessEvent) {
        Log.d("onSendMessageSuccess: messageId=" + event.messageId + " handleId=" + event.message)
        // A non-empty replaces field means this success confirms an edit sent by replaceMessage.
        val shouldReplaceMessage = event.replaces.isNotEmpty()
        if (shouldReplaceMessage) {
            val replaced = imData.getMessageByExternalId(event.replaces)
            if (replaced != null) {
                // The edited row is rekeyed to the new message id and given the text held in
                // replacedMsg with status 7; this runs on the calling thread, not the executor.
                replaced.run {
                    externalId = event.messageId
                    xmppThreadId = event.threadId
                    message = replacedMsg
                    status = 7
                    uniqueID = xmppChat.GetRemoteSyncUniqueID2(event.messageId, event.threadId)
                    imData.updateMessageSyncedSynchronously(this)
                }
            }
        } else {
            executor.execute {
                // Preserve the external id.
                mTemporaryOutgoingIds.put(event.message, event.messageId)
                // Finds the row sendMessage stored under "PENDING-<handle>" and replaces that id
                // with the server message id, so later receipts can match it.
                imData.getMessageByExternalId(getTemporaryId(event.message))?.run {
                    status = 2
                    externalId = event.messageId
                    xmppThreadId = event.threadId
                    uniqueID = xmppChat.GetRemoteSyncUniqueID2(event.messageId, event.threadId)
                    imData.updateMessageSyncedSynchronously(this)
                    Log.d("onSendMessageSuccess: message is updated to OUTGOING_SENT state")
                }
            }
        }
    }

    override fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: SendMessageFailureEvent) {
        Log.e("onSendMessageFailure: " + sendMessageFailureEvent.message)
        executor.execute {
            // Found by the temporary id, so this only works before onSendMessageSuccess has
            // rekeyed the row.
            imData.getMessageByExternalId(getTemporaryId(sendMessageFailureEvent.message))?.run {
                status = 3
                imData.updateMessageSynced(this)
            }
        }
    }


    override fun onMessageDelivered(xmppChat: XmppChat, event: MessageDeliveredEvent) {

        //show message receipts only when read receipts feature is enabled
        if (!editAndReceiptsEnabled) return

        Log.d("onMessageDelivered: messageId=" + event.messageId + " handleId=" + event.message)
        executor.execute {
            imData.getMessageByExternalId(event.messageId)?.run {
                // Status 7, set for confirmed edits, is kept; any other status becomes 4.
                status = if (status == 7) {
                    status
                } else {
                    4
                }
                // Same seconds-plus-milliseconds conversion as in onNewMessage.
                timeDelivered = event.timestamp * 1000L + event.millisecond
                imData.updateMessageSyncedSynchronously(this)
                Log.d("onMessageDelivered: message is updated to " + status + " state")
            }
        }
    }

    override fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: MessageDeliveryErrorEvent) {
        Log.e("onMessageDeliveryError: " + messageDeliveryErrorEvent.messageDeliveryStatus)
        executor.execute {
            // Handles never seen by onSendMessageSuccess have no mapping, so the error is logged
            // and dropped.
            val externalId = mTemporaryOutgoingIds.get(messageDeliveryErrorEvent.message) ?: return@execute
            imData.getMessageByExternalId(externalId)?.apply {
                Log.e("onMessageDeliveryError: " + getObfuscatedText(this) + " extId: " + externalId)
                status = 5
                imData.updateMessageSynced(this)
            }
        }
    }

    override fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: MessageDisplayedEvent) {
        Log.d("onMessageDisplayed: ")
    }

    override fun onMessageRead(xmppChat: XmppChat, event: MessageReadEvent) {

        //show message receipts only when read receipts feature is enabled
        if (!editAndReceiptsEnabled) return

        Log.d("onMessageRead: messageId=" + event.messageId)
        executor.execute {
            // The event's message id is converted with getStanzaFromMessageID before lookup; a
            // null id ends the task.
            val messageId = getStanzaFromMessageID(event.messageId ?: return@execute)
            imData.getMessageByExternalId(messageId)?.run {
                // As in onMessageDelivered, status 7 is kept and anything else becomes 6.
                status = if (status == 7) {
                    status
                } else {
                    6
                }
                timeSeen = event.timestamp * 1000L + event.millisecond
                // A read receipt with no recorded delivery also fills the delivery time, e.g.
                // timeSeen 12345 with timeDelivered 0 sets both to 12345, unless the receipt was
                // delivered late.
                if (timeDelivered == 0L && !event.isDelayedDelivery) {
                    timeDelivered = timeSeen
                }
                imData.updateMessageSyncedSynchronously(this)
                Log.d("onMessageRead: message is updated to " + status + " state")
            }
        }
    }

    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, notifyMessageDeliveredSuccessEvent: NotifyMessageDeliveredSuccessEvent) {
        Log.d("onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, notifyMessageDisplayedSuccessEvent: NotifyMessageDisplayedSuccessEvent) {
        Log.d("onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: ValidateChatHandleResultEvent) {
        Log.d("onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: ErrorEvent) {
        Log.e("onError: " + errorEvent.errorText)
    }

    /**
     * Gets or creates the conversation.
     * @param accountUserAtDomain
     * @param bareJid
     * @return
     */
    fun getOrPutConversation(accountUserAtDomain: String, bareJid: String): ImConversationData {
        // The remote key combines the XMPP account type, the local account and the peer's bare
        // address, so each local account has its own conversation with a peer.
        val remoteKey: String = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountUserAtDomain, bareJid)

        // find the existing conversation
        var imConsData = imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.XMPP.typeId)

        // A new conversation takes the buddy's display name when one exists for the key, otherwise
        // an empty name.
        if (imConsData == null) {

            //create new conversation
            val buddy = buddies.getBuddyByNewKey(remoteKey)

            imConsData = ImConversationDataBuilder()
                    .setAccountId(accountUserAtDomain)
                    .setDisplayName(buddy?.formattedNames?.nameForDisplay ?: "")
                    .setModTime(Date().time)
                    .setType(ChatType.XMPP.typeId)
                    .setParticipants(remoteKey) // remoteKey represents the remote user in the conversation
                    .setRemoteKey(remoteKey)
                    .createImConversationData()

            // Blocking insert, so callers that read conv.id right after this call get the stored
            // conversation.
            imData.addConversationBlocking(imConsData)
        } else if (imConsData.isDeleted) {
            // A soft-deleted conversation is revived in place rather than duplicated, keeping its
            // existing id and messages.
            imConsData.apply {
                isDeleted = false
                imData.updateConversation(this)
            }
        }

        return imConsData
    }
}

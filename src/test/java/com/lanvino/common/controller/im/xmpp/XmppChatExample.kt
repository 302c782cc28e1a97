package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.FormattedNames
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

/**
 * The host's part, as the app does it: settings, the IM store, two registered accounts with their SDK accounts,
 * buddies, and one XmppChatApi registered as the chat handler of both SDK accounts.
 */
class ChatHost(vararg switchedOff: ESetting) {
    init {
        BriaGraph.settings = Settings().apply { switchedOff.forEach { set(it, false) } }
    }

    val executor = Executor { it.run() }
    val imData = ImData(RuntimeEnvironment.getApplication(), executor)
    val alice = account("alice@example.com")
    val bob = account("bob@example.com")
    val accounts = Accounts().apply { add(alice); add(bob) }
    val buddies = Buddies().apply {
        addBuddy(Buddy(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, alice.userAtDomain, bob.userAtDomain), FormattedNames("Bob")))
    }
    val isComposingSource = IsComposingSource()
    val api = XmppChatApi(executor, accounts, imData, buddies, isComposingSource)

    init {
        listOf(alice, bob).forEach { XmppApiChat.get(it.sdkXmppAccount!!).handler = api }
    }

    private fun account(address: String) = Account(address, XmppAccount(address)).apply { isRegistered = true }
}

/**
 * An example: a short exchange between the two accounts of a ChatHost through the SDK stand-in, running its
 * event loop after each step, then both sides as stored. Run it with `mvn -B test -Dtest=XmppChatExample`.
 */
@RunWith(RobolectricTestRunner::class)
class XmppChatExample {
    private val statusNames = mapOf(1 to "pending", 2 to "sent", 3 to "failed", 4 to "delivered", 5 to "delivery error",
        6 to "read", 7 to "edited", 10 to "received", 13 to "received, edited")

    @Test
    fun run() {
        val host = ChatHost()
        val (alice, bob) = host.alice to host.bob
        for ((from, to, text) in listOf(Triple(alice, bob, "Hi Bob"), Triple(alice, bob, "Lunch at noon?"), Triple(bob, alice, "Yes, see you there"))) {
            host.api.sendMessage(Participant(to.userAtDomain), from.sdkXmppAccount!!, text)
            XmppApiChat.process()
        }

        for ((account, peer) in listOf(alice to bob, bob to alice)) {
            val conversation = host.api.getOrPutConversation(account.userAtDomain, peer.userAtDomain)
            println("${account.userAtDomain}, conversation '${conversation.displayName}':")
            for (message in host.imData.getMessages(conversation.id!!)) {
                val sender = if (message.status >= 10) message.remoteAddress else account.userAtDomain
                println("  $sender: ${message.message} [${message.status} ${statusNames[message.status]}] id ${message.externalId}")
            }
        }
    }
}

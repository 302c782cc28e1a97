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
 * The start: does the host's part as the app does (settings, IM store, accounts, buddies, one XmppChatApi
 * registered as the chat handler of both SDK accounts), then runs a short exchange between the two accounts
 * through the SDK stand-in and prints both sides. Run it with `mvn -B test -Dtest=XmppChatExample`.
 */
@RunWith(RobolectricTestRunner::class)
class XmppChatExample {
    private val statusNames = mapOf(1 to "pending", 2 to "sent", 3 to "failed", 4 to "delivered", 5 to "delivery error",
        6 to "read", 7 to "edited", 10 to "received", 13 to "received, edited")

    @Test
    fun run() {
        BriaGraph.settings = Settings()
        val executor = Executor { it.run() }
        val imData = ImData(RuntimeEnvironment.getApplication(), executor)
        val alice = Account("alice@example.com", XmppAccount("alice@example.com")).apply { isRegistered = true }
        val bob = Account("bob@example.com", XmppAccount("bob@example.com")).apply { isRegistered = true }
        val accounts = Accounts().apply { add(alice); add(bob) }
        val buddies = Buddies()
        buddies.addBuddy(Buddy(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, alice.userAtDomain, bob.userAtDomain), FormattedNames("Bob")))
        val api = XmppChatApi(executor, accounts, imData, buddies, IsComposingSource())
        listOf(alice, bob).forEach { XmppApiChat.get(it.sdkXmppAccount!!).handler = api }

        for ((from, to, text) in listOf(Triple(alice, bob, "Hi Bob"), Triple(alice, bob, "Lunch at noon?"), Triple(bob, alice, "Yes, see you there"))) {
            api.sendMessage(Participant(to.userAtDomain), from.sdkXmppAccount!!, text)
            XmppApiChat.process()
        }

        for ((account, peer) in listOf(alice to bob, bob to alice)) {
            val conversation = api.getOrPutConversation(account.userAtDomain, peer.userAtDomain)
            println("${account.userAtDomain}, conversation '${conversation.displayName}':")
            for (message in imData.getMessages(conversation.id!!)) {
                val sender = if (message.status >= 10) message.remoteAddress else account.userAtDomain
                println("  $sender: ${message.message} [${message.status} ${statusNames[message.status]}] id ${message.externalId}")
            }
        }
    }
}

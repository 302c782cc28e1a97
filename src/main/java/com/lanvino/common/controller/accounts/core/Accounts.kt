/*
 * Keeps accounts in a copy-on-write list; getAccount returns the first whose SDK account equals
 * the given one, else null.
 */
package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.XmppAccount
import java.util.concurrent.CopyOnWriteArrayList

class Accounts : IAccounts {
    private val accounts = CopyOnWriteArrayList<Account>()

    fun add(account: Account) {
        accounts.add(account)
    }

    override fun getAccount(xmppAccount: XmppAccount) = accounts.find { it.sdkXmppAccount == xmppAccount }
}

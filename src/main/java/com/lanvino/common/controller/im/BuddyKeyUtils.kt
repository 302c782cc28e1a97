package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.branding.EAccountType

/** A new buddy key names a remote address under one of the user's accounts: "Xmpp|me@host|you@host". */
object BuddyKeyUtils {
    private const val SEPARATOR = "|"

    fun getNewBuddyKey(accountType: EAccountType, accountUserAtDomain: String, address: String) =
        listOf(accountType.name, accountUserAtDomain, address).joinToString(SEPARATOR)

    /** The remote address in a new buddy key, or null when the string is no such key. */
    fun getImAdressFromNewBuddyKey(key: String): String? =
        key.split(SEPARATOR).takeIf { parts -> parts.size == 3 && EAccountType.values().any { it.name == parts[0] } }?.get(2)
}

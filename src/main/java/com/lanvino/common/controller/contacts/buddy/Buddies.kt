/*
 * Stores buddies in a concurrent map by their new key; adding one whose key is already present
 * replaces it, and an unknown key gives null.
 */
package com.lanvino.common.controller.contacts.buddy

import java.util.concurrent.ConcurrentHashMap

class FormattedNames(val nameForDisplay: String)

class Buddy(val newKey: String, val formattedNames: FormattedNames?)

/** The user's buddies, by their new buddy key. */
class Buddies {
    private val buddies = ConcurrentHashMap<String, Buddy>()

    fun addBuddy(buddy: Buddy) {
        buddies[buddy.newKey] = buddy
    }

    fun getBuddyByNewKey(key: String): Buddy? = buddies[key]
}

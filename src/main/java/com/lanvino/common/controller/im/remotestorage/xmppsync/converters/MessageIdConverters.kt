package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

/**
 * A received message, and so the read receipt for it, carries the id "<stanza id>/<recipient>";
 * the sender stores the message under the stanza id alone.
 */
fun getStanzaFromMessageID(messageId: String) = messageId.substringBefore('/')

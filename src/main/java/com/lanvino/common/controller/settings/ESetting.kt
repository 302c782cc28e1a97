/*
 * Feature switches, each with the value used when unset.
 */
package com.lanvino.common.controller.settings

enum class ESetting(val defaultValue: Boolean) {
    FeatureReadReceipts(true),
    FeatureXmppMessageEditing(true),
    FeatureSelfChat(true)
}

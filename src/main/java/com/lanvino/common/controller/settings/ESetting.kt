package com.lanvino.common.controller.settings

enum class ESetting(val defaultValue: Any) {
    FeatureReadReceipts(true),
    FeatureXmppMessageEditing(true),
    FeatureSelfChat(true)
}

package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** The message for a log line: its text masked, its status in clear. */
fun getObfuscatedText(data: InstantMessageData) = "'${data.message.orEmpty().replace(Regex("\\S"), "*")}' status ${data.status}"

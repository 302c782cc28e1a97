package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import java.util.concurrent.ConcurrentHashMap

class Settings {
    private val values = ConcurrentHashMap<ESetting, Any>()

    fun set(setting: ESetting, value: Any) {
        values[setting] = value
    }

    fun getBool(setting: ESetting) = (values[setting] ?: setting.defaultValue) as Boolean
}

/*
 * Keeps boolean switches in memory; set overrides a switch, and one never set reads as its
 * defaultValue.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import java.util.concurrent.ConcurrentHashMap

class Settings {
    private val values = ConcurrentHashMap<ESetting, Boolean>()

    fun set(setting: ESetting, value: Boolean) {
        values[setting] = value
    }

    fun getBool(setting: ESetting) = values[setting] ?: setting.defaultValue
}

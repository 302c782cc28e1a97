package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.Settings

/** The app's object graph. */
object BriaGraph {
    var settings = Settings()
}

package com.beltelin.stbd.utils

import com.facebook.react.bridge.ReactContext
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Holds the WeChat api, set up by MainActivity after consent, and the React context that the
 * app's ReactPackage hands on, for the WeChat callback activities.
 */
class WxHelper private constructor() {
    var api: IWXAPI? = null
    var reactContext: ReactContext? = null

    companion object {
        /**
         * A single instance made at class load. api stays null until consent registers WeChat.
         */
        private val instance = WxHelper()

        fun getInstance() = instance
    }
}

/*
 * Hosts React Native for the app with the core package and StbdPackage, starting from the JS
 * module "index". onCreate readies SoLoader and SPUtil before any activity reads settings.
 * sendRNEvent emits a named event to JS through the device event emitter.
 */
package com.beltelin.stbd

import android.app.Application
import com.beltelin.stbd.utils.SPUtil
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

open class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        // With developer support off, the bundled JS is loaded rather than a dev server's.
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), StbdPackage())

        override fun getJSMainModuleName() = "index"
    }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, false)
        SPUtil.init(this)
    }

    fun sendRNEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }
}

package com.beltelin.stbd

import com.beltelin.stbd.ad.BannerViewManager
import com.beltelin.stbd.alioss.RCTMAliOss
import com.beltelin.stbd.utils.WxHelper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own native modules and views; it also hands the React context on to WxHelper.
 */
class StbdPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each new React context replaces the one WxHelper holds, so the WeChat callbacks reach
        // the live one.
        WxHelper.getInstance().reactContext = reactContext
        return listOf(RCTMAliOss(reactContext))
    }

    /**
     * BannerViewManager is this package's only view manager. The tests take it with single().
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(BannerViewManager(reactContext))
}

package com.beltelin.stbd

import com.facebook.soloader.SoLoader

/** The host's part: RN's native libraries can't load on the JVM. */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        // This must precede super.onCreate, whose SoLoader.init would otherwise try to load native
        // libraries.
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

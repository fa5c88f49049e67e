package com.beltelin.stbd

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.EventDispatcher
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** RN's native maps can't load on the JVM: Arguments makes Java maps, on every thread. */
@Implements(Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** RN's markers are logged by its native bridge, out of reach here: shadowed, they log nothing. */
@Implements(ReactMarker::class, isInAndroidSdk = false)
class ShadowReactMarker

/** The host's part of RN's bridge: a context whose JS emitter and event dispatcher are mocks. */
fun newReactContext(): ReactApplicationContext {
    val catalyst = mock(CatalystInstance::class.java)
    // RETURNS_MOCKS makes the queue getters return mocks instead of null.
    `when`(catalyst.reactQueueConfiguration).thenReturn(mock(ReactQueueConfiguration::class.java, RETURNS_MOCKS))
    // UIManagerHelper reaches the event dispatcher through this module, so views' events go to the
    // dispatcher mock.
    val uiManager = mock(UIManagerModule::class.java)
    `when`(uiManager.eventDispatcher).thenReturn(mock(EventDispatcher::class.java))
    `when`(catalyst.getNativeModule(UIManagerModule::class.java)).thenReturn(uiManager)
    // One emitter mock per context. Tests verify emit on it.
    `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(mock(RCTDeviceEventEmitter::class.java))
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    // Ties the context to the mock bridge, so getJSModule and getNativeModule answer from it.
    context.initializeWithInstance(catalyst)
    return context
}

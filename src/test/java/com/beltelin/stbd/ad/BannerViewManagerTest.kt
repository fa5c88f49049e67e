/*
 * Tests BannerViewManager through its React Native surface: props through updateProperties, the
 * loadAd command, and OnNativeEvent statuses read back from the mocked event dispatcher. Each test
 * has one BannerView with tag 11 under a context from newReactContext. The stub UnifiedBannerView
 * decides whether an ad loads.
 */
package com.beltelin.stbd.ad

import android.app.Activity
import com.beltelin.stbd.StbdPackage
import com.beltelin.stbd.newReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.qq.e.ads.banner2.UnifiedBannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.atLeast
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerViewManagerTest {
    private val tag = 11
    private val context = newReactContext()
    private val manager = StbdPackage().createViewManagers(context).single() as BannerViewManager
    private val view = manager.createView(tag, ThemedReactContext(context, context), null, null, JSResponderHandler())

    /**
     * The activity defaults to a fresh, uncreated one. Passing null skips onHostResume, so the
     * context has no current activity.
     */
    private fun load(props: JavaOnlyMap, activity: Activity? = Robolectric.buildActivity(Activity::class.java).get()) {
        manager.updateProperties(view, ReactStylesDiffMap(props))
        if (activity != null) context.onHostResume(activity)
        manager.receiveCommand(view, manager.commandsMap!!["loadAd"]!!, null)
    }

    private fun statuses(): List<String> {
        val events = ArgumentCaptor.forClass(OnNativeEvent::class.java)
        // atLeast(0) lets the capture succeed when nothing was sent, giving an empty list. Every
        // captured event must carry the view's tag.
        verify(UIManagerHelper.getEventDispatcherForReactTag(context, tag)!!, atLeast(0)).dispatchEvent(events.capture())
        return events.allValues.map { assertEquals(tag, it.viewTag); it.eventData.getString("status")!! }
    }

    @Test
    fun loadsBannerAndReportsClickAndClose() {
        load(JavaOnlyMap.of("placementId", "p1", "autoSwitchInterval", 15))
        val banner = view.getChildAt(0) as UnifiedBannerView
        assertEquals(15, banner.getRefresh())
        assertEquals(listOf("didLoad"), statuses())
        banner.performClick()
        assertEquals("clicked", statuses().last())
        // Child 1 is the stub's close mark. Closing must clear the container.
        banner.getChildAt(1).performClick()
        assertEquals(0, view.childCount)
        assertEquals("willClose", statuses().last())
    }

    @Test
    fun secondLoadKeepsOneBanner() {
        load(JavaOnlyMap.of("placementId", "p1"))
        // A second load through raw command id 1 must replace the banner, not add another.
        manager.receiveCommand(view, 1, null)
        assertEquals(1, view.childCount)
    }

    @Test
    fun loadsNothingWithoutPlacementId() {
        load(JavaOnlyMap())
        // An empty placementId counts as missing, just like no prop at all.
        load(JavaOnlyMap.of("placementId", ""))
        assertEquals(0, view.childCount)
        assertEquals(listOf<String>(), statuses())
    }

    @Test
    fun failsWithoutActivity() {
        load(JavaOnlyMap.of("placementId", "p1"), null)
        assertEquals(listOf("failedToLoad"), statuses())
    }
}

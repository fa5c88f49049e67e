/*
 * Exposes a native banner ad view to React Native: each created view becomes the container, and a
 * JS "loadAd" command builds a UnifiedBannerView inside it using the stored placementId and
 * autoSwitchInterval props. SDK callbacks become "status" events dispatched against the
 * container's React tag and reach JS as onStatus. The container, banner and listener are single
 * fields on the manager, so a view must exist and props must be set before loadAd runs, and a
 * newly created view replaces the earlier container.
 */
package com.beltelin.stbd.ad

import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

public class BannerViewManager(private val callerContext: ReactApplicationContext) :
  ViewGroupManager<BannerView>() {
  /**
   * Holds only the most recently created view; removeAd, loadAd and sendEvent all act on it.
   */
  var container: BannerView? = null
  override fun getName(): String {
    return REACT_CLASS
  }

  var listener: UnifiedBannerADListener? = null
  var bannerView: UnifiedBannerView? = null
  lateinit var reactContext: ReactContext;

  // 初始化监听器
  fun initListener() {
    // Four callbacks map to status events; exposure and leaving the app send nothing. On close the
    // banner is torn down before "willClose" is sent.
    listener = object : UnifiedBannerADListener {
      override fun onNoAD(adError: AdError?) {
        sendEvent("failedToLoad")
      }

      override fun onADReceive() {
        sendEvent("didLoad")
      }

      override fun onADExposure() {
      }

      override fun onADClosed() {
        removeAd()
        sendEvent("willClose")
      }

      override fun onADClicked() {
        sendEvent("clicked")
      }

      override fun onADLeftApplication() {
      }
    };
  }

  override fun createViewInstance(reactContext: ThemedReactContext): BannerView {
    // Stored for sendEvent's dispatcher lookup; an event sent before any view is created would hit
    // an uninitialized lateinit.
    this.reactContext = reactContext;
    val view = BannerView(reactContext)

    // The container fills its parent's width with a fixed 225 px height. The banner inside is
    // sized separately from this.
    // 设置视图的布局参数
    view.setLayoutParams(
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        225
      )
    )


    this.container = view

    return view
  }

  /**
   * Banner height is the container width divided by 6.4, rounded; a width of 1080 gives 168.75, so
   * 169. The width is read at load time, so a container not yet laid out yields a 0 by 0 banner.
   */
  private fun getUnifiedBannerLayoutParams(): FrameLayout.LayoutParams {
    return FrameLayout.LayoutParams(
      this.container!!.width,
      Math.round(container!!.width / 6.4f)
    )
  }

  var placementId: String? = null
  var autoSwitchInterval: Int = 30; // 默认 30 秒

  // 移除广告
  fun removeAd() {
    // Clears the container's children and destroys the SDK view; the field keeps the old reference
    // until loadAd overwrites it.
    if (this.bannerView != null) {
      this.container!!.removeAllViews()
      this.bannerView!!.destroy()
    }
  }

  // 加载广告
  fun loadAd () {
    // Without a placement id nothing loads and no event is sent.
    if (this.placementId.isNullOrEmpty()) {
      return
    }
    // The previous banner is torn down and a fresh listener is built before the new banner, so
    // each load gets its own view and listener.
    removeAd();
    initListener();
    val banner =
      UnifiedBannerView(callerContext.currentActivity, placementId, listener);

    banner.setRefresh(autoSwitchInterval)
    banner.setLayoutParams(getUnifiedBannerLayoutParams());

    this.bannerView = banner;
    this.container!!.addView(bannerView);
    this.bannerView!!.loadAD()
  }

  @ReactProp(name = "placementId")
  fun setPlacementId(view: FrameLayout, placementId: String) {
    // Props only store values; nothing loads until the loadAd command arrives.
    this.placementId = placementId;
  }

  @ReactProp(name = "autoSwitchInterval")
  fun setAutoSwitchInterval(view: FrameLayout, interval: Int) {
    this.autoSwitchInterval = interval;
  }

  fun sendEvent(status: String) {
    Log.i("@@@status", status);
    val event: WritableMap = Arguments.createMap()
    event.putString("status", status)
    // Events target the container's React tag; if no dispatcher is found for it, the event is
    // silently dropped.
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
      reactContext,
      container!!.id
    )

    if(eventDispatcher != null) {
      eventDispatcher.dispatchEvent(
        OnNativeEvent(
          container!!.id,
          event
        )
      )
    }
  }

  /**
   * The bubbling event registered here is exposed to JS as the onStatus prop.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
    return mapOf(
      "topNativeEvent" to mapOf(
        "phasedRegistrationNames" to mapOf(
          "bubbled" to "onStatus"
        )
      )
    )
  }

  override fun getCommandsMap(): Map<String, Int>? {
    return mapOf("loadAd" to COMMAND_LOADAD)
  }
  /**
   * The superclass handles the command first; only id 1 then calls loadAd, and other ids do
   * nothing more here.
   */
  override fun receiveCommand(root: BannerView, commandId: Int, args: ReadableArray?) {
    Log.i("@@@qqqq", "3232")
    super.receiveCommand(root, commandId, args)
    when (commandId) {
      COMMAND_LOADAD -> {
        loadAd()
      }
    }
  }

  companion object {
    const val REACT_CLASS = "BannerView"
    const val COMMAND_LOADAD = 1
  }
}

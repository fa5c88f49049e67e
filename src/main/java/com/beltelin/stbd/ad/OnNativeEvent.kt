package com.beltelin.stbd.ad

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * The banner's status event, exported to JS as "onStatus".
 */
class OnNativeEvent(viewTag: Int, private val status: WritableMap) : Event<OnNativeEvent>(viewTag) {
  override fun getEventName() = "topNativeEvent"

  /**
   * This is public so tests can read it. It returns the status map it was given.
   */
  public override fun getEventData() = status
}

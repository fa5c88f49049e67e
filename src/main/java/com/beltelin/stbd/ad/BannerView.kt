package com.beltelin.stbd.ad

import android.content.Context
import android.widget.FrameLayout

/**
 * The banner's container. RN does not lay out native children on requestLayout, so a banner added
 * after RN's layout pass is measured and laid out here.
 */
class BannerView(context: Context) : FrameLayout(context) {
  override fun requestLayout() {
    super.requestLayout()
    // Posted, this runs after the current pass. It reuses the view's present size, so a 0×0 view
    // stays 0×0.
    post {
      measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
      layout(left, top, right, bottom)
    }
  }
}

// Stand-in for the Tencent ad SDK (an ad service that no registry serves): a plain banner view that
// shows a grey "AD" block with a close mark, and reports loads, clicks and closes to its listener.
package com.qq.e.ads.banner2

import android.app.Activity
import android.app.AppGlobals
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import com.qq.e.comm.util.AdError

// Without an activity it still needs a context to be a view; it then reports no ad.
class UnifiedBannerView(private val activity: Activity?, posId: String?, private val listener: UnifiedBannerADListener?) :
    FrameLayout(activity ?: AppGlobals.getInitialApplication()) {
    private var refresh = 0

    fun getRefresh() = refresh

    fun setRefresh(seconds: Int) {
        refresh = seconds
    }

    /**
     * Calls back at once here. The SDK loads over the network first.
     */
    fun loadAD() {
        if (activity == null) {
            listener?.onNoAD(AdError("no activity"))
            return
        }
        setBackgroundColor(Color.LTGRAY)
        addView(TextView(context).apply { text = "AD" })
        addView(TextView(context).apply {
            text = "×"
            setOnClickListener { listener?.onADClosed() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END))
        setOnClickListener { listener?.onADClicked() }
        listener?.onADReceive()
    }

    fun destroy() {
        removeAllViews()
        setOnClickListener(null)
    }
}

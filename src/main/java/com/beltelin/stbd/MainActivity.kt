/*
 * Starts the React Native component "stbd" and registers the WeChat api only after privacy
 * consent. A stored hasAgree of "1" registers at once. Otherwise a CustomDialogFragment tagged
 * "privacy" is shown, and registration waits for its OK.
 */
package com.beltelin.stbd

import android.os.Bundle
import com.beltelin.stbd.utils.SPUtil
import com.beltelin.stbd.utils.WxHelper
import com.beltelin.stbd.widget.CustomDialogFragment
import com.beltelin.stbd.widget.DialogButtonClickListener
import com.facebook.react.ReactActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MainActivity : ReactActivity() {

    override fun getMainComponentName() = "stbd"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved state is not passed on, so fragments and views are not restored when the
        // activity is recreated.
        super.onCreate(null)
        if (SPUtil.get("hasAgree") == "1") {
            registerWx()
            return
        }
        val dialog = CustomDialogFragment()
        dialog.setListener(object : DialogButtonClickListener {
            override fun onCancel() {}

            override fun onOk() = registerWx()
        })
        dialog.show(supportFragmentManager, "privacy")
    }

    private fun registerWx() {
        val api = WXAPIFactory.createWXAPI(this, Config.wxAppId)
        api.registerApp(Config.wxAppId)
        WxHelper.getInstance().api = api
    }
}

/*
 * Receives WeChat payment results and forwards them to the React Native layer as a "WeChat_Resp"
 * event. onCreate passes the intent to the WeChat API held by WxHelper, which then calls onResp.
 * WxHelper must already hold the API and a React context, or the !! assertions throw.
 */
package com.beltelin.stbd.wxapi

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.beltelin.stbd.MainApplication
import com.beltelin.stbd.utils.WxHelper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    val RCTWXEventName = "WeChat_Resp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxHelper.getInstance().api!!.handleIntent(intent, this)
    }

    fun sendEvent(params: WritableMap?) {
        (applicationContext as MainApplication).sendRNEvent(WxHelper.getInstance().reactContext!!, RCTWXEventName, params)
    }

    override fun onResp(baseResp: BaseResp) {
        // Only payment responses produce an event; any other type just closes the activity.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val resp = baseResp as PayResp
            val conf = Arguments.createMap()
            conf.putString("type", "PayReq.Resp")
            conf.putInt("errCode", resp.errCode)
            conf.putString("errStr", resp.errStr)
            conf.putString("returnKey", resp.returnKey)
            sendEvent(conf)
        }
        finish()
    }

    override fun onReq(baseReq: BaseReq) {}
}

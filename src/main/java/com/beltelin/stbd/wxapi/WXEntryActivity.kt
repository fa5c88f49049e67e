/*
 * Receives WeChat SDK results for login, mini-program launch and payment, and forwards them to the
 * React Native layer as "WeChat_Resp" events. onCreate hands the launching intent to the WeChat
 * API held by WxHelper, which then calls onResp. onResp turns each recognised response into a
 * WritableMap with a "type" key and sends it through MainApplication.sendRNEvent. WxHelper must
 * already hold both the API and a React context, or the !! assertions throw. The activity finishes
 * after every response, whether it was handled or not.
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
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    val RCTWXEventName = "WeChat_Resp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxHelper.getInstance().api!!.handleIntent(this.intent, this)
    }

    fun sendEvent(params: WritableMap?) {
        (applicationContext as MainApplication).sendRNEvent(WxHelper.getInstance().reactContext!!, RCTWXEventName, params)
    }

    /**
     * SendAuth is matched by class, while the other two are matched by command type and then cast.
     * Any other type sends nothing.
     */
    override fun onResp(baseResp: BaseResp) {
        if (baseResp is SendAuth.Resp){
            val conf = Arguments.createMap()
            conf.putString("type", "SendAuth.Resp")
            conf.putInt("errCode", baseResp.errCode)
            conf.putString("errStr", baseResp.errStr)
            conf.putString("state", baseResp.state)
            conf.putString("code", baseResp.code)
            conf.putString("lang", baseResp.lang)
            conf.putString("country", baseResp.country)
            sendEvent(conf)
        }else if (baseResp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            val launchMiniProgramResp = baseResp as WXLaunchMiniProgram.Resp
            val extraData = launchMiniProgramResp.extMsg //对应小程序组件 <button open-type="launchApp"> 中的 app-parameter 属性
            val conf = Arguments.createMap()
            conf.putString("type", "WXLaunchMiniProgram.Resp")
            conf.putString("extMsg", extraData)
            sendEvent(conf)
        } else if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val resp = baseResp as PayResp
            val conf = Arguments.createMap()
            // Uses the same type and fields as WXPayEntryActivity, so the JS side receives payment
            // results in one shape from either entry activity.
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

/*
 * Tests that WXEntryActivity and WXPayEntryActivity forward WeChat responses to JS as WeChat_Resp
 * events. deliver plays WeChat's side: it packs a response into a bundle and sends it through the
 * SDK's MMessageActV2. It then runs the entry activity and reads the map emitted on the mocked
 * device event emitter. Before each test, consent is stored and MainActivity has registered the
 * WeChat api, and StbdPackage has handed the test context to WxHelper.
 */
package com.beltelin.stbd.wxapi

import android.app.Activity
import android.os.Bundle
import com.beltelin.stbd.Config
import com.beltelin.stbd.MainActivity
import com.beltelin.stbd.StbdPackage
import com.beltelin.stbd.newReactContext
import com.beltelin.stbd.utils.SPUtil
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.atMost
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val context = newReactContext()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // Consent is stored before MainActivity starts, so it registers WeChat at once instead of
        // showing the dialog.
        SPUtil.put("hasAgree", "1")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // This hands the test's context to WxHelper; deliver checks that context's emitter mock.
        StbdPackage().createNativeModules(context)
    }

    /** WeChat's part: sends [resp] to [entry]; returns what reached JS, or null. */
    private fun deliver(entry: Class<out Activity>, resp: BaseResp): Map<String, Any>? {
        val bundle = Bundle()
        resp.toBundle(bundle)
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entry.name
            // The sender's app id is Config.wxAppId, the same id MainActivity registered.
            content = "weixin://sendresp?appid=" + Config.wxAppId
            this.bundle = bundle
        })
        // MMessageActV2 only records a started intent here. The token extra is added to it by hand
        // before the activity runs.
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        // Each entry must finish itself after handling the response.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing)
        val sent = ArgumentCaptor.forClass(JavaOnlyMap::class.java)
        // atMost(1) also passes when nothing was emitted; the capture then stays empty and deliver
        // returns null. Two or more events fail.
        verify(context.getJSModule(RCTDeviceEventEmitter::class.java), atMost(1)).emit(eq("WeChat_Resp"), sent.capture())
        return sent.allValues.singleOrNull()?.toHashMap()
    }

    private fun pay() = PayResp().apply { errCode = -2; errStr = "cancel"; returnKey = "k" }

    /**
     * errCode reaches JS as a Double, -2.0 for -2, because the map holds numbers as doubles.
     */
    private val paySent = mapOf("type" to "PayReq.Resp", "errCode" to -2.0, "errStr" to "cancel", "returnKey" to "k")

    @Test
    fun entrySendsLogin() {
        val login = SendAuth.Resp().apply { errCode = 0; errStr = "ok"; state = "s"; code = "c"; lang = "zh_CN"; country = "CN" }
        assertEquals(mapOf("type" to "SendAuth.Resp", "errCode" to 0.0, "errStr" to "ok", "state" to "s", "code" to "c",
            "lang" to "zh_CN", "country" to "CN"), deliver(WXEntryActivity::class.java, login))
    }

    @Test
    fun entrySendsMiniProgramLaunch() {
        val launch = WXLaunchMiniProgram.Resp().apply { extMsg = "m" }
        assertEquals(mapOf("type" to "WXLaunchMiniProgram.Resp", "extMsg" to "m"), deliver(WXEntryActivity::class.java, launch))
    }

    @Test
    fun entrySendsPay() {
        assertEquals(paySent, deliver(WXEntryActivity::class.java, pay()))
    }

    @Test
    fun entrySendsNothingForShare() {
        // A share response reaches the entry but emits no event.
        assertEquals(null, deliver(WXEntryActivity::class.java, SendMessageToWX.Resp()))
    }

    @Test
    fun payEntrySendsPayOnly() {
        assertEquals(paySent, deliver(WXPayEntryActivity::class.java, pay()))
    }

    @Test
    fun payEntrySendsNothingForLogin() {
        // The pay entry emits nothing for a login response.
        assertEquals(null, deliver(WXPayEntryActivity::class.java, SendAuth.Resp()))
    }
}

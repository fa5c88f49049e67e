/*
 * Robolectric tests of the first-run privacy consent. The dialog must link to the privacy and user
 * agreement pages, and each link opens H5Activity with the right url and title. Confirming must
 * store consent and register WeChat, and the dialog must not show again. tap sends real touch
 * events at character positions, so links are hit as a user would hit them.
 */
package com.beltelin.stbd

import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.beltelin.stbd.utils.SPUtil
import com.beltelin.stbd.utils.WxHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsentTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun consent(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("privacy") as DialogFragment?

    /** A touch that ends on the character at [offset] of [tv]'s text. */
    private fun tap(tv: TextView, offset: Int) {
        val layout = tv.layout
        // The point is one pixel right of the character's leading edge and one pixel above its
        // baseline, so it falls inside that character.
        val x = layout.getPrimaryHorizontal(offset) + tv.totalPaddingLeft + 1
        val y = layout.getLineBaseline(layout.getLineForOffset(offset)) + tv.totalPaddingTop - 1f
        // A down and an up at the same point make a click rather than a drag.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun linksOpenAgreementPages() {
        val activity = start()
        val dialog = consent(activity)!!.dialog!!
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        val text = content.text as Spanned
        // The assertion that follows requires offset 0 to lie outside every link, so this tap must
        // start nothing.
        tap(content, 0)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Maps each link url to the expected page key and the title shown on that page.
        val pages = mapOf("privacy" to ("privacyAgreement" to "隐私协议"), "user" to ("userAgreement" to "用户协议"))
        val links = text.getSpans(0, text.length, URLSpan::class.java)
        // The set comparison requires exactly these two urls among the links, in any order.
        assertEquals(pages.keys, links.map { it.url }.toSet())
        for (link in links) {
            // The +1 puts the tap inside the link's text rather than on its boundary with the
            // character before it.
            tap(content, text.getSpanStart(link) + 1)
            val intent = shadowOf(activity).nextStartedActivity
            val (key, title) = pages.getValue(link.url)
            val url = Config.h5BaseUrl + "/descPage?group=sys&key=" + key
            assertEquals(H5Activity::class.java.name, intent.component!!.className)
            assertEquals(url, intent.getStringExtra("extra_url"))
            assertEquals(title, intent.getStringExtra("extra_title"))
            // The intent the dialog fired is replayed into a real H5Activity to check its
            // action-bar title and the url its WebView loaded.
            val page = Robolectric.buildActivity(H5Activity::class.java, intent).setup().get()
            assertEquals(title, page.supportActionBar!!.title)
            val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals(url, shadowOf(web).lastLoadedUrl)
        }
    }

    @Test
    fun agreeingStoresConsentOnce() {
        // WxHelper is a process-wide singleton, so the api is cleared first to prove that this
        // test's confirm sets it.
        WxHelper.getInstance().api = null
        val dialog = consent(start())!!
        // Back must not dismiss the consent dialog; it is still showing after the looper runs.
        dialog.dialog!!.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.dialog!!.isShowing)
        dialog.dialog!!.findViewById<TextView>(R.id.tv_confirm).performClick()
        // Idling the main looper runs whatever the click posted, so the checks see its effects.
        ShadowLooper.idleMainLooper()
        assertEquals("1", SPUtil.get("hasAgree"))
        assertNotNull(WxHelper.getInstance().api)
        assertFalse(dialog.isAdded)
        // A second MainActivity finds hasAgree stored and adds no dialog.
        assertNull(consent(start()))
    }
}

/*
 * Shows a consent dialog that cannot be dismissed and whose HTML body contains tappable links, and
 * records whether the user agrees. setHtmlWithClickable styles each link and passes the link's
 * href back on a tap. The fragment maps that href to an agreement page and opens it in H5Activity
 * through viewH5. Confirming saves a flag through SPUtil and then calls the listener's onOk.
 * Cancelling closes the host activity and exits the process.
 */
package com.beltelin.stbd.widget

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.beltelin.stbd.Config
import com.beltelin.stbd.H5Activity
import com.beltelin.stbd.R
import com.beltelin.stbd.utils.SPUtil

class CustomDialogFragment: DialogFragment() {

    /**
     * Optional. This class calls only its onOk, and only from the confirm button; if it is unset,
     * confirming still saves the flag and dismisses.
     */
    private var listener: DialogButtonClickListener? = null

    fun setListener(listener: DialogButtonClickListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Together with isCancelable = false, neither outside taps nor the back key close the
        // dialog, so only the two buttons can end it.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.center_impl_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentTextView = view.findViewById<TextView>(R.id.tv_content)
        // The lambda compares the tapped link's href exactly; any href other than "privacy" or
        // "user" does nothing.
        setHtmlWithClickable(contentTextView, requireContext().getString(R.string.pri_content)) { type ->
            if (type == "privacy") {
                viewH5(Config.h5BaseUrl + "/descPage?group=sys&key=privacyAgreement", "隐私协议")
            } else if (type == "user") {
                viewH5(Config.h5BaseUrl + "/descPage?group=sys&key=userAgreement", "用户协议")
            }
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            if (activity != null) {
                activity?.finish()
            }
            // Ends the whole process after finishing the activity, so on this path hasAgree is
            // never written and onOk is never reached.
            System.exit(0)
        }
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The flag is stored before onOk runs, so code reacting to onOk can already read it.
            SPUtil.put("hasAgree", "1")
            listener?.onOk()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        // Sized in onStart because the dialog's window exists by then; if there is no window, the
        // default size stays. For example, a 1080 px wide screen gives a 972 px wide dialog.
        window.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setHtmlWithClickable(tv: TextView, html: String, clickAction: (String) -> Unit) {
        val spannedText = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        val spannableString = SpannableString(spannedText)
        // Ranges are read from the parsed text. Each URLSpan range in the copy gets a
        // ClickableSpan that draws it in colorPrimary without an underline.
        val urlSpans = spannedText.getSpans(0, spannedText.length, URLSpan::class.java)

        for (span in urlSpans) {
            val start = spannedText.getSpanStart(span)
            val end = spannedText.getSpanEnd(span)

            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Clicks are dispatched by the touch listener below
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                    ds.isUnderlineText = false
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Pass the URL of a tapped link span to clickAction
        tv.setOnTouchListener { v, event ->
            val textView = v as TextView
            val text = textView.text
            if (text is Spanned && event.action == MotionEvent.ACTION_UP) {
                val buffer = SpannableString(text)
                var x = event.x.toInt()
                var y = event.y.toInt()

                // Converts the touch point into layout coordinates. For example, a tap at x = 50
                // with 10 px of left padding and no scroll maps to 40.
                x -= textView.totalPaddingLeft
                y -= textView.totalPaddingTop

                x += textView.scrollX
                y += textView.scrollY

                val layout = textView.layout
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())

                // Looks up the character offset under the tap in a copy of the current text; if
                // several URLSpans cover it, the first one returned is used.
                val link = buffer.getSpans(off, off, URLSpan::class.java)
                if (link.isNotEmpty()) {
                    clickAction(link[0].url)
                    // Consuming the ACTION_UP keeps the TextView's own touch handling, and so
                    // LinkMovementMethod, from also acting on this tap.
                    return@setOnTouchListener true
                }
            }
            false
        }

        tv.text = spannableString
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = Color.TRANSPARENT
    }

    fun viewH5(url: String, title: String) {
        val intent = Intent(context, H5Activity::class.java)
        // A blank title or URL is left out of the intent, so H5Activity gets no extra for it.
        if (!title.isBlank()) {
            intent.putExtra("extra_title", title)
        }
        if (!url.isBlank()) {
            intent.putExtra("extra_url", url)
        }
        startActivity(intent)
    }

}

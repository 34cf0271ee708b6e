/*
 * Shows a modal progress dialog inflated from progress_dialog_view, with an optional title and a
 * spinner tinted with colorPrimary. Each show call builds a new CustomDialog, keeps it in dialog
 * for later dismissal and returns it. The nested dialog class sets the theme, background and inset
 * handling, and setColorFilter picks the tint API by platform level.
 */
package ca.jalrira.wifitouchpad

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

class CustomProgressDialog {
    lateinit var dialog: CustomDialog

    fun show(context: Context): Dialog {
        return show(context,null)
    }

    /**
     * The context must be an Activity because its layoutInflater is used; any other Context throws
     * ClassCastException. A null title keeps the layout's own text.
     */
    fun show(context: Context, title: CharSequence?): Dialog {
        val inflater = (context as Activity).layoutInflater
        val view = inflater.inflate(R.layout.progress_dialog_view, null)

        if (title != null) view.findViewById<TextView>(R.id.cp_title).text = title
        view.findViewById<CardView>(R.id.cp_cardview).setCardBackgroundColor(Color.parseColor("#90000000"))

        val circularProgressBar = view.findViewById<ProgressBar>(R.id.cp_pbar)
        setColorFilter(circularProgressBar.indeterminateDrawable, ResourcesCompat.getColor(context.resources, R.color.colorPrimary, null))

        view.findViewById<TextView>(R.id.cp_title).setTextColor(Color.WHITE)

        // Replaces any dialog from an earlier call; reading dialog before the first show throws,
        // since it is lateinit.
        dialog = CustomDialog(context)
        dialog.setContentView(view)
        dialog.show()

        return dialog
    }

    class CustomDialog(context: Context): Dialog(context, R.style.CustomDialogTheme) {

        init {
            window?.let {
                it.decorView?.let {
                    it.rootView?.let {
                        with(it) {
                            setBackgroundResource(R.color.dialogBackground)
                        }
                    }
                    // Consumes the system window insets so the decor view adds no padding for the
                    // system bars.
                    it.setOnApplyWindowInsetsListener(android.view.View.OnApplyWindowInsetsListener { v, insets ->
                        insets.consumeSystemWindowInsets()
                    })
                }
            }
        }
    }


    // ==============================================================================
    //          Color Filter
    private fun setColorFilter(drawable: Drawable, color: Int) {
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload;
        // SRC_ATOP in both keeps the spinner's shape and replaces its colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

}

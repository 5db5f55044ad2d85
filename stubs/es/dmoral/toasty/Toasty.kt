// Stand-in for the Toasty library (es.dmoral.toasty.Toasty): error and success toasts.
// Both build a plain system toast with the given text and duration; the caller shows it.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {

    /**
     * [duration] is passed straight to the system toast, so 0 is short and 1 is long. [withIcon]
     * is accepted for the callers' sake; a plain toast has no icon to show or hide.
     */
    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        make(context, message, duration)

    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        make(context, message, duration)

    private fun make(context: Context, message: CharSequence, duration: Int): Toast {
        // Anything other than the long duration falls back to the short one.
        val length = if (duration == Toast.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        return Toast.makeText(context, message, length)
    }
}

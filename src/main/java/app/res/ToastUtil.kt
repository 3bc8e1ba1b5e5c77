package app.res

import android.content.Context

/** Shows a toast, under the name that the flow preview calls: ToastUtils does the work. */
object ToastUtil {
    @JvmStatic
    fun showToast(text: CharSequence, duration: Long, context: Context?) {
        ToastUtils.showToast(text, duration, context)
    }
}

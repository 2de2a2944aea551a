/*
 * Shows a toast from any thread. On the main thread it shows at once; on any other it posts the
 * same call to the main looper. It uses the application context when there is one, else the
 * context given.
 */
package com.fenmerel.screenpal_android.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Toast 工具：可在任意线程调用，非主线程时转到主线程显示。
 */
object ToastUtils {
    fun show(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        val appContext = context.applicationContext ?: context
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appContext, message, duration).show()
            }
        }
    }
}

package com.valbedex.appstore.util

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import com.valbedex.appstore.NoInternetActivity
import com.valbedex.appstore.R
import java.io.IOException

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Connection failures (no route, refused, timed out, unknown host) are IOExceptions; an HTTP
     * error status or a parse failure is not.
     */
    fun isNetworkError(e: Throwable): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is IOException) return true
            cause = cause.cause
        }
        return false
    }

    fun getNetworkErrorMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName

    /**
     * A network failure opens the offline screen; any other error is shown as a toast.
     */
    fun handleNetworkError(context: Context, e: Throwable) {
        if (isNetworkError(e)) {
            NoInternetActivity.start(context, true)
        } else {
            Toast.makeText(context, context.getString(R.string.toast_generic_error, getNetworkErrorMessage(e)), Toast.LENGTH_SHORT).show()
        }
    }
}

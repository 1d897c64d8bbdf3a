/*
 * Mirrors download progress into a bar and a percentage label and logs each value. The value is
 * written unchanged, so it must already be a percentage that fits the bar's range.
 */
package com.valbedex.appstore

import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

internal class DownloadProgressCallback(
    private val progressBar: ProgressBar,
    private val progressText: TextView
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        progressBar.progress = progress
        progressText.text = "$progress%"
        Log.d("AppDetailsActivity", "Download progress: $progress%")
    }
}

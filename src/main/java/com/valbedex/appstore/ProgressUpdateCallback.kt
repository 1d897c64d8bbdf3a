/*
 * Writes each progress value unchanged to the bar and as a percent label, with no logging. An
 * input of 42 shows "42%".
 */
package com.valbedex.appstore

import android.widget.ProgressBar
import android.widget.TextView

internal class ProgressUpdateCallback(
    private val progressBar: ProgressBar,
    private val progressText: TextView
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        progressBar.progress = progress
        progressText.text = "$progress%"
    }
}

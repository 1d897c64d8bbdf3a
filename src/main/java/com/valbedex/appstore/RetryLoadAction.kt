/*
 * Retry handler that reloads the app details on the given activity.
 */
package com.valbedex.appstore

internal class RetryLoadAction(private val activity: AppDetailsActivity) : () -> Unit {
    override fun invoke() {
        activity.loadAppDetails()
    }
}

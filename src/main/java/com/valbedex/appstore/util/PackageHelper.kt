/*
 * Reads installed-package data from PackageManager. The single-package lookups query with flags 0
 * and turn NameNotFoundException into false or -1, so -1 stands for "not installed".
 * getInstalledApps lists every package and keeps those that are not system apps or are updated
 * system apps. It maps each kept package to InstalledAppInfo and returns the list sorted by label.
 * Its failures are caught and logged, so the caller gets an empty or partial list instead of an
 * exception.
 */
package com.valbedex.appstore.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

object PackageHelper {
    
    /**
     * Check if an app is installed by its package name
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            // The returned PackageInfo is discarded; only whether the lookup throws matters.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    /**
     * Get the version code of an installed app
     */
    fun getInstalledVersionCode(context: Context, packageName: String): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28; older releases read the deprecated int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }
    
    /**
     * Data class to hold installed app information
     */
    data class InstalledAppInfo(
        val packageName: String,
        val appName: String,
        val versionCode: Int,
        val versionName: String?
    )
    
    /**
     * Get installed apps on the device, excluding non-updated system apps, sorted by name.
     */
    fun getInstalledApps(context: Context): List<InstalledAppInfo> {
        /**
         * Filled inside the try blocks, so entries added before a later failure are still
         * returned.
         */
        val apps = mutableListOf<InstalledAppInfo>()
        
        try {
            // For Android 13+ (API 33), use the new PackageInfoFlags API
            val installedPackages: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    context.packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
                } catch (e: SecurityException) {
                    // Try using the alternative method
                    Log.w("PackageHelper", "SecurityException, trying alternative method", e)
                    // If both lookups fail, the empty list makes the function return an empty
                    // result instead of throwing.
                    try {
                        @Suppress("DEPRECATION")
                        context.packageManager.getInstalledPackages(0)
                    } catch (ex: Exception) {
                        Log.e("PackageHelper", "Failed to get installed packages", ex)
                        emptyList<PackageInfo>()
                    }
                }
            } else {
                // For Android 12 and below
                @Suppress("DEPRECATION")
                context.packageManager.getInstalledPackages(0)
            }
            
            for (packageInfo in installedPackages) {
                // Per-package try: a package whose flags or data can't be read is logged and
                // skipped without stopping the rest.
                try {
                    // FLAG_SYSTEM = 1, FLAG_UPDATED_SYSTEM_APP = 0x80
                    val isSystemApp = (packageInfo.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                    // Example: a preinstalled app that got an update has both flags and is kept.
                    // An untouched preinstalled app has only FLAG_SYSTEM and is dropped.
                    val isUpdatedSystemApp = (packageInfo.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    
                    // Include user-installed apps and updated system apps
                    if (!isSystemApp || isUpdatedSystemApp) {
                        val appName = try {
                            packageInfo.applicationInfo.loadLabel(context.packageManager).toString()
                        } catch (e: Exception) {
                            packageInfo.packageName // Fallback to package name if label can't be loaded
                        }
                        
                        // Same API 28 split as getInstalledVersionCode.
                        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode.toInt()
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode
                        }
                        
                        // versionName may be null and is stored as it is.
                        apps.add(
                            InstalledAppInfo(
                                packageName = packageInfo.packageName,
                                appName = appName,
                                versionCode = versionCode,
                                versionName = packageInfo.versionName
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Skip apps that can't be processed
                    Log.d("PackageHelper", "Skipping package ${packageInfo.packageName}: ${e.message}")
                }
            }
        } catch (e: SecurityException) {
            // Covers failures outside the per-package loop, such as the pre-TIRAMISU
            // getInstalledPackages call; apps collected so far are still returned.
            Log.e("PackageHelper", "SecurityException getting installed apps", e)
        } catch (e: Exception) {
            Log.e("PackageHelper", "Error getting installed apps", e)
        }
        
        /**
         * sortedBy uses plain String ordering, which is case-sensitive with uppercase first, and
         * returns a new list; equal labels keep their listed order.
         */
        return apps.sortedBy { it.appName }
    }
}

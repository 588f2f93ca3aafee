/*
 * Checks whether a package is installed and whether the default locale's language is "zh".
 */
package com.ralvovio.demo

import android.content.Context
import android.content.pm.PackageManager
import java.util.Locale

object AppUtils {
    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
     */
    fun isAppInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun isChineseLocale(): Boolean = Locale.getDefault().language == "zh"
}

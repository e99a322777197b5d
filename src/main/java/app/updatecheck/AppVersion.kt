/*
 * Represents versions as lists of integer parts, builds them from version text, and reads the
 * installed app's version. parseVersion cuts text to three numeric parts. compareWith orders two
 * versions by their first differing part. getCurrentAppVersion runs the package's versionName
 * through parseVersion.
 */
package app.updatecheck

import android.app.Application
import android.content.pm.PackageManager
import com.quaridor.ccmd.application.CcmdApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Parts may be null; compareWith counts a null as 0, while equals and hashCode compare the raw
 * list.
 */
class AppVersion(private val numbers: List<Int?>) : Comparable<AppVersion> {

    fun compareWith(other: AppVersion): Int {
        val differences: MutableList<Int?> = ArrayList<Int?>()
        for (item in numbers.zip(other.numbers)) {
            differences.add((item.first ?: 0) - (item.second ?: 0))
        }
        // Parts are compared only up to the shorter list's length, and the first nonzero
        // difference is returned as it is: [2,5,0] against [2,3,1] gives [0,2,-1], so 2.
        return (differences.firstOrNull { it != 0 } ?: 0)
    }

    override fun compareTo(other: AppVersion): Int {
        return run {
            compareWith(other)
        }
    }

    override fun toString(): String {
        return run {
            // A null part prints as "null", so [2,null,0] becomes "2.null.0".
            numbers.joinToString(".")
        }
    }

    override fun equals(other: Any?): Boolean {
        return run {
            if (this === other) return@run true
            if (other !is AppVersion) return@run false
            numbers == other.numbers
        }
    }

    override fun hashCode(): Int {
        return run { numbers.hashCode() }
    }
}

/**
 * For example, "2.5-beta" becomes [2, 5, 0]. A non-numeric part, as in "2.x", becomes null, which
 * compareWith counts as 0.
 */
fun String.parseVersion(): AppVersion? {
    var ret: AppVersion? = null

    try {
        // Drop any "-" or "+" suffix, then keep three numeric parts, padding missing ones with 0
        ret = AppVersion(
            (this.takeWhile { ch: Char ->
                !"-+".contains(ch)
            }.splitToSequence('.').map(StringToIntOrNull) +
                    sequenceOf<Int?>(
                        0, 0
                    )).take(3).toList()
        )
    } catch (e: java.lang.Exception) {
        // Any exception is recorded and null is returned.
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    return ret
}

fun getCurrentAppVersion(): AppVersion? {

    var appVersion: AppVersion? = null;

    try {
        val instance: Application = CcmdApplication.instance!!
        // Null when versionName is null or the package lookup fails.
        appVersion =
            instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName
                ?.parseVersion()
    } catch (e: PackageManager.NameNotFoundException) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    return appVersion
}

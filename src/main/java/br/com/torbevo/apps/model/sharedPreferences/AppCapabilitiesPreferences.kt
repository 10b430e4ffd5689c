/*
 * Keeps three values in the private shared-preferences file sdApp: a cached capabilities string, a
 * first-run flag and the last build that ran. Each getter falls back to a default when its key is
 * absent: an empty string, true and unknown.
 */
package br.com.torbevo.apps.model.sharedPreferences

import android.content.Context
import br.com.torbevo.apps.App

object AppCapabilitiesPreferences {

    /**
     * This is read when the object is first accessed, so App.context must already be set by then.
     */
    private val pref =
        App.context.getSharedPreferences("sdApp", Context.MODE_PRIVATE)

    private const val prefAppCapabilitiesKey = "appCapabilities"
    private const val prefFirstRunKey = "firstRun"
    private const val prefLastRunBuildKey = "lastRunBuild"

    fun appReadyOnStore(): Boolean {
        return true
    }

    fun getAppCapabilities(): String? {
        return pref.getString(prefAppCapabilitiesKey, "")
    }

    fun getFirstRun(): Boolean {
        return pref.getBoolean(prefFirstRunKey, true)
    }

    fun getLastRunBuild(): String? {
        return pref.getString(prefLastRunBuildKey, "unknown")
    }

    /**
     * This separates a never-saved value from a saved empty string, which getAppCapabilities
     * cannot do because it returns an empty string for both.
     */
    fun hasCachedAppCapabilities(): Boolean {
        return pref.contains(prefAppCapabilitiesKey)
    }

    fun setAppCapabilities(caps: String) {
        pref.edit().putString(prefAppCapabilitiesKey, caps).apply()
    }

    /**
     * There is no way back to true, so getFirstRun returns true only until this has run once.
     */
    fun setFirstRun() {
        pref.edit().putBoolean(prefFirstRunKey, false).apply()
    }

    fun setLastRunBuild(build: String) {
        pref.edit().putString(prefLastRunBuildKey, build).apply()
    }
}

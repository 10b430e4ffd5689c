/*
 * Application entry point that publishes itself as the global context, then starts Firebase,
 * records version and first-run state, and initializes the API and database. It then clears
 * compressor temp files, creates the player notification channel and syncs the push token.
 */
package br.com.torbevo.apps

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import br.com.torbevo.apps.model.database.SDDB
import br.com.torbevo.apps.model.sharedPreferences.AppCapabilitiesPreferences
import br.com.torbevo.apps.services.Api
import br.com.torbevo.apps.services.AppPushService
import br.com.torbevo.apps.services.videocompressor.VideoCompressor
import br.com.torbevo.apps.ui.player.PlayerBackgroundService
import com.google.firebase.FirebaseApp

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the calls below read App.context.
        context = this
        FirebaseApp.initializeApp(this)

        checkVersion()

        Api.init(context)
        SDDB.init(this)

        VideoCompressor.clearTempFiles()
        PlayerBackgroundService.createNotificationChannel()
        AppPushService.syncPushToken()
    }

    private fun checkVersion() = AppCapabilitiesPreferences.run {
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
        // The build name is saved only when it changes; a missing package is recorded as
        // "unknown".
        if (currentVersion != getLastRunBuild()) setLastRunBuild(currentVersion)
        if (getFirstRun()) setFirstRun()
    }

    companion object {
        lateinit var context: Context
            private set
    }
}

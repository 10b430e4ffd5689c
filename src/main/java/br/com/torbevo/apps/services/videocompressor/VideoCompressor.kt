package br.com.torbevo.apps.services.videocompressor

import android.content.Context
import android.net.Uri
import br.com.torbevo.apps.App
import br.com.torbevo.apps.services.videocompressor.compressor.Compressor
import br.com.torbevo.apps.services.videocompressor.config.AppSpecificStorageConfiguration
import br.com.torbevo.apps.services.videocompressor.config.Configuration
import br.com.torbevo.apps.services.videocompressor.config.SharedStorageConfiguration
import java.util.concurrent.Executors

/**
 * Compresses videos on a background thread, one job at a time: a job started while another runs
 * waits for it. Outputs go to shared storage when [start] gets a shared-storage configuration,
 * otherwise to the app-specific folder.
 */
object VideoCompressor {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "video-compressor").apply { isDaemon = true } }

    // The last started job, the one cancel() stops.
    @Volatile
    private var compressor: Compressor? = null

    // isStreamable is accepted as callers pass it; outputs are written as MediaMuxer lays them out.
    fun start(
        context: Context,
        uris: List<Uri>,
        isStreamable: Boolean,
        sharedStorageConfiguration: SharedStorageConfiguration?,
        appSpecificStorageConfiguration: AppSpecificStorageConfiguration?,
        configuration: Configuration,
        listener: CompressionListener,
    ) {
        val job = Compressor(context, configuration, listener).also { compressor = it }
        executor.execute {
            // A cancelled video ends the job; a failed one lets the next start.
            for ((index, uri) in uris.withIndex()) {
                if (!job.compress(index, uri, sharedStorageConfiguration, appSpecificStorageConfiguration)) break
            }
        }
    }

    fun cancel() {
        compressor?.isCancelled = true
    }

    fun clearTempFiles() {
        Compressor.tempDir(App.context).deleteRecursively()
    }
}

/*
 * Handles Flutter method-channel commands that compress one video, cancel compression or clear
 * temporary files. For "start", onMethodCall unpacks the media map. For app-specific storage it
 * calls startCompression directly; for shared storage it first goes through a permission step
 * chosen by API level, which then calls it. startCompression writes a JPEG thumbnail beside the
 * source, hands the video to VideoCompressor and turns each listener callback into a
 * CompressionEvent posted on the main thread. Handled commands are answered right away; outcomes
 * reach Flutter only as events, with progress throttled through the shared lastProgressTime field.
 */
package app.videocompress

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.flutter.FlutterBridge
import app.flutter.MethodCallHandler
import br.com.torbevo.apps.services.videocompressor.CompressionListener
import br.com.torbevo.apps.services.videocompressor.VideoCompressor
import br.com.torbevo.apps.services.videocompressor.VideoQuality
import br.com.torbevo.apps.services.videocompressor.config.AppSpecificStorageConfiguration
import br.com.torbevo.apps.services.videocompressor.config.Configuration
import br.com.torbevo.apps.services.videocompressor.config.SaveLocation
import br.com.torbevo.apps.services.videocompressor.config.SharedStorageConfiguration
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class VideoCompressPlugin: MethodCallHandler {

    /**
     * Uptime in ms of the last PROGRESS event sent. Within this class only onProgress assigns it,
     * so it carries over from one compression run to the next. It starts at 0, which lets the
     * first progress callback through.
     */
    var lastProgressTime: Long = 0

    // -------------------------------------------------------------------------
    // Permissions
    // -------------------------------------------------------------------------

    // Requests storage permissions if missing; compression starts either way.
    private fun requestStorageAndCompress(
        path: String,
        videoQuality: VideoQuality,
        isMinBitrateCheckEnabled: Boolean,
        videoBitrateInMbps: Int?,
        disableAudio: Boolean,
        keepOriginalResolution: Boolean,
        videoHeight: Int?,
        videoWidth: Int?,
        saveAt: String,
        videoName: String,
    ) {
        // Below API 33, shared-storage access needs both the read and the write external storage
        // permissions.
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Throws if no activity is attached to the bridge, since permission requests need an
        // activity.
        val activity = FlutterBridge.activity!!

        if (!hasPermissions(activity.applicationContext, permissions)) {
            // The request is asynchronous, so compression starts right after it, before the user
            // answers the prompt.
            ActivityCompat.requestPermissions(activity, permissions, 1)
            // Both branches pass true for isSharedStorage, since this path is only reached for
            // shared storage.
            startCompression(
                path,
                videoQuality,
                true,
                isMinBitrateCheckEnabled,
                videoBitrateInMbps,
                disableAudio,
                keepOriginalResolution,
                videoHeight,
                videoWidth,
                saveAt,
                videoName
            )
        } else {
            startCompression(
                path,
                videoQuality,
                true,
                isMinBitrateCheckEnabled,
                videoBitrateInMbps,
                disableAudio,
                keepOriginalResolution,
                videoHeight,
                videoWidth,
                saveAt,
                videoName
            )
        }
    }

    // Requests the media video permission if missing; compression starts either way.
    private fun requestMediaVideoAndCompress(
        path: String,
        videoQuality: VideoQuality,
        isMinBitrateCheckEnabled: Boolean,
        videoBitrateInMbps: Int?,
        disableAudio: Boolean,
        keepOriginalResolution: Boolean,
        videoHeight: Int?,
        videoWidth: Int?,
        saveAt: String,
        videoName: String,
    ) {
        val activity = FlutterBridge.activity!!

        // On API 33 and above, READ_MEDIA_VIDEO takes the place of the older storage permissions
        // for reading videos.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_MEDIA_VIDEO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The prompt is only raised when no rationale should be shown; when one should,
            // compression starts without asking.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    FlutterBridge.activity!!,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            ) {
                // Request code 2 identifies this request; like the storage path, it does not wait
                // for the user's answer.
                ActivityCompat.requestPermissions(
                    FlutterBridge.activity!!,
                    arrayOf(Manifest.permission.READ_MEDIA_VIDEO),
                    2
                )
                startCompression(
                    path,
                    videoQuality,
                    true,
                    isMinBitrateCheckEnabled,
                    videoBitrateInMbps,
                    disableAudio,
                    keepOriginalResolution,
                    videoHeight,
                    videoWidth,
                    saveAt,
                    videoName
                )
            } else {
                startCompression(
                    path,
                    videoQuality,
                    true,
                    isMinBitrateCheckEnabled,
                    videoBitrateInMbps,
                    disableAudio,
                    keepOriginalResolution,
                    videoHeight,
                    videoWidth,
                    saveAt,
                    videoName
                )
            }
        } else {
            startCompression(
                path,
                videoQuality,
                true,
                isMinBitrateCheckEnabled,
                videoBitrateInMbps,
                disableAudio,
                keepOriginalResolution,
                videoHeight,
                videoWidth,
                saveAt,
                videoName
            )
        }
    }

    // -------------------------------------------------------------------------
    // Compression
    // -------------------------------------------------------------------------

    private fun startCompression(
        path: String,
        videoQuality: VideoQuality,
        isSharedStorage: Boolean,
        isMinBitrateCheckEnabled: Boolean,
        videoBitrateInMbps: Int?,
        disableAudio: Boolean,
        keepOriginalResolution: Boolean,
        videoHeight: Int?,
        videoWidth: Int?,
        saveAt: String,
        videoName: String,
    ) {
        // Cancels any compression still running through VideoCompressor before this one is set up.
        VideoCompressor.cancel()

        // Runs on the calling thread before compression; the listener captures the returned path
        // and sends it with END.
        val thumbnail = createThumbnail(path)
        // With no thumbnail, an ERROR event is sent and compression is never started, yet
        // onMethodCall still answers true afterwards.
        if (thumbnail == null) {
            // Flutter channel messages must be sent on the platform's main thread, so every event
            // is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                FlutterBridge.sendVideoCompressorEvent(
                    CompressionEvent.ERROR,
                    mapOf("message" to "thumbail generate failed")
                )
            }
            return
        }

        val activity = FlutterBridge.activity!!
        val applicationContext = activity.applicationContext
        // The same path string is parsed as a Uri for the compressor and used as a plain file path
        // for the thumbnail.
        val uris = listOf(Uri.parse(path))

        // "Pictures" and "Downloads" must match exactly; any other value, including a different
        // case such as "downloads", falls back to movies. App-specific storage gets null.
        val saveLocation = if (isSharedStorage) {
            when (saveAt) {
                "Pictures" -> SaveLocation.pictures
                "Downloads" -> SaveLocation.downloads
                else -> SaveLocation.movies
            }
        } else null

        // Only one Uri is passed, so the index argument of each callback is ignored.
        val compressionListener = object : CompressionListener {
            override fun onCancelled(index: Int) {
                Handler(Looper.getMainLooper()).post {
                    FlutterBridge.sendVideoCompressorEvent(
                        CompressionEvent.CANCEL,
                        linkedMapOf()
                    )
                }
            }

            override fun onFailure(index: Int, failureMessage: String) {
                Handler(Looper.getMainLooper()).post {
                    FlutterBridge.sendVideoCompressorEvent(
                        CompressionEvent.ERROR,
                        mapOf("message" to failureMessage)
                    )
                }
            }

            override fun onProgress(index: Int, percent: Float) {
                // uptimeMillis is monotonic, so changes to the wall clock do not affect
                // throttling.
                val currentTime = SystemClock.uptimeMillis()
                // Throttle progress events to at most one every 250 ms
                if (currentTime - lastProgressTime > 250) {
                    // Example: with the last event at 1000 ms, a callback at 1200 ms is dropped
                    // and one at 1251 ms is sent. A final percent that falls in a dropped window
                    // never reaches Flutter, though END still follows on success.
                    lastProgressTime = currentTime
                    Handler(Looper.getMainLooper()).post {
                        FlutterBridge.sendVideoCompressorEvent(
                            CompressionEvent.PROGRESS,
                            mapOf("percent" to percent)
                        )
                    }
                }
            }

            // A null original path is sent as an empty string, so the map holds only non-null
            // values.
            override fun onStart(index: Int, originalSize: Long, originalFilePath: String?) {
                Handler(Looper.getMainLooper()).post {
                    FlutterBridge.sendVideoCompressorEvent(
                        CompressionEvent.START,
                        mapOf(
                            "size" to originalSize,
                            "path" to (originalFilePath ?: ""),
                        )
                    )
                }
            }

            // END carries the compressed size, the thumbnail written before compression and the
            // output path, sent as an empty string when null.
            override fun onSuccess(index: Int, size: Long, path: String?) {
                Handler(Looper.getMainLooper()).post {
                    FlutterBridge.sendVideoCompressorEvent(
                        CompressionEvent.END,
                        mapOf(
                            "size" to size,
                            "thumbnail" to thumbnail,
                            "path" to (path ?: ""),
                        )
                    )
                }
            }
        }

        // Exactly one of the two storage configurations is non-null, chosen by isSharedStorage.
        // Height and width become Doubles, with null staying null. videoName is the only entry in
        // the names list, matching the single Uri.
        VideoCompressor.start(
            applicationContext,
            uris,
            false,
            if (isSharedStorage) {
                SharedStorageConfiguration(
                    saveLocation ?: SaveLocation.movies,
                )
            } else null,
            if (!isSharedStorage) {
                // A random UUID gives each run its own subfolder, so repeated runs do not write
                // into the same folder.
                AppSpecificStorageConfiguration("video-process/${UUID.randomUUID()}")
            } else null,
            Configuration(
                videoQuality,
                isMinBitrateCheckEnabled,
                videoBitrateInMbps,
                disableAudio,
                keepOriginalResolution,
                videoHeight?.toDouble(),
                videoWidth?.toDouble(),
                listOf(videoName),
            ),
            compressionListener
        )
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
        // A null context skips the check and reports the permissions as granted.
        context?.let {
            // True only when every permission is granted; an empty array also gives true.
            return permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }
        return true
    }

    // -------------------------------------------------------------------------
    // MethodCall handler
    // -------------------------------------------------------------------------

    override fun onMethodCall(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Without a "command" argument, the call returns without answering result at all.
        val command = call.argument<String>("command") ?: return
        when (command) {
            "start" -> {
                // A null media map skips compression but still answers true.
                val media = call.argument<Map<String, Any>>("media")
                media?.let {
                    // Required keys are cast directly, so a missing key or a value of another type
                    // throws; only the three Int? values may be absent.
                    val path = it["path"] as String
                    val isMinBitrateCheckEnabled = it["isMinBitrateCheckEnabled"] as Boolean
                    val isSharedStorage = it["isSharedStorage"] as Boolean
                    val disableAudio = it["disableAudio"] as Boolean
                    val keepOriginalResolution = it["keepOriginalResolution"] as Boolean
                    val videoBitrateInMbps = it["videoBitrateInMbps"] as Int?
                    val videoHeight = it["videoHeight"] as Int?
                    val videoWidth = it["videoWidth"] as Int?
                    val saveAt = it["saveAt"] as String
                    val videoName = it["videoName"] as String
                    // Unrecognised quality strings fall back to MEDIUM, the same as "medium".
                    val videoQuality = when (it["videoQuality"] as String) {
                        "very_low" -> VideoQuality.VERY_LOW
                        "very_high" -> VideoQuality.VERY_HIGH
                        "medium" -> VideoQuality.MEDIUM
                        "low" -> VideoQuality.LOW
                        "high" -> VideoQuality.HIGH
                        else -> VideoQuality.MEDIUM
                    }

                    // App-specific storage needs no runtime permission, so it starts straight away
                    // with isSharedStorage false.
                    if (isSharedStorage) {
                        // TIRAMISU is API 33, where reading videos from shared storage uses
                        // READ_MEDIA_VIDEO.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestMediaVideoAndCompress(
                                path,
                                videoQuality,
                                isMinBitrateCheckEnabled,
                                videoBitrateInMbps,
                                disableAudio,
                                keepOriginalResolution,
                                videoHeight,
                                videoWidth,
                                saveAt,
                                videoName,
                            )
                        } else {
                            requestStorageAndCompress(
                                path,
                                videoQuality,
                                isMinBitrateCheckEnabled,
                                videoBitrateInMbps,
                                disableAudio,
                                keepOriginalResolution,
                                videoHeight,
                                videoWidth,
                                saveAt,
                                videoName,
                            )
                        }
                    } else {
                        startCompression(
                            path,
                            videoQuality,
                            false,
                            isMinBitrateCheckEnabled,
                            videoBitrateInMbps,
                            disableAudio,
                            keepOriginalResolution,
                            videoHeight,
                            videoWidth,
                            saveAt,
                            videoName,
                        )
                    }
                }
            }

            "garbage" -> {
                // Clears temporary files without cancelling a running compression.
                VideoCompressor.clearTempFiles()
            }

            "cancel" -> {
                // Cancels first, then clears any temporary files the cancelled job may have left.
                VideoCompressor.cancel()
                VideoCompressor.clearTempFiles()
            }

            else -> return result.notImplemented()
        }

        // Answers as soon as the command is handed off; compression results arrive only through
        // events.
        result.success(true)
    }

    fun createThumbnail(path: String?): String? {
        // A null path yields no thumbnail.
        path ?: return null

        // The thumbnail is written beside the source, so the source's folder must be writable; a
        // video at /x/a.mp4 gives /x/a.mp4_thumb.jpg.
        val thumbnailPath = "${path}_thumb.jpg"

        try {
            // A frame that cannot be decoded yields null, which the caller reports as an ERROR event.
            val bitmap: Bitmap = ThumbnailUtils.createVideoThumbnail(
                path,
                MediaStore.Video.Thumbnails.MINI_KIND
            ) ?: return null

            // Passing false truncates the file instead of appending, so an earlier thumbnail for
            // the same path is replaced.
            FileOutputStream(thumbnailPath, false).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                // Quality 100 keeps the JPEG at full quality; flushing pushes the bytes out before
                // the stream is closed.
                outputStream.flush()
                outputStream.close()
            }

            return thumbnailPath
        } catch (e: IOException) {
            // Only IOException is caught; it is logged and reported as null, which the caller
            // turns into an ERROR event.
            e.printStackTrace()
            return null
        }
    }
}

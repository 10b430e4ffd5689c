/*
 * Turns each source video into a smaller MP4 and reports each stage to the listener. compress
 * measures the source, calls onStart, runs transcode into a file under tempDir and hands it to
 * save, then ends with onSuccess, onCancelled or onFailure and deletes the temp file on each path.
 * transcode drives the extractor, decoder, encoder and muxer in one loop and copies the audio
 * after the video ends. isCancelled is the state shared with other threads: both loops check it
 * and throw CancellationException to unwind.
 */
package br.com.torbevo.apps.services.videocompressor.compressor

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import br.com.torbevo.apps.services.videocompressor.CompressionListener
import br.com.torbevo.apps.services.videocompressor.VideoQuality
import br.com.torbevo.apps.services.videocompressor.config.AppSpecificStorageConfiguration
import br.com.torbevo.apps.services.videocompressor.config.Configuration
import br.com.torbevo.apps.services.videocompressor.config.SaveLocation
import br.com.torbevo.apps.services.videocompressor.config.SharedStorageConfiguration
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Compresses videos on the calling thread: the video track is decoded to YUV 4:2:0 frames, scaled
 * and re-encoded as H.264 with codecs in ByteBuffer mode, the audio track is copied as it is, and
 * MediaMuxer writes both into a temporary MP4 that is then saved where the caller asked.
 */
class Compressor(
    private val context: Context,
    private val configuration: Configuration,
    private val listener: CompressionListener,
) {

    /**
     * Written from another thread and read on each pass of the video loop and for each audio
     * sample. Nothing resets it, so a later compress on this instance stops at the first check.
     */
    @Volatile
    var isCancelled = false

    /** Where a decoder put a frame: source size, row stride, plane height, planar or semi-planar chroma. */
    private class Frame(val width: Int, val height: Int, val stride: Int, val sliceHeight: Int, val isPlanar: Boolean)

    /** Compresses the video at [uri]; false when the job was cancelled, so no further video starts. */
    fun compress(
        index: Int,
        uri: Uri,
        shared: SharedStorageConfiguration?,
        appSpecific: AppSpecificStorageConfiguration?,
    ): Boolean {
        /**
         * videoNames needs an entry at index. This lookup and the folder creation sit outside the
         * try, so their exceptions leave compress with no listener call.
         */
        val name = configuration.videoNames[index]
        val temp = File(tempDir(context).apply { mkdirs() }, "$name.mp4")
        try {
            val isContent = uri.scheme == ContentResolver.SCHEME_CONTENT
            val size = if (isContent) {
                // A provider that opens no descriptor gives a size of 0. For a track without a
                // bitrate, that makes the estimate 0, which fails the minimum check when the check
                // is on.
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0
            } else File(uri.path!!).length()
            listener.onStart(index, size, if (isContent) uri.toString() else uri.path)
            transcode(index, uri, size, temp)
            val outputSize = temp.length()
            val path = save(temp, "$name.mp4", shared, appSpecific)
            temp.delete()
            listener.onSuccess(index, outputSize, path)
            return true
        } catch (e: CancellationException) {
            // The partial output goes before the listener hears of the outcome.
            temp.delete()
            listener.onCancelled(index)
            return false
        } catch (e: Exception) {
            temp.delete()
            listener.onFailure(index, e.message ?: e.toString())
            // A failure still returns true, so the next video in the job is tried. A missing
            // message falls back to the exception's toString.
            return true
        }
    }

    /**
     * Writes the compressed MP4 to output. It throws IOException when there is no video track or
     * the bitrate is too low, and CancellationException when isCancelled is set. The finally
     * releases everything however the method ends, and skips codecs that were never created.
     */
    private fun transcode(index: Int, uri: Uri, size: Long, output: File) {
        // Two extractors, one per track: a device reads them side by side, and the host's extractor
        // selects one track at a time.
        val video = MediaExtractor().apply { setDataSource(context, uri, null) }
        val audio = MediaExtractor().apply { setDataSource(context, uri, null) }
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            val track = video.trackOf("video/") ?: throw IOException("The file has no video track")
            val source = video.getTrackFormat(track).also { video.selectTrack(track) }
            val width = source.getInteger(MediaFormat.KEY_WIDTH)
            val height = source.getInteger(MediaFormat.KEY_HEIGHT)
            // In microseconds. When the duration is unknown it is 0, which turns off the bitrate
            // estimate and the progress reports.
            val duration = if (source.containsKey(MediaFormat.KEY_DURATION)) source.getLong(MediaFormat.KEY_DURATION) else 0
            val frameRate = source.int(MediaFormat.KEY_FRAME_RATE, 30)
            // Without a bitrate in the track, the file's average bitrate stands for it.
            val bitrate = source.int(MediaFormat.KEY_BIT_RATE, if (duration > 0) (size * 8_000_000 / duration).toInt() else 0)
            // With MIN_BITRATE at 2,000,000, a 2 Mbps source fails here and reaches onFailure, and
            // the job moves on to the next video.
            if (configuration.isMinBitrateCheckEnabled && bitrate <= MIN_BITRATE) {
                throw IOException("The source bitrate ($bitrate bps) is already at or below $MIN_BITRATE bps, too low to compress")
            }
            // The share of the source bitrate and of the source size each quality keeps.
            val (bitrateShare, sizeShare) = when (configuration.quality) {
                VideoQuality.VERY_LOW -> 0.1 to 0.4
                VideoQuality.LOW -> 0.2 to 0.5
                VideoQuality.MEDIUM -> 0.3 to 0.6
                VideoQuality.HIGH -> 0.4 to 0.75
                VideoQuality.VERY_HIGH -> 0.6 to 0.9
            }
            // For MEDIUM, a 1920×1080 source at 8,000,000 bps becomes 1152×648 at 2,400,000 bps.
            // keepOriginalResolution keeps 1920×1080 but still applies the bitrate share.
            val scale = if (configuration.keepOriginalResolution) 1.0 else sizeShare
            // An explicit width or height overrides the scale, each on its own, so setting only
            // one of them changes the aspect ratio.
            val newWidth = even(configuration.videoWidth ?: (width * scale))
            val newHeight = even(configuration.videoHeight ?: (height * scale))
            // When set, videoBitrateInMbps replaces the share, so 3 gives 3,000,000 bps.
            val newBitrate = configuration.videoBitrateInMbps?.let { it * 1_000_000 } ?: (bitrate * bitrateShare).toInt()

            // A flexible YUV 4:2:0 output keeps vendor tiled layouts out of the decoder's buffers.
            source.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
            decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(source, null, null, 0)
                start()
            }
            // The encoder takes NV12 semi-planar input, the layout scale writes, with a key frame
            // every second.
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, newWidth, newHeight).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    setInteger(MediaFormat.KEY_BIT_RATE, newBitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
                // The source rotation is stored as a hint in the file, and the pixels themselves
                // are not rotated.
                setOrientationHint(source.int(MediaFormat.KEY_ROTATION, 0))
            }
            // Null when audio is disabled or the file has no audio track. The audio track is
            // selected only on the second extractor.
            val audioTrack = if (configuration.disableAudio) null else audio.trackOf("audio/")?.also { audio.selectTrack(it) }

            var frame = Frame(width, height, width, height, false)
            val decoded = MediaCodec.BufferInfo()
            val encoded = MediaCodec.BufferInfo()
            var inputDone = false
            var decoderDone = false
            // Index of a decoded buffer waiting for the encoder. Any negative value, including the
            // INFO codes that dequeueOutputBuffer returns, means none, so the next pass asks
            // again.
            var pending = -1
            var time = -1L
            var videoOut = -1
            var audioOut = -1
            // Each pass moves at most one buffer through each stage, and each dequeue waits up to
            // 10 ms. The loop ends only when the encoder's end-of-stream buffer comes out.
            while (true) {
                if (isCancelled) throw CancellationException()
                // Extractor to decoder.
                if (!inputDone) decoder.dequeueInputBuffer(TIMEOUT_US).takeIf { it >= 0 }?.let {
                    val sampleSize = video.readSampleData(decoder.getInputBuffer(it)!!, 0)
                    // A negative size means no samples are left, and the end flag goes to the
                    // decoder in an empty buffer.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(it, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(it, 0, sampleSize, video.sampleTime, 0)
                        video.advance()
                    }
                }
                // Decoder to encoder: a decoded frame waits in pending until the encoder has room.
                if (pending < 0 && !decoderDone) {
                    pending = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US)
                    // Stride and slice height fall back to the frame size. A color format outside
                    // PLANAR_FORMATS, or no color format at all, is read as semi-planar.
                    if (pending == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) frame = decoder.outputFormat.let {
                        Frame(width, height, it.int(MediaFormat.KEY_STRIDE, width), it.int(MediaFormat.KEY_SLICE_HEIGHT, height),
                            it.int(MediaFormat.KEY_COLOR_FORMAT, 0) in PLANAR_FORMATS)
                    }
                }
                if (pending >= 0) encoder.dequeueInputBuffer(TIMEOUT_US).takeIf { it >= 0 }?.let {
                    val isEnd = decoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // The NV12 size for 1152×648 is 1152 × 648 × 3 / 2 = 1,119,744 bytes. An empty
                    // decoded buffer, such as a bare end marker, is passed on with 0 bytes.
                    val frameSize = if (decoded.size > 0) newWidth * newHeight * 3 / 2 else 0
                    if (frameSize > 0) {
                        scale(decoder.getOutputBuffer(pending)!!, decoded.offset, frame, encoder.getInputBuffer(it)!!, newWidth, newHeight)
                    }
                    // Times must grow for the muxer: a frame without a later time than the last one
                    // is put one frame interval after it.
                    time = if (decoded.presentationTimeUs > time) decoded.presentationTimeUs else time + 1_000_000L / frameRate
                    // With frameRate 30 the step is 1,000,000 / 30 = 33,333 µs, so a frame stamped
                    // 1,000,000 that follows one at 1,000,000 goes out at 1,033,333.
                    encoder.queueInputBuffer(it, 0, frameSize, time, if (isEnd) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    decoder.releaseOutputBuffer(pending, false)
                    pending = -1
                    decoderDone = isEnd
                }
                // Encoder to muxer: the muxer starts once the encoder gives its output format.
                val out = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US)
                // Both tracks must be added before start, and no sample may be written before
                // start, so the audio track is added here too.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoOut = muxer.addTrack(encoder.outputFormat)
                    audioOut = audioTrack?.let { muxer.addTrack(audio.getTrackFormat(it)) } ?: -1
                    muxer.start()
                } else if (out >= 0) {
                    // Codec config buffers are skipped because the encoder's output format already
                    // carries that data to the muxer.
                    if (encoded.size > 0 && encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(videoOut, encoder.getOutputBuffer(out)!!, encoded)
                        // Progress is the written time over the duration, capped at 100: a frame
                        // at 50,000,000 µs of 100,000,000 µs reports 50.
                        if (duration > 0) listener.onProgress(index, minOf(100f, encoded.presentationTimeUs * 100f / duration))
                    }
                    encoder.releaseOutputBuffer(out, false)
                    if (encoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // Audio is copied only after the video track is complete, and the muxer stops after
            // both.
            if (audioTrack != null) copySamples(audio, muxer, audioOut)
            muxer.stop()
        } finally {
            decoder?.release()
            encoder?.release()
            muxer?.release()
            video.release()
            audio.release()
        }
    }

    /** Copies the selected track's samples as they are. */
    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
        // One 1 MiB direct buffer is reused for every sample and cleared before each read.
        val buffer = ByteBuffer.allocateDirect(SAMPLE_BUFFER_SIZE)
        val info = MediaCodec.BufferInfo()
        while (true) {
            if (isCancelled) throw CancellationException()
            buffer.clear()
            val sampleSize = extractor.readSampleData(buffer, 0)
            if (sampleSize < 0) break
            // The extractor's sync flag has the value of the muxer's key-frame flag.
            info.set(0, sampleSize, extractor.sampleTime, extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    /** Saves the output and returns its path (a media store uri when the store gives no path). */
    private fun save(temp: File, fileName: String, shared: SharedStorageConfiguration?, appSpecific: AppSpecificStorageConfiguration?): String {
        // Without a shared-storage configuration, the file goes under the app's files folder, in
        // the subfolder if one is given. A file of the same name there is overwritten.
        if (shared == null) {
            val dir = File(context.filesDir, appSpecific?.subFolderName.orEmpty()).apply { mkdirs() }
            return temp.copyTo(File(dir, fileName), true).path
        }
        val directory = when (shared.saveAt) {
            SaveLocation.pictures -> Environment.DIRECTORY_PICTURES
            SaveLocation.downloads -> Environment.DIRECTORY_DOWNLOADS
            SaveLocation.movies -> Environment.DIRECTORY_MOVIES
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(directory).apply { mkdirs() }
            return temp.copyTo(File(dir, fileName), true).path
        }
        // Downloads go to the Downloads collection. Pictures and movies both go to the video
        // collection, placed by RELATIVE_PATH.
        val collection = if (shared.saveAt == SaveLocation.downloads) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val resolver = context.contentResolver
        // A null from insert becomes an IOException, which compress reports through onFailure.
        val uri = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
        }) ?: throw IOException("The media store did not take $fileName")
        resolver.openOutputStream(uri)!!.use { out -> temp.inputStream().use { it.copyTo(out) } }
        // The DATA column gives a file path where the store has one, and otherwise the content
        // uri's string is returned.
        @Suppress("DEPRECATION")
        return resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.toString()
    }

    /** Nearest-neighbour scale of a decoded frame into a semi-planar (NV12) frame of the new size. */
    private fun scale(src: ByteBuffer, offset: Int, frame: Frame, dst: ByteBuffer, width: Int, height: Int) {
        // The chroma data begins after stride × sliceHeight luma bytes: a stride of 1920 and a
        // slice height of 1088 put it 2,088,960 bytes past offset.
        val chroma = offset + frame.stride * frame.sliceHeight
        for (y in 0 until height) {
            // Picks the nearest source row by integer division: scaling 1080 rows to 648, output
            // row 1 reads row 1 and output row 3 reads row 5.
            val row = offset + y * frame.height / height * frame.stride
            for (x in 0 until width) dst.put(y * width + x, src.get(row + x * frame.width / width))
        }
        for (y in 0 until height / 2) {
            val row = y * frame.height / height
            for (x in 0 until width / 2) {
                val column = x * frame.width / width
                // Planar layouts keep U in its own plane with rows of stride / 2 bytes.
                // Semi-planar layouts interleave U and V in full-stride rows, two bytes per
                // column.
                val u = if (frame.isPlanar) chroma + row * frame.stride / 2 + column else chroma + row * frame.stride + column * 2
                val v = if (frame.isPlanar) u + frame.stride * frame.sliceHeight / 4 else u + 1
                // The output UV plane starts after width × height luma bytes, with U then V for
                // each pair. Absolute puts leave both buffers' positions unchanged.
                val at = width * height + y * width + x * 2
                dst.put(at, src.get(u))
                dst.put(at + 1, src.get(v))
            }
        }
    }

    private fun MediaExtractor.trackOf(mimePrefix: String) =
        (0 until trackCount).firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true }

    private fun MediaFormat.int(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default

    /**
     * Rounds, then drops to an even number of at least 2: 1153.4 gives 1152 and 1.2 gives 2.
     */
    private fun even(value: Double) = maxOf(2, value.roundToInt() / 2 * 2)

    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val MIN_BITRATE = 2_000_000
        private const val SAMPLE_BUFFER_SIZE = 1 shl 20
        // Decoder color formats that are read as three separate planes.
        private val PLANAR_FORMATS = setOf(
            CodecCapabilities.COLOR_FormatYUV420Planar,
            CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
        )

        /** The compressor's own folder for outputs in the making. */
        fun tempDir(context: Context) = File(context.cacheDir, "video-compressor-temp")
    }
}

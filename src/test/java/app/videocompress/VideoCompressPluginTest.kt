/*
 * Runs the video-compressor channel end to end on Robolectric's media shadows. input() builds a
 * fake 16x16 clip with three raw frames and an audio track, plus thumbnail metadata, a
 * pass-through decoder and an encoder that advances the clock 200 ms per frame. It then clears
 * what Dart has received. start() sends a start command with default media options, which each
 * test overrides as needed. events() waits for a terminal END, ERROR or CANCEL and returns every
 * compressor event, so tests assert on the whole sequence.
 */
package app.videocompress

import android.Manifest
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.os.SystemClock
import android.provider.MediaStore
import app.flutter.FlutterBridge
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.services.videocompressor.compressor.Compressor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoCompressPluginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    // Three 16x16 YUV 4:2:0 frames, each filled with its number, and an audio track.
    private val frames = ByteArray(3 * 384) { (it / 384 + 1).toByte() }
    private val audio = byteArrayOf(9, 8, 7)

    /**
     * bitrate goes into the track format. duration, when given, is in microseconds. decode lets a
     * test hold up or change decoding.
     */
    private fun input(bitrate: Int, duration: Long? = null, decode: (ByteBuffer, ByteBuffer) -> Unit = { i, o -> o.put(i) }): String {
        AppHost.coldStart()
        val path = File(app.cacheDir, "in.mp4").apply { writeBytes(frames) }.path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 16, 16).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            duration?.let { setLong(MediaFormat.KEY_DURATION, it) }
        }, frames)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio)
        // The thumbnail is the frame from the middle of the 100 ms video, as a device's retriever decodes it.
        mapOf(METADATA_KEY_VIDEO_WIDTH to "16", METADATA_KEY_VIDEO_HEIGHT to "16", METADATA_KEY_DURATION to "100")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(path, key, value) }
        ShadowMediaMetadataRetriever.addFrame(path, 50_000, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        // Codec buffers hold one 384-byte frame; by default the decoder copies its input to its
        // output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", CodecConfig(384, 384) { i, o -> decode(i, o) })
        // Each frame takes the encoder 200 ms.
        ShadowMediaCodec.addEncoder("video/avc", CodecConfig(384, 384) { i, o ->
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 200)
            // The encoder passes frames through unchanged, so the output bytes show only the
            // scaling.
            o.put(i)
        })
        // Clears earlier messages so events() sees only this compression's events.
        AppHost.dart.sent.clear()
        return path
    }

    private fun start(path: String, vararg media: Pair<String, Any>) = AppHost.dart.callFromDart("app/native", "video-compressor",
        mapOf("command" to "start", "media" to mapOf("path" to path, "isMinBitrateCheckEnabled" to true, "isSharedStorage" to false,
            "disableAudio" to false, "keepOriginalResolution" to false, "saveAt" to "Movies", "videoName" to "out",
            "videoQuality" to "medium") + media))

    private fun events(): List<Map<*, *>> {
        // Blocks until a terminal event arrives, then returns all events including the terminal
        // one.
        AppHost.waitFor { AppHost.events("on-video-compressor").any { it["event"] in setOf("END", "ERROR", "CANCEL") } }
        return AppHost.events("on-video-compressor")
    }

    @Test
    fun compressesToAppSpecificStorageWithThrottledProgress() {
        // 3 Mbps, with a duration of 100,000 µs (100 ms), passes the enabled minimum-bitrate
        // check.
        val path = input(3_000_000, 100_000)
        assertEquals(true, start(path).value)
        val events = events()
        assertEquals(listOf("START", "PROGRESS", "PROGRESS", "END"), events.map { it["event"] })
        // START reports the input size, 1152 = 3 frames x 384 bytes, and the source path.
        assertEquals(mapOf("size" to 1152L, "path" to path), events[0].filterKeys { it != "type" && it != "event" })
        // Three frames yield only two PROGRESS events, 0% and 66.666% (2 of 3 frames, cut to three
        // decimals).
        assertEquals(listOf(0f, 66.666f), events.subList(1, 3).map { it["percent"] })
        val out = File(events[3]["path"] as String)
        // App-specific output goes under filesDir/video-process.
        assertTrue(out.path.startsWith(File(app.filesDir, "video-process").path))
        // MEDIUM scales 16x16 to 10x10: 150 bytes a frame, then the audio as it was.
        assertArrayEquals(ByteArray(450) { (it / 150 + 1).toByte() } + audio, out.readBytes())
        // The reported size matches the written file.
        assertEquals(out.length(), events[3]["size"])
        assertTrue(File(events[3]["thumbnail"] as String).exists())
        // The temporary output is gone once the result has been moved.
        assertFalse(Compressor.tempDir(app).resolve("out.mp4").exists())
    }

    @Test
    fun sharedStorageLandsInTheChosenCollectionAtTheGivenSize() {
        // 1 Mbps with no duration; the bitrate check is turned off for this run below.
        val path = input(1_000_000)
        val stream = ByteArrayOutputStream()
        // Captures what is written to the first inserted video uri (id 1).
        shadowOf(app.contentResolver).registerOutputStream(MediaStore.Video.Media.getContentUri("external", 1), stream)
        start(path, "isSharedStorage" to true, "isMinBitrateCheckEnabled" to false, "saveAt" to "Pictures", "disableAudio" to true,
            "videoWidth" to 8, "videoHeight" to 4)
        // The reported path names the chosen collection and the video name.
        assertTrue((events().last()["path"] as String).contains("/Pictures/out"))
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // saveAt "Pictures" becomes the row's RELATIVE_PATH.
        assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // At 8x4, a frame is 32 + 16 = 48 bytes, so three frames make 144 bytes. No audio follows,
        // because disableAudio is true.
        assertArrayEquals(ByteArray(144) { (it / 48 + 1).toByte() }, stream.toByteArray())
        // Saving to shared storage asks for READ_MEDIA_VIDEO.
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO,
            shadowOf(FlutterBridge.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun minBitrateCheckGivesError() {
        // 2 Mbps with the check on stops the run; the error message carries the input bitrate.
        start(input(2_000_000))
        val events = events()
        assertEquals(listOf("START", "ERROR"), events.map { it["event"] })
        assertTrue((events[1]["message"] as String).contains("2000000"))
        // A rejected run leaves no file in the output folder.
        assertFalse(File(app.filesDir, "video-process").walk().any { it.isFile })
    }

    @Test
    fun cancelGivesCancelAndRemovesThePartialOutput() {
        val decoding = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The decoder parks on its first frame until released, so the cancel arrives
        // mid-compression.
        start(input(3_000_000) { i, o -> decoding.countDown(); release.await(); o.put(i) })
        assertTrue(decoding.await(5, TimeUnit.SECONDS))
        // cancel is sent while the worker is blocked inside the decoder.
        AppHost.dart.callFromDart("app/native", "video-compressor", mapOf("command" to "cancel"))
        // Releasing the decoder lets the worker go on and notice the cancel.
        release.countDown()
        assertEquals(listOf("START", "CANCEL"), events().map { it["event"] })
        // Cancelling removes the partial temporary output and leaves no result file.
        assertFalse(Compressor.tempDir(app).resolve("out.mp4").exists())
        assertFalse(File(app.filesDir, "video-process").walk().any { it.isFile })
    }

    @Test
    fun garbageClearsTempFilesAndOtherCommandsAreNotImplemented() {
        AppHost.coldStart()
        // A stale file left in the compressor's temporary folder.
        val temp = File(Compressor.tempDir(app).apply { mkdirs() }, "old.mp4").apply { writeText("x") }
        // garbage answers true and empties the temporary folder.
        assertEquals(true, AppHost.dart.callFromDart("app/native", "video-compressor", mapOf("command" to "garbage")).value)
        assertFalse(temp.exists())
        // An unknown command on this handler answers notImplemented.
        assertEquals("notImplemented", AppHost.dart.callFromDart("app/native", "video-compressor", mapOf("command" to "zip")).status)
    }
}

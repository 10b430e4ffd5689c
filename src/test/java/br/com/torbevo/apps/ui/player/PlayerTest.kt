package br.com.torbevo.apps.ui.player

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.model.database.SDDB
import br.com.torbevo.apps.ui.main.MainActivity
import br.com.torbevo.apps.ui.player.render.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: PlayerBackgroundService
    private lateinit var main: ActivityController<MainActivity>
    private val fragment get() = main.get().playerFragment!!
    // This only holds while the WebView renderer is the current player.
    private val web get() = fragment.playerUI!!.getPlayerView() as WebView

    private fun view(id: Int) = fragment.requireView().findViewById<View>(id)!!

    // Binds the service built here before the cold start, so MainActivity's bind gets this
    // instance. The messages from the start are then cleared, so each test sees only its own
    // events.
    @Before fun start() {
        service = Robolectric.buildService(PlayerBackgroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerBackgroundService::class.java), service.onBind(Intent()))
        main = AppHost.coldStart()
        AppHost.dart.sent.clear()
    }
    // Skips tests that already destroyed the activity themselves, such as the rotation test.
    @After fun end() { if (!main.get().isDestroyed) main.destroy() }

    // Sends a player command from Dart with media JSON built from these values, then idles 500 ms.
    // The more text is appended inside the object, so it starts with a comma.
    private fun dart(command: String, id: String? = null, url: String = "https://p.test/", more: String = "") {
        val media = """{"contentId":"c","mediaType":"t","mediaId":"$id","url":"$url","title":"T","video":false$more}"""
        AppHost.dart.callFromDart("app/native", "player", mapOf("command" to command, "media" to media))
        AppHost.idleFor(500)
    }
    // Adds useWebViewPlayer true, which selects the WebView renderer.
    private fun openWeb(id: String, more: String = "") = dart("open", id, more = ""","useWebViewPlayer":true$more""")
    // Plays the page's part: it posts a message to the AndroidPlayer JavaScript interface that the
    // player registered on the WebView.
    private fun page(event: String, params: String = "{}") {
        (shadowOf(web).getJavascriptInterface("AndroidPlayer") as PlayerWebView).postMessage("""{"event":"$event","params":$params}""")
        AppHost.idleFor(10)
    }
    private fun events() = AppHost.events("on-player").map { it["event"] }
    // Steps the looper 50 ms at a time, so delayed player work runs, until the event has reached
    // Dart.
    private fun until(event: String) = AppHost.waitFor { AppHost.idleFor(50); event in events() }
    // Robolectric does not deliver started services, so this takes the next started-service intent
    // that carries ACTION and hands it to onStartCommand.
    private fun deliverStart() = service.onStartCommand(generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("ACTION") }, 0, 1).also { AppHost.idleFor(10) }

    // Writes a mono 16-bit PCM WAV at 8000 Hz, which is 16000 bytes per second. For 1 second, n =
    // 16000 after a 44-byte header, and the RIFF size is 36 + n = 16036.
    private fun wav(seconds: Int = 1): File {
        val n = 16000 * seconds
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
        return File(app.cacheDir, "$seconds.wav").apply { writeBytes(b.array()) }
    }
    // Lets the header shorts be written from Int literals.
    private fun ByteBuffer.putShort(v: Int) = putShort(v.toShort())

    @Test
    fun openPlaysAudioToTheEndAndReopeningTheSameMediaDoesNothing() {
        // A local audio file opens with ExoPlayer, and the first five events come in this order.
        dart("open", "1", wav().toURI().toString())
        assertEquals(listOf("OPEN", "CAPS", "LOADED", "MAXIMIZE", "SHOW"), events().take(5))
        assertTrue(fragment.playerUI is PlayerExoPlayer && fragment.isOpen)
        until("COMPLETED")
        assertTrue("PLAY" in events())
        val sent = events().size
        // Reopening the same media id sends no event at all.
        dart("open", "1", wav().toURI().toString())
        assertEquals(sent, events().size)
        // A missing file ends in ERROR without closing the player.
        dart("open", "2", File(app.cacheDir, "none.wav").toURI().toString())
        until("ERROR")
        assertFalse("CLOSE" in events())
    }

    @Test
    fun rendererFollowsTheMediaAndOtherMediaClosesTheCurrentSilently() {
        openWeb("1", ""","video":true""")
        assertTrue(fragment.playerUI is PlayerWebView)
        page("FULLSCREEN", """{"state":true}""")
        // Opening other media while the page is fullscreen swaps the renderer: a video without
        // useWebViewPlayer uses PlayerBitmoving.
        dart("open", "2", more = ""","video":true""")
        AppHost.idleFor(500)
        assertTrue(fragment.playerUI is PlayerBitmoving && fragment.isOpen)
        // Turning to landscape with a video open makes the player fullscreen.
        main.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(fragment.isFullscreen)
        // progressSeconds 2 makes the 3-second audio start at 2000 ms or later.
        dart("open", "3", wav(3).toURI().toString(), ""","progressSeconds":2""")
        assertTrue(fragment.playerUI is PlayerExoPlayer && fragment.playerUI!!.getProgress() >= 2000)
        // Each switch of media sent OPEN and never CLOSE: the previous media is closed without
        // telling Dart.
        assertEquals(listOf("OPEN", "OPEN", "OPEN"), events().filter { it == "OPEN" || it == "CLOSE" })
    }

    @Test
    fun swipesMinimizeAndMaximizeAndThePageSwitchesFullscreen() {
        openWeb("1", ""","mediaType":"mycujoo"""")
        assertEquals("https://p.test/", shadowOf(web).lastLoadedUrl)
        // Sends four touches on areaTouch 20 ms apart at x 100: down (action 0) at from, a move
        // (2) to the midpoint, a move to to, and up (1) at to. So swipe(20f, 300f) drags 280 px
        // downward.
        fun swipe(from: Float, to: Float) = listOf(0 to from, 20 to (from + to) / 2, 40 to to, 60 to to).forEachIndexed { i, (t, y) ->
            view(R.id.areaTouch).dispatchTouchEvent(MotionEvent.obtain(0, t.toLong(), if (i == 0) 0 else if (i == 3) 1 else 2, 100f, y, 0))
        }.also { AppHost.idleFor(500) }
        swipe(20f, 300f)
        assertEquals("MINIMIZE", events().last())
        assertFalse(fragment.isBigPlayer)
        swipe(300f, 20f)
        assertEquals("MAXIMIZE", events().last())
        assertTrue(fragment.isBigPlayer)
        page("FULLSCREEN", """{"state":true}""")
        // The page's FULLSCREEN requests orientation 0, landscape.
        assertEquals(0, main.get().requestedOrientation)
        main.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // In landscape fullscreen the video sits at the top and the controls are gone.
        assertEquals(0f, view(R.id.areaVideoPlayer).y)
        assertEquals(View.GONE, view(R.id.areaControl).visibility)
        view(R.id.btFullscreen).performClick()
        // The fullscreen button leaves fullscreen and requests 1, portrait.
        assertEquals(1, main.get().requestedOrientation)
        // Only fullscreen events carry a state; Dart got two on, then off from the button.
        assertEquals(listOf(true, true, false), AppHost.events("on-player").mapNotNull { it["state"] })
        // TOGGLE_PIP from the page enters picture-in-picture.
        page("TOGGLE_PIP")
        assertTrue(main.get().isInPictureInPictureMode && fragment.isPiP)
        dart("close")
        assertEquals("CLOSE", events().last())
        assertFalse(fragment.isOpen)
    }

    @Test
    fun notificationActsOnThePlayerAndTheTimerStopsIt() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A play action with nothing open posts no notification under that id.
        service.onStartCommand(Intent().putExtra("ACTION", "ACTION_PLAY"), 0, 1)
        assertNull(notifications.getNotification(5000))
        openWeb("1", ""","headline":"H","closeInSeconds":90""")
        // Opening starts the service with an ACTION intent, and delivering it posts the foreground
        // notification.
        deliverStart()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("T", notification.extras.getString("android.title"))
        assertEquals("H", notification.extras.getString("android.text"))
        assertEquals(listOf("Pause", "Stop"), notification.actions.map { it.title })
        // Tapping Pause comes back as another start intent: the WebView gets player.pause() and
        // the first action turns into Play.
        notification.actions[0].actionIntent.send()
        deliverStart()
        assertEquals("player.pause()", shadowOf(web).lastEvaluatedJavascript)
        assertEquals("Play", notifications.getNotification(5000).actions[0].title)
        // closeInSeconds 90 schedules one alarm about 90000 ms ahead, checked within 2 seconds.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(System.currentTimeMillis() + 90000.0, alarm.triggerAtTime.toDouble(), 2000.0)
        // The fired alarm reaches the service as a start intent, which closes the player and
        // leaves the foreground.
        alarms.fireAlarm(alarm)
        deliverStart()
        assertEquals("CLOSE", events().last())
        assertFalse(fragment.isOpen)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun progressIsSavedEveryFiveSecondsResumedOnReopenAndDeletedOnCompleted() {
        // Reads the saved progress rows for media id p, in seconds.
        val dao = SDDB.getInstance().getVideoDao()
        fun saved() = dao.getById("p").map { it.progressSeconds }
        openWeb("p")
        page("LOADED")
        // LOADED with nothing saved leads to no seek.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // Progress is written at most once per five seconds: 10 is not saved, and after the wait
        // 42 is saved while 43, reported right after, is not.
        page("PROGRESS", """{"position":10,"duration":600}""")
        assertEquals(listOf<Long>(), saved())
        Thread.sleep(5000)
        page("PROGRESS", """{"position":42,"duration":600}""")
        page("PROGRESS", """{"position":43,"duration":600}""")
        assertEquals(listOf(42L), saved())
        dart("close")
        openWeb("p")
        page("LOADED")
        // Reopening with saved progress seeks the page to 42 once it reports LOADED.
        assertEquals("player.seek(42)", shadowOf(web).lastEvaluatedJavascript)
        Thread.sleep(5000)
        page("PROGRESS", """{"position":50,"duration":600}""")
        assertEquals(listOf(50L), saved())
        // COMPLETED deletes the saved row.
        page("COMPLETED")
        assertEquals(listOf<Long>(), saved())
    }

    @Test
    fun safeAreaAndMediaBarPlaceTheBigAndTheMiniPlayer() {
        val d = app.resources.displayMetrics.density
        // The big player's top is the safe area's top plus the media bar, (24 + 56) dp, which is
        // 80 * density px.
        openWeb("1", ""","safeArea":"0,24,0,16","mediaBarHeight":56""")
        assertEquals(80 * d, view(R.id.areaVideoPlayer).y, 1f)
        dart("minimize")
        AppHost.idleFor(1000)
        val size = Point().also { main.get().windowManager.defaultDisplay.getSize(it) }
        // Minimized, the player is moved down to the screen height less 94 dp and the 16 dp bottom
        // inset.
        assertEquals(size.y - 94 * d - 16 * d, view(R.id.areaVideoPlayer).translationY, 1f)
    }

    @Test
    fun rotationSensorTiltMapsToTheOrientationWhenRotationIsFree() {
        // Feeds a rotation-vector sample turned by the given degrees and returns the orientation
        // the activity then requests. The components a·cos h, -a·sin h, a·sin h and a·cos h with a
        // = √0.5 have squares that add up to 1.
        fun tilt(degrees: Double): Int {
            val h = Math.toRadians(degrees) / 2
            val a = sqrt(0.5)
            fragment.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(floatArrayOf((a * cos(h)).toFloat(), (-a * sin(h)).toFloat(), (a * sin(h)).toFloat(), (a * cos(h)).toFloat())).build())
            return main.get().requestedOrientation
        }
        // With the system auto-rotate setting off, tilting leaves portrait requested, with or
        // without a video open.
        assertEquals(1, tilt(80.0))
        dart("open", "v", more = ""","video":true""")
        assertEquals(1, tilt(80.0))
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // With auto-rotate on, 60° gives 0 (landscape), -60° gives 8 (reverse landscape), and 30°
        // stays at 1 (portrait).
        assertEquals(listOf(0, 8, 1), listOf(tilt(60.0), tilt(-60.0), tilt(30.0)))
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val destroyed = fragment
        // Destroying the activity removes the fragment's sensor listener.
        main.destroy()
        assertFalse(sensors.hasListener(destroyed))
    }
}

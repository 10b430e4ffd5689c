/*
 * Hosts the app's single screen: it inflates the layout, hands startup to MainLoader and forwards
 * lifecycle, permission, result, memory, back and leave-hint callbacks to the embedded
 * FlutterFragment. The lambda passed to MainLoader attaches that fragment and looks up the player
 * fragment, while the appStart callback runs only after the splash is gone and the engine is
 * ready. Until attachment, flutterFragment and playerFragment stay null, and every forwarding call
 * is skipped through a safe call.
 */
package br.com.torbevo.apps.ui.main

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import app.flutter.FlutterBridge
import app.ui.setFullScreen
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.services.AppPushService
import br.com.torbevo.apps.ui.player.PlayerFragment
import br.com.torbevo.apps.databinding.MainBinding
import io.flutter.embedding.android.FlutterFragment

class MainActivity : AppCompatActivity() {

    lateinit var binding: MainBinding

    lateinit var mainLoader: MainLoader

    var flutterFragment: FlutterFragment? = null

    var playerFragment: PlayerFragment? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null) // saved instance state is not restored
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs only after FlutterBridge.init has been started or the bridge is already ready;
        // engine!! throws if no engine exists yet.
        mainLoader = MainLoader(this) {
            flutterFragment = FlutterBridge.getOrCreateFragment(
                supportFragmentManager,
                this,
                FlutterBridge.engine!!,
                R.id.flutter_ui_host,
                "main_flutter_engine",
                "main_flutter_engine",
            )
            // Unchecked cast: the layout must hold a PlayerFragment under this id, or this line
            // throws.
            playerFragment = supportFragmentManager.findFragmentById(R.id.fragment_video_player) as PlayerFragment
        }

        // MainLoader invokes this only once both the splash animation and the engine are done, so
        // Flutter gets the host-frame event before any launch-intent action is sent.
        mainLoader.appStart {
            FlutterBridge.sendHostFrameReadyEvent()
            mainLoader.checkAndProcessLaunchIntentAction(intent)
            AppPushService.askNotificationPermission(this)
        }
    }

    /**
     * Intents delivered to the running activity go through the same action parsing as the launch
     * intent before Flutter also receives them.
     */
    protected override fun onNewIntent(intent: Intent) {
        mainLoader.checkAndProcessLaunchIntentAction(intent)
        flutterFragment?.onNewIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        flutterFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected override fun onPostResume() {
        super.onPostResume()
        flutterFragment?.onPostResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        flutterFragment?.onTrimMemory(level)
    }

    protected override fun onUserLeaveHint() {
        flutterFragment?.onUserLeaveHint()
    }

    /**
     * Converts the container's pixel size to density-independent units, e.g. 1080 by 2160 px at
     * density 3.0 gives [360.0, 720.0]; before layout both values are 0.
     */
    fun getFlutterScreenSize(): List<Float> {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density
        return listOf(
            binding.container.width.toFloat() / density,
            binding.container.height.toFloat() / density
        )
    }

    override fun onBackPressed() {
        flutterFragment?.onBackPressed()
    }

    /**
     * On API 26 and above the player switches to its picture-in-picture layout and full screen is
     * turned on while in that mode and off on leaving it.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playerFragment?.configPIP(isInPictureInPictureMode, true)
            setFullScreen(isInPictureInPictureMode)
        }
    }
}

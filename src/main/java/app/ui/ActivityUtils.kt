/*
 * Activity helpers that encode the splash background as a Base64 JPEG for one known image key,
 * launch WhatsApp or a share chooser with a long toast on failure, and switch immersive
 * full-screen window flags on or off.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import br.com.ibraph.uniaph.R
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Only the pair type "image" and name "launchscreen.background" produces a string; any other pair,
 * or any exception while decoding or compressing, returns null.
 */
fun Activity.encodeLaunchScreenImage(type: String, name: String): String? {
    return try {
        if (type == "image" && name == "launchscreen.background") {
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.splash_background)
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG quality; the bytes are then Base64 encoded with
            // NO_WRAP so the result has no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            Base64.encode(byteArray, Base64.NO_WRAP).toString(StandardCharsets.UTF_8)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

fun Activity.openWhatsApp(whatsAppPhone: String) {
    try {
        val url = "https://api.whatsapp.com/send?phone=$whatsAppPhone&text=" +
                URLEncoder.encode("", "UTF-8")
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
        i.setPackage("com.whatsapp")
        // The intent is tied to the WhatsApp package, so if nothing there resolves it a toast is
        // shown instead of starting it.
        if (i.resolveActivity(packageManager) != null)
            startActivity(i)
        else
            showToast(getString(R.string.error_to_open_whatsapp))
    } catch (e: Exception) {
        showToast(getString(R.string.error_to_open_whatsapp))
    }
}

fun Activity.shareText(text: String, title: String) {
    try {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(sendIntent, title)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        showToast(getString(R.string.error_to_share))
    }
}

fun Activity.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Activity.setFullScreen(fullScreen: Boolean) {
    if (fullScreen) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // IMMERSIVE_STICKY lets bars that are swiped into view hide again on their own.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.setPadding(0, 0, 0, 0)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}

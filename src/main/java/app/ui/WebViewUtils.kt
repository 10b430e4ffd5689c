/*
 * Turns a WebView SSL error into a readable message, builds a dialog whose OK and Cancel buttons
 * would proceed or cancel the handler, and then cancels the handler.
 */
package app.ui

import android.content.DialogInterface
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog

fun WebView.handleSslError(
    view: WebView,
    handler: SslErrorHandler,
    error: SslError
) {
    // The primary error picks the text; e.g. SSL_EXPIRED gives "The certificate has expired.", and
    // any other primary code uses the untrusted text if that flag is also set.
    val message = when (error.primaryError) {
        SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
        SslError.SSL_EXPIRED -> "The certificate has expired."
        SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
        SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
        else -> if (error.hasError(SslError.SSL_UNTRUSTED)) "The certificate authority is not trusted." else "SSL Certificate error."
    }

    val fullMessage = "$message Tem certeza que deseja continuar?"

    val builder = AlertDialog.Builder(context)
    val dialog = builder.create()
    dialog.setTitle("SSL Certificate Error")
    dialog.setMessage(fullMessage)
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ -> handler.proceed() }
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ -> handler.cancel() }

    handler.cancel()
}

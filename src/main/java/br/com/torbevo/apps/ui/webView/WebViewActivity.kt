/*
 * Shows one web page in a WebView, set up from intent extras: the start address, a title shown
 * once loading ends, a fullscreen switch that hides the toolbar, and whether links to other
 * addresses stay in the view or open in another activity. onCreate must create the binding and
 * read the extras before setupComponent runs, because setupComponent uses both. Its WebViewClient
 * records main-frame failures in a flag and swaps the progress bar for an error area. The next
 * onPageFinished clears that flag instead of revealing the page, and tapping the error area
 * reloads.
 */
package br.com.torbevo.apps.ui.webView

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.ui.handleSslError
import app.ui.hide
import app.ui.show
import app.ui.showToast
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.util.WebViewSetup
import br.com.torbevo.apps.databinding.WebViewBinding

open class WebViewActivity: AppCompatActivity() {

    /**
     * Intent extra keys that callers use to start this activity.
     */
    companion object{
        const val URI = "uri"
        const val TITLE = "title"
        const val FULLSCREEN = "fullscreen"
        const val HANDLE_NEWWINDOW = "handlenewwindow"
    }
    lateinit var uri:String
    private var isFullscreen = false
    /**
     * Defaults to true, so unless a caller turns it off every link loads inside the WebView.
     */
    private var handleNewWindow = true
    protected lateinit var binding: WebViewBinding

    private fun initToolbar() {
        if(isFullscreen)
            binding.toolbar.hide()
        else {
            setSupportActionBar(binding.toolbar)
            // The loading text stays until a successful onPageFinished replaces it with the TITLE
            // extra.
            supportActionBar?.setTitle(getString(R.string.message_loading))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isFullscreen = intent.getBooleanExtra(FULLSCREEN, false)
        handleNewWindow = intent.getBooleanExtra(HANDLE_NEWWINDOW, true)
        if(isFullscreen)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The template turns a missing extra into the literal text "null", so uri is never a
        // Kotlin null.
        uri = "${intent.getStringExtra(URI)}"
        initToolbar()
        setupComponent()
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun setupComponent() {
        binding.webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        binding.webview.webViewClient = object : WebViewClient() {
            // Set by onError and cleared by the next onPageFinished, which then returns early and
            // leaves the error area showing.
            private var hasError: Boolean = false

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                onError(view, request)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // This older callback carries no request, so passing null always counts it as a
                // main-frame error.
                onError(view, null)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                onError(view, request)
            }

            fun onError(view: WebView?, request: WebResourceRequest?) {
                // Subresource failures are ignored; only an error for the main frame (whatever
                // its URL after redirects), or one reported without a request (legacy callback or
                // SSL), shows the error area.
                if (view != null && request != null && !request.isForMainFrame)
                    return

                hasError = true
                view?.hide()

                binding.progressBar.hide()
                binding.areaError.show()

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // After a failed load, the flag is true, so this call resets it and skips showing
                // the page; the following successful load takes the normal path.
                if(hasError){
                    hasError = false
                    return
                }
                try {
                    binding.areaError.hide()
                    // If no TITLE extra was given, the title is set to null.
                    supportActionBar?.setTitle(intent.getStringExtra(TITLE))
                    binding.progressBar.hide()
                    binding.backgroundImg.hide()
                    binding.webview.show()
                }catch (e:NullPointerException){
                    this@WebViewActivity.showToast(getString(R.string.error_open_browser))
                    finish()
                }

            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest):Boolean {
                val uri = request.url
                if( !handleNewWindow && uri.toString() != this@WebViewActivity.uri)
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                else
                    view.loadUrl(request.url.toString())
                // Returning true tells the WebView this method has handled the navigation itself.
                return true
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ){
                view.handleSslError(view, handler, error)
                // The error area is shown even after handleSslError has run, whatever that
                // extension did with the handler.
                onError(view, null)
            }
        }


        binding.webview.webChromeClient = WebChromeClient()

        binding.webview.loadUrl(uri)
        WebViewSetup.afterLoadUrl()

        //Load again when click to retry
        binding.areaError.setOnClickListener {
            // The progress bar shown below stays until onPageFinished or onError hides it again.
            binding.webview.reload()
            binding.areaError.hide()
            binding.progressBar.show()
        }
    }

}

/*
 * Fetches this app's capabilities string from a remote JSON API through a single shared Volley
 * queue. init must run first. It sets the lateinit queue, base URL and version that
 * getCapabilities reads; calling getCapabilities before init throws. The callback receives data
 * with no error, or null with the Volley error, or two nulls when the server reports success as
 * false.
 */
package br.com.torbevo.apps.services

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

object Api {
    private const val serviceId: String = "00000000-0000-0000-0000-000000000000"
    private lateinit var baseUrl: String
    private lateinit var queue: RequestQueue
    private lateinit var version: String

    fun getCapabilities(resultCallback: (result: String?, error: VolleyError?) -> Unit) {
        val url = "$baseUrl/capabilities/$serviceId/android?version=$version"

        val request = JsonObjectRequest(
                Request.Method.GET, url, null,
                Response.Listener { response ->
                    if(response.getBoolean("success")) {
                        // A response that lacks success or data makes getBoolean or getString
                        // throw JSONException inside the listener, and the callback is not called.
                        resultCallback.invoke(response.getString("data"), null)
                    } else {
                        resultCallback.invoke(null, null)
                    }
                },
                Response.ErrorListener { error ->
                    resultCallback.invoke(null, error)
                }
        )

        queue.add(request)
    }

    fun init(context: Context) {
        VolleyLog.DEBUG = true

        // versionName is asserted non-null, so a package without one throws here.
        version = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        val index = version.indexOf('-')
        // Everything from the first hyphen onward is cut, so 2.3.1-beta becomes 2.3.1. A hyphen at
        // index 0 is kept.
        if(index > 0) {
            version = version.substring(0, index)
        }

        queue = Volley.newRequestQueue(context)

        // A JVM system property api.base.url overrides the default host.
        baseUrl = System.getProperty("api.base.url", "https://api.service.example")
    }
}

package net.zaldevan.myapplication

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.firebase.messaging.FirebaseMessaging

/**
 * JavaScript interface for the portal WebView.
 * Methods are invoked from JS on a background thread; Firebase / UI work runs on the main thread.
 */
class PortalAndroidBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    @JavascriptInterface
    fun setMemberApiToken(token: String) {
        if (token.isBlank()) {
            return
        }
        activity.runOnUiThread {
            // The WebView URL is read inside runOnUiThread because WebView methods must be called
            // on the UI thread.
            if (!isTrustedOrigin(webView)) {
                return@runOnUiThread
            }
            val app = activity.application as ZaldeVanApplication
            app.memberSessionStore.setMemberApiToken(token)
            // The member token is stored first, so registerIfAuthenticated finds a bearer when the
            // FCM token arrives.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                val fcm = task.result
                if (!fcm.isNullOrBlank()) {
                    app.pushTokenRegistrar.registerIfAuthenticated(fcm)
                }
            }
        }
    }

    @JavascriptInterface
    fun onMemberLogout() {
        activity.runOnUiThread {
            if (!isTrustedOrigin(webView)) {
                return@runOnUiThread
            }
            val app = activity.application as ZaldeVanApplication
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val fcm = if (task.isSuccessful) task.result else null
                app.pushTokenRegistrar.onMemberLogout(fcm)
            }
        }
    }

    private fun isTrustedOrigin(webView: WebView): Boolean {
        val raw = webView.url ?: return false
        val host = Uri.parse(raw).host ?: return false
        return host.equals("coop-portal.example", ignoreCase = true) ||
            host.equals("www.coop-portal.example", ignoreCase = true)
    }
}

/*
 * Sends the device's FCM token to the CoopNext API, authorised with the member's Bearer token. On
 * sign-in it POSTs to /devices/push-token, and on logout it sends a DELETE to the same path. The
 * public methods read the session store on the caller's thread, then run the blocking OkHttp call
 * in the shared I/O scope. There, any exception or non-2xx status is only logged. Both requests
 * carry a JSON body, and registration also sends the platform and the persistent device id.
 */
package net.zaldevan.myapplication

import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Registers FCM device tokens on the CoopNext API using the member Bearer token (when signed in).
 */
class PushTokenRegistrar(
    context: Context,
    private val sessionStore: MemberSessionStore,
    private val ioScope: CoroutineScope,
) {
    private val appContext = context.applicationContext

    /**
     * One client is reused for every request, with 30-second connect, read and write timeouts.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * POST the current FCM token if a member token exists; otherwise do nothing.
     */
    fun registerIfAuthenticated(fcmToken: String) {
        // With no stored member token, the method returns without launching anything, so nothing
        // is sent.
        val bearer = sessionStore.getMemberApiToken() ?: return
        ioScope.launch {
            try {
                registerSync(fcmToken, bearer)
            } catch (e: Throwable) {
                Log.w(TAG, "register push token failed", e)
            }
        }
    }

    /**
     * On logout: wipe local member token, then best-effort DELETE with a captured FCM token.
     */
    fun onMemberLogout(fcmToken: String?) {
        // The bearer is captured before the store is cleared, because the DELETE still has to
        // authenticate after the store is empty.
        val bearer = sessionStore.getMemberApiToken()
        // Cleared now, not after the DELETE, so a sign-in while it is in flight keeps its new token.
        sessionStore.clearMemberSession()
        ioScope.launch {
            // If the bearer is missing or the FCM token is null or blank, the launched coroutine
            // does nothing.
            if (bearer != null && !fcmToken.isNullOrBlank()) {
                try {
                    unregisterSync(fcmToken, bearer)
                } catch (e: Throwable) {
                    Log.w(TAG, "unregister push token failed", e)
                }
            }
        }
    }

    private fun registerSync(fcmToken: String, bearer: String) {
        val body = JSONObject().apply {
            put("fcm_token", fcmToken)
            put("platform", "android")
            put("device_id", sessionStore.getOrCreateDeviceId())
        }.toString().toRequestBody(JSON_MEDIA)

        val url = "${CoopNextApi.BASE_URL}/devices/push-token"
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Authorization", "Bearer $bearer")
            .header("Content-Type", "application/json")
            .build()

        // use() closes the response. A non-2xx code is thrown here and caught by the launching
        // method, which logs it.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
        }
    }

    private fun unregisterSync(fcmToken: String, bearer: String) {
        val body = JSONObject().apply {
            put("fcm_token", fcmToken)
        }.toString().toRequestBody(JSON_MEDIA)

        val url = "${CoopNextApi.BASE_URL}/devices/push-token"
        val request = Request.Builder()
            .url(url)
            .delete(body)
            .header("Authorization", "Bearer $bearer")
            .header("Content-Type", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
        }
    }

    companion object {
        private const val TAG = "PushTokenRegistrar"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}

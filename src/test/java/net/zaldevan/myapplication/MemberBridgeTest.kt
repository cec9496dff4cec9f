/*
 * Tests PortalAndroidBridge, the object a page reaches as ZaldeVanAndroid, against the local
 * CoopNext server. Sign-in stores the member token and registers this device's push token;
 * sign-out deletes that registration and clears the token. The bridge's network calls complete
 * asynchronously, so signIn and await poll the server's pushTokens or the session store while they
 * run the main looper. The page the WebView holds decides whether the bridge acts at all.
 */
package net.zaldevan.myapplication

import android.webkit.WebView
import net.zaldevan.myapplication.AppHost.app
import net.zaldevan.myapplication.AppHost.launch
import net.zaldevan.myapplication.AppHost.prepare
import net.zaldevan.myapplication.AppHost.server
import net.zaldevan.myapplication.AppHost.settle
import net.zaldevan.myapplication.AppHost.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberBridgeTest {
    /**
     * Read anew on each use, from whichever application Robolectric made for the current test.
     */
    private val store get() = app.memberSessionStore

    @After
    fun tearDown() = settle()

    /** Launches the app with its WebView on [pageUrl]. */
    private fun openPage(pageUrl: String): WebView {
        prepare()
        // Robolectric's loadUrl only records the URL, and the tests show that this is enough to
        // decide whether the bridge acts.
        return webView(launch().get()).apply { loadUrl(pageUrl) }
    }

    /** The object that the WebView's page sees as ZaldeVanAndroid. */
    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("ZaldeVanAndroid") as PortalAndroidBridge

    /** Lets the main looper and the app's I/O run until [done], for ten seconds at most. */
    private fun await(done: () -> Boolean) {
        // A deadline rather than a count: polling every 20 ms gives roughly 500 rounds, and a
        // condition still false at the end fails the test on the assertion below.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            settle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** Signs in from the page with [token] and waits until the server holds this device for it. */
    private fun signIn(bridge: PortalAndroidBridge, token: String) {
        bridge.setMemberApiToken(token)
        // A bearer with no entry yet counts as empty, so only the first registration ends the
        // wait.
        await { server.pushTokens[token].orEmpty().isNotEmpty() }
    }

    @Test
    fun signInKeepsTheTokenAndRegistersThisDevice() {
        val bridge = bridge(openPage("https://www.coop-portal.example/member/home"))
        signIn(bridge, "member-a")
        assertEquals("member-a", store.getMemberApiToken())
        val registration = server.pushTokens.getValue("member-a").values.single()
        assertEquals("android", registration.getString("platform"))
        assertEquals(store.getOrCreateDeviceId(), registration.getString("device_id"))
        signIn(bridge, "member-b")
        // JSONObject has no value equality, so the texts are compared: the same registration body
        // is sent again under the new bearer.
        assertEquals(registration.toString(), server.pushTokens.getValue("member-b").values.single().toString())
    }

    @Test
    fun signOutRemovesThisDeviceAndClearsTheToken() {
        val bridge = bridge(openPage("https://coop-portal.example/member/home"))
        signIn(bridge, "member-c")
        bridge.onMemberLogout()
        // The bearer's map remains, but it loses its FCM token.
        await { server.pushTokens.getValue("member-c").isEmpty() }
        assertNull(store.getMemberApiToken())
    }

    @Test
    fun blankTokensAndOtherPagesChangeNothing() {
        val webView = openPage("https://coop-portal.example/member/home")
        bridge(webView).setMemberApiToken("  ")
        settle()
        assertNull(store.getMemberApiToken())
        signIn(bridge(webView), "member-d")
        // Once the WebView is on the member-portal login page, both bridge calls below are
        // ignored.
        webView.loadUrl("https://member-portal.example/index.php/portal/login")
        bridge(webView).setMemberApiToken("member-e")
        bridge(webView).onMemberLogout()
        settle()
        assertEquals("member-d", store.getMemberApiToken())
        assertNull(server.pushTokens["member-e"])
        assertTrue(server.pushTokens.getValue("member-d").isNotEmpty())
    }

    @Test
    fun tokenIsClearedWhenTheDeleteFails() {
        val bridge = bridge(openPage("https://coop-portal.example/member/home"))
        signIn(bridge, "member-f")
        // Points the app at an address with no server so that the DELETE fails; finally restores
        // the server's base URL for later tests.
        System.setProperty("coopnext.base_url", "http://127.0.0.1:1/api/v1")
        try {
            bridge.onMemberLogout()
            await { store.getMemberApiToken() == null }
        } finally {
            System.setProperty("coopnext.base_url", server.baseUrl)
        }
        // The token was cleared locally even though the server still holds the registration.
        assertTrue(server.pushTokens.getValue("member-f").isNotEmpty())
    }
}

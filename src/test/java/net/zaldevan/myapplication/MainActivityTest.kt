/*
 * Checks MainActivity's start, portal WebView, deep links, offline panel, back handling and file
 * input under Robolectric, launching it through AppHost. Robolectric's WebView only records calls,
 * so finishPage and failMainFrame play the client callbacks a device would send. The tests then
 * read lastLoadedUrl, goBack counts, saved preferences and cookies. File input runs through
 * openFileInput and the shadow's started-activity queue, and ShadowFileChooserParams turns a
 * picker result into the Uri array.
 */
package net.zaldevan.myapplication

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import net.zaldevan.myapplication.AppHost.app
import net.zaldevan.myapplication.AppHost.click
import net.zaldevan.myapplication.AppHost.launch
import net.zaldevan.myapplication.AppHost.launcherIntent
import net.zaldevan.myapplication.AppHost.prepare
import net.zaldevan.myapplication.AppHost.settle
import net.zaldevan.myapplication.AppHost.shows
import net.zaldevan.myapplication.AppHost.webView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's WebView has no provider for parseResult: this does the platform's part for one file. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * JvmStatic makes this a Java static method, which Robolectric needs in order to shadow
         * the static parseResult. Only RESULT_OK with a data Uri gives a one-element array; a
         * cancel, or OK with null data, gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    /**
     * The page a first start loads, and what stays loaded when a deep link is ignored.
     */
    private val loginUrl = "https://member-portal.example/index.php/portal/login"
    /**
     * A portal page, used both as a deep link and as the page to resume.
     */
    private val loansUrl = "https://member-portal.example/index.php/portal/loans/7"

    /** Runs what is left on the main looper, which Compose's static dispatcher needs for the next test. */
    @After
    fun tearDown() = settle()

    /** What a real WebView does when [url] has loaded: a history entry, then onPageFinished. */
    private fun finishPage(webView: WebView, url: String) {
        // History comes first, so the WebView already reports the page as its current entry when
        // onPageFinished runs; two finished pages give back somewhere to go.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        settle()
    }

    /** What a real WebView does when loading [url] fails: onReceivedError, then onPageFinished. */
    private fun failMainFrame(webView: WebView, url: String) {
        val type = WebResourceRequest::class.java
        // Every method of this proxy returns whether its name is isForMainFrame, so
        // isForMainFrame() is true and any other boolean getter is false; the error argument below
        // is null.
        val request = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> m.name == "isForMainFrame" }
        shadowOf(webView).webViewClient.onReceivedError(webView, request as WebResourceRequest, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        settle()
    }

    /**
     * The channel id zaldevan_general carries its name from resources, and the launcher intent
     * resolves to MainActivity.
     */
    @Test
    fun startCreatesTheChannelAndAsksForNotificationsOnlyWhenNotGranted() {
        prepare()
        val activity = launch().get()
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("zaldevan_general")
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
        assertEquals(MainActivity::class.java.name, launcherIntent().component!!.className)
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
        // When the permission is granted before a second launch, that new activity makes no
        // permission request at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun portalScreenLoadsLoginWithBridgeOnFirstStart() {
        prepare()
        // No page has finished yet and the login URL is already loaded, so it is the fallback when
        // nothing is saved.
        val webView = webView(launch().get())
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).getJavascriptInterface("ZaldeVanAndroid") is PortalAndroidBridge)
    }

    @Test
    fun nextStartResumesTheLastPortalPageButNoPageOffItsHosts() {
        prepare()
        val first = launch()
        val webView = webView(first.get())
        // The www form of the portal host counts as a portal page and is saved.
        finishPage(webView, "https://www.member-portal.example/index.php/portal/loans")
        // coop-portal.example, where the bridge works, and about:blank both finish later, yet
        // neither replaces the saved page.
        finishPage(webView, "https://coop-portal.example/member/home")
        finishPage(webView, "about:blank")
        // The first activity is fully destroyed, so the relaunch is a fresh start that reads what
        // was saved.
        first.pause().stop().destroy()
        assertEquals(
            "https://www.member-portal.example/index.php/portal/loans",
            shadowOf(webView(launch().get())).lastLoadedUrl,
        )
    }

    @Test
    fun notificationDeepLinkOpensItsPageAtStartAndWhileRunning() {
        prepare()
        val controller = launch(deepLink = loansUrl)
        assertEquals(loansUrl, shadowOf(webView(controller.get())).lastLoadedUrl)
        // A new intent while the activity runs delivers a second deep link, and settle lets its
        // load run.
        controller.newIntent(launcherIntent("https://www.member-portal.example/index.php/portal/inbox"))
        settle()
        assertEquals(
            "https://www.member-portal.example/index.php/portal/inbox",
            shadowOf(webView(controller.get())).lastLoadedUrl,
        )
    }

    @Test
    fun deepLinksOffHttpsOrOffThePortalHostsAreIgnored() {
        prepare()
        // Rejected for its http scheme even though it is on the portal host; the next link is
        // rejected for being off the portal host even though it is https.
        val controller = launch(deepLink = "http://member-portal.example/index.php/portal/loans/7")
        assertEquals(loginUrl, shadowOf(webView(controller.get())).lastLoadedUrl)
        controller.newIntent(launcherIntent("https://coop-portal.example/member/home"))
        settle()
        assertEquals(loginUrl, shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun deepLinkArrivingBeforeTheWebViewBindsLoadsOnceItDoes() {
        prepare()
        // Only created: the deep-link intent arrives before start and resume, and its load must
        // still happen once the remaining steps run.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).create()
        controller.newIntent(launcherIntent(loansUrl))
        controller.start().postCreate(null).resume().visible()
        settle()
        assertEquals(loansUrl, shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsThePanelUntilRetryFindsTheNetwork() {
        prepare(online = false)
        val activity = launch().get()
        val webView = webView(activity)
        assertTrue(shows(activity, "No internet connection"))
        assertNull(shadowOf(webView).lastLoadedUrl)
        // A Retry while still offline keeps the panel and loads nothing.
        click(activity, "Retry")
        assertTrue(shows(activity, "No internet connection"))
        assertNull(shadowOf(webView).lastLoadedUrl)
        AppHost.setOnline(true)
        // With internet now reported, the same Retry loads the login page.
        click(activity, "Retry")
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        // The panel is checked only after the page has finished loading.
        finishPage(webView, loginUrl)
        assertFalse(shows(activity, "No internet connection"))
    }

    @Test
    fun failedLoadShowsThePanelAndClearCacheForgetsThePortal() {
        prepare()
        val activity = launch().get()
        val webView = webView(activity)
        // A finished portal page is saved as last_portal_url in portal_prefs.
        finishPage(webView, loansUrl)
        CookieManager.getInstance().setCookie(loansUrl, "session=1")
        // A main-frame failure shows the panel but leaves the saved page in place.
        failMainFrame(webView, loginUrl)
        assertTrue(shows(activity, "No internet connection"))
        val prefs = app.getSharedPreferences("portal_prefs", Context.MODE_PRIVATE)
        assertEquals(loansUrl, prefs.getString("last_portal_url", null))
        // Clear cache blanks the WebView, clears its cache and cookies and forgets the saved page,
        // while the panel stays up.
        click(activity, "Clear cache")
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie(loansUrl))
        assertTrue(shows(activity, "No internet connection"))
        assertFalse(prefs.contains("last_portal_url"))
    }

    @Test
    fun backGoesBackInTheWebViewAfterItMovedOnButNotUnderThePanel() {
        prepare()
        val controller = launch()
        val activity = controller.get()
        val webView = webView(activity)
        finishPage(webView, loginUrl)
        // The deep link gives the WebView a second history entry, so back has somewhere to go.
        controller.newIntent(launcherIntent(loansUrl))
        finishPage(webView, loansUrl)
        // The WebView consumes the back press: one goBack, and the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After a failure the panel covers the WebView, and back no longer calls goBack, so the
        // count stays at 1.
        failMainFrame(webView, loansUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    /**
     * A concrete FileChooserParams for a single image file, since the platform class is abstract.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** Opens the page's file input; returns what the page is handed back, once it is. */
    private fun openFileInput(activity: Activity): MutableList<Array<Uri>?> {
        // Every value the page is given is appended here, so a single entry proves the callback
        // ran exactly once.
        val received = mutableListOf<Array<Uri>?>()
        val webView = webView(activity)
        // Calls the chrome client the app installed, as a page's file input would, then settles so
        // that the chooser or the permission request has started.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received += it }, Params())
        settle()
        return received
    }

    @Test
    fun fileInputOffersPickerAndCameraAndHandsBackThePhotoOrThePickedFile() {
        prepare()
        // Camera permission is granted before launch, so no permission request comes between the
        // file input and the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch().get()
        val received = openFileInput(activity)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        // Exactly one initial intent, the camera, sits alongside the picker.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo target is a content Uri under the app's FileProvider authority.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("net.zaldevan.myapplication.fileprovider", photo.authority)
        // A camera result carries no data, yet the page still receives the Uri that was set as
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), received.single())
        // A second file input starts a fresh chooser, and a result with data hands back that file.
        val picked = openFileInput(activity)
        val file = Uri.parse("content://media/external/images/7")
        val next = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.single())
    }

    @Test
    fun withoutCameraPermissionThePickerStandsAloneAndCancelOrCloseReturnsNull() {
        prepare()
        val controller = launch()
        val activity = controller.get()
        val received = openFileInput(activity)
        // Without camera permission, the file input first asks for CAMERA.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // Robolectric shows no permission dialog, so the denial is delivered straight to the
        // activity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // After a denial the initial-intents extra is still present, only empty.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), received)
        val onClose = openFileInput(activity)
        // Destroying the activity while a chooser is pending also answers the page with exactly
        // one null.
        controller.pause().stop().destroy()
        assertEquals(listOf<Array<Uri>?>(null), onClose)
    }
}

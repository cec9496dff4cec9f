/*
 * Drives the app as a device would under Robolectric. prepare installs the keystore provider,
 * starts the local CoopNext server and sets the network state, and it must run before launch,
 * which builds MainActivity from the launcher intent and runs it through its full start. settle
 * then drains the main looper so that posted work has run before assertions. The screen is read by
 * walking the decor view tree: webView takes the first WebView found, and shows and click search
 * the merged Compose semantics nodes for exact text.
 */
package net.zaldevan.myapplication

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import net.zaldevan.stubs.AndroidKeyStoreProvider
import net.zaldevan.stubs.CoopNextServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part in a start, as a phone and its launcher give it, for the tests and the start. */
object AppHost {
    /** The CoopNext API stand-in, started once, with coopnext.base_url pointing the app at it. */
    val server: CoopNextServer by lazy {
        // The property is set in the same step as the start, so anything that reads
        // coopnext.base_url after the first access sees this server's port.
        CoopNextServer.start().also { System.setProperty("coopnext.base_url", it.baseUrl) }
    }

    val app: ZaldeVanApplication
        get() = RuntimeEnvironment.getApplication() as ZaldeVanApplication

    /** Installs the stand-ins and gives the device a network with internet when [online]. */
    fun prepare(online: Boolean = true) {
        AndroidKeyStoreProvider.install()
        // Touched only to force the lazy start, so the base URL property is set before the app is
        // launched.
        server
        setOnline(online)
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Offline keeps the active network and drops only the internet capability.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The launcher's intent for this app, with a notification's [deepLink] when given. */
    fun launcherIntent(deepLink: String? = null): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply {
            deepLink?.let { putExtra(NotificationIntentExtras.EXTRA_DEEP_LINK, it) }
        }

    fun launch(deepLink: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launcherIntent(deepLink)).setup().also { settle() }

    fun settle() = ShadowLooper.idleMainLooper()

    /**
     * Throws NoSuchElementException when the activity holds no WebView.
     */
    fun webView(activity: Activity): WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()

    /** The Compose nodes on screen, merged as an accessibility service reads them. */
    private fun screen(activity: Activity): List<SemanticsNode> =
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
            .semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    /**
     * Matches whole text entries, not substrings: "No internet" alone would not match a node
     * reading "No internet connection".
     */
    fun shows(activity: Activity, text: String) = screen(activity).any { text in texts(it) }

    fun click(activity: Activity, label: String) {
        // Throws when no node carries the label or the matched node has no click action.
        screen(activity).first { label in texts(it) }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun texts(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Pre-order and lazy: each view comes before its children's subtrees.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
}

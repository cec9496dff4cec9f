/*
 * Hosts a web portal inside a single WebView embedded in Compose. The first page is a notification
 * deep link if there is one, otherwise the last saved portal page, otherwise the fixed login URL.
 * A deep link that arrives while the activity is running goes straight to the bound WebView, or
 * waits in pendingNotificationUrl until the view factory calls bindHostWebView. Page loads pass
 * through a WebViewClient that saves visited portal URLs and turns an offline overlay on or off.
 * File inputs go through a WebChromeClient to showChooser, which may first ask for camera
 * permission before starting a system chooser. Three activity fields hold the chooser state, and
 * clearFileChooserState resets them after every outcome.
 */
package net.zaldevan.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import net.zaldevan.myapplication.ui.theme.MyApplicationTheme

/**
 * Activity that connects the WebView to intents, runtime permissions, the file chooser result and
 * cookie persistence, all of which outlive any single composition.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Shared preferences file that holds KEY_LAST_URL, which is written by the client and
         * removed by the offline panel.
         */
        private const val PREFS_NAME = "portal_prefs"
        private const val KEY_LAST_URL = "last_portal_url"
        private const val PORTAL_URL = "https://member-portal.example/index.php/portal/login"
        /**
         * Name under which the bridge object is exposed to page JavaScript.
         */
        private const val JS_BRIDGE_NAME = "ZaldeVanAndroid"

        /**
         * Accepts only URLs whose host matches one of the two portal hosts, ignoring case.
         * about:blank, unparsable URLs and URLs with no host all return false, so a saved blank
         * page never becomes the start URL.
         */
        private fun shouldPersistPortalUrl(url: String): Boolean {
            if (url == "about:blank") return false
            val host = runCatching { Uri.parse(url).host }.getOrNull() ?: return false
            return host.equals("member-portal.example", ignoreCase = true) ||
                host.equals("www.member-portal.example", ignoreCase = true)
        }

        /**
         * Adds an https scheme check on top of the host check, so a plain http link to the same
         * host is rejected as a deep link.
         */
        private fun isPortalDeepLink(url: String): Boolean {
            val scheme = runCatching { Uri.parse(url).scheme }.getOrNull() ?: return false
            return scheme.equals("https", ignoreCase = true) && shouldPersistPortalUrl(url)
        }

        /**
         * Checks only that the active network advertises internet capability, not that the network
         * is validated or reachable. It returns false when there is no active network or its
         * capabilities are null.
         */
        private fun isNetworkLikelyAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * Deep link from the launching intent, kept until the composable takes it once through
     * takeColdStartNotificationUrl.
     */
    private var coldStartNotificationUrl: String? = null
    /**
     * Deep link from onNewIntent that arrived before any WebView was bound. bindHostWebView loads
     * it and then clears it.
     */
    private var pendingNotificationUrl: String? = null
    /**
     * The WebView that PortalWebView is currently showing. It is null before the factory runs and
     * after disposal.
     */
    private var hostWebView: WebView? = null

    /**
     * The result is ignored, because notifications are optional for the portal to work.
     */
    private val requestPostNotificationsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * A returned data URI goes through parseResult. RESULT_OK with no data URI means the camera
     * wrote to cameraImageUri, so that single URI is returned. A cancel gives null. In every case
     * the page's callback receives exactly one value.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback
            val results =
                if (result.resultCode == Activity.RESULT_OK) {
                    if (result.data?.data != null) {
                        WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                    } else {
                        // Null when no camera intent was built, so the page receives null instead
                        // of an empty array.
                        cameraImageUri?.let { arrayOf(it) }
                    }
                } else {
                    null
                }
            callback?.onReceiveValue(results)
            // Clearing after answering stops onDestroy or the next chooser from answering the same
            // callback a second time.
            clearFileChooserState()
        }

    /**
     * The chooser opens whether or not permission is granted. A denial only removes the camera
     * option.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            launchFileChooser(includeCamera = granted)
        }

    /**
     * Callback from the page's file input. It is non-null only while a chooser request is in
     * flight.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Output URI for the most recent camera intent. The result handler reads it when the camera
     * returns no data.
     */
    private var cameraImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the remember in PortalWebView finds it on its first
        // composition.
        coldStartNotificationUrl = extractNotificationDeepLink(intent)
        enableEdgeToEdge()
        CookieManager.getInstance().setAcceptCookie(true)
        setContent {
            MyApplicationTheme {
                PortalWebView(activity = this, url = PORTAL_URL)
            }
        }
        requestNotificationPermissionIfNeeded()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest one.
        setIntent(intent)
        // Intents without a valid https portal link are ignored, and the current page stays.
        val link = extractNotificationDeepLink(intent) ?: return
        val wv = hostWebView
        if (wv != null) wv.loadUrl(link)
        else pendingNotificationUrl = link
    }

    /**
     * Synchronized read-and-clear, so the cold-start link is used at most once. A blank value
     * returns null and the caller falls back to the saved URL.
     */
    @Synchronized
    fun takeColdStartNotificationUrl(): String? {
        val u = coldStartNotificationUrl
        coldStartNotificationUrl = null
        return u?.takeIf { it.isNotBlank() }
    }

    /**
     * Called from the WebView factory. A queued deep link is loaded right away and replaces the
     * start page that was just requested.
     */
    fun bindHostWebView(webView: WebView) {
        hostWebView = webView
        pendingNotificationUrl?.let {
            webView.loadUrl(it)
            pendingNotificationUrl = null
        }
    }

    /**
     * The identity check stops the disposal of an older WebView from unbinding a newer one.
     */
    fun detachHostWebView(webView: WebView?) {
        if (hostWebView === webView) hostWebView = null
    }

    /**
     * Returns null for a missing, blank or non-portal link.
     */
    private fun extractNotificationDeepLink(intent: Intent?): String? {
        return intent?.getStringExtra(NotificationIntentExtras.EXTRA_DEEP_LINK)
            ?.takeIf { it.isNotBlank() && isPortalDeepLink(it) }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The runtime notification prompt exists only on API 33 and above, so older versions
        // return immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        requestPostNotificationsLauncher.launch(permission)
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to storage so the portal session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A chooser still open when the activity dies is answered with null, so WebView is not
        // left waiting.
        filePathCallback?.onReceiveValue(null)
        clearFileChooserState()
    }

    /**
     * Handles a file chooser request from the WebView, asking for the camera
     * permission first when it has not been granted yet.
     */
    private fun showChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // Only one chooser runs at a time, so an earlier callback that is still pending is
        // answered with null before it is replaced.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        pendingFileChooserParams = fileChooserParams

        val cameraAllowed =
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (cameraAllowed) {
            launchFileChooser(includeCamera = true)
        } else {
            requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
        // Returning true tells WebView the request was taken and the callback will be answered
        // later.
        return true
    }

    private fun launchFileChooser(includeCamera: Boolean) {
        // With no stored params the state is reset and nothing is launched.
        val params = pendingFileChooserParams ?: run {
            clearFileChooserState()
            return
        }
        // createIntent builds a picker intent from the page's accept types. CATEGORY_OPENABLE
        // limits results to URIs that can be opened as streams.
        val contentIntent = params.createIntent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val initialIntents = mutableListOf<Intent>()
        if (includeCamera) {
            // If the camera intent cannot be built, the chooser simply offers no camera option.
            createCameraIntent()?.let { initialIntents.add(it) }
        }
        // ACTION_CHOOSER shows the picker intent with any initial intents added as extra choices.
        val chooserIntent =
            Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentIntent)
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
                putExtra(Intent.EXTRA_TITLE, "Choose file")
            }
        // If no activity can handle the chooser, launch throws. The callback then gets null so the
        // page input does not hang.
        try {
            fileChooserLauncher.launch(chooserIntent)
        } catch (e: Exception) {
            filePathCallback?.onReceiveValue(null)
            clearFileChooserState()
        }
    }

    private fun createCameraIntent(): Intent? {
        return try {
            // The temporary file lives in cacheDir. The authority must match a FileProvider
            // declared for this package, or getUriForFile throws.
            val imageFile = File.createTempFile("portal_capture_", ".jpg", cacheDir)
            val authority = "${applicationContext.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, imageFile)
            // Stored before launch, because the camera's result carries no data URI to read back.
            cameraImageUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // These grants let the camera app write the photo to the FileProvider URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            cameraImageUri = null
            null
        }
    }

    /**
     * Called after every outcome: success, cancel, launch failure, missing params and destroy.
     */
    private fun clearFileChooserState() {
        filePathCallback = null
        pendingFileChooserParams = null
        cameraImageUri = null
    }

    @Composable
    private fun PortalWebView(activity: MainActivity, url: String) {
        val context = LocalContext.current
        // Held in state so the back handler, the offline panel and disposal all reach the same
        // view that the factory created.
        var webView by remember { mutableStateOf<WebView?>(null) }
        var showOfflineUi by remember { mutableStateOf(false) }
        var canGoBack by remember { mutableStateOf(false) }
        // The chrome client is built once in the factory. Reading this State on each call makes it
        // use the current handler.
        val chooserHandler = rememberUpdatedState(activity::showChooser)
        val latestPortalUrl by rememberUpdatedState(url)
        val prefs = remember {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        // Computed once per composition. For example, with no deep link and a saved "about:blank",
        // the host check fails and url is used.
        val startUrl = remember {
            activity.takeColdStartNotificationUrl() ?: run {
                val lastUrl = prefs.getString(KEY_LAST_URL, null)
                lastUrl?.takeIf { shouldPersistPortalUrl(it) } ?: latestPortalUrl
            }
        }

        // Back steps through WebView history only when there is history and the overlay is hidden.
        // Otherwise the default back action applies.
        BackHandler(enabled = !showOfflineUi && canGoBack) {
            webView?.goBack()
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = { ctx ->
                    WebView(context).apply {
                        // Added before the first load so page scripts see the bridge from the very
                        // first page.
                        addJavascriptInterface(PortalAndroidBridge(activity, this), JS_BRIDGE_NAME)
                        CookieManager.getInstance().setAcceptCookie(true)
                        // Third-party cookies are set per WebView instance, so this needs the view
                        // itself.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        settings.mediaPlaybackRequiresUserGesture = true
                        // The two lambdas write Compose state, which drives the back handler and
                        // the overlay.
                        webViewClient = PortalWebViewClient(prefs, { canGoBack = it }) { offline ->
                            showOfflineUi = offline
                        }
                        webChromeClient = PortalChromeClient(chooserHandler)
                        // With no network at creation nothing is loaded. The overlay appears, and
                        // Retry performs the first load.
                        if (isNetworkLikelyAvailable(context)) {
                            loadUrl(startUrl)
                        } else {
                            showOfflineUi = true
                        }
                        activity.bindHostWebView(this)
                        webView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            if (showOfflineUi) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    PortalOfflinePanel(
                        context = context,
                        prefs = prefs,
                        portalUrl = latestPortalUrl,
                        setOffline = { showOfflineUi = it },
                        webViewRef = { webView },
                    )
                }
            }
        }

        // The Unit key makes this run once. When the composable leaves composition, the WebView is
        // unbound and then destroyed.
        DisposableEffect(Unit) {
            onDispose {
                webView?.let {
                    activity.detachHostWebView(it)
                    it.destroy()
                }
            }
        }
    }

    /**
     * [WebViewClient] that persists the last portal URL and toggles the offline panel.
     *
     * @param onHistoryChanged called with [WebView.canGoBack] each time a page finishes.
     * @param onOfflineMode called when a main-frame load fails (true) or a portal page finishes (false).
     */
    private fun PortalWebViewClient(
        prefs: SharedPreferences,
        onHistoryChanged: (Boolean) -> Unit,
        onOfflineMode: (Boolean) -> Unit,
    ) = object : WebViewClient() {
        /** Set by a main-frame error; the onPageFinished that follows it is for the failed page. */
        private var mainFrameFailed = false

        override fun onPageFinished(view: WebView?, url: String?) {
            // Flushed on every page finish, so login cookies are stored as soon as a page
            // completes.
            CookieManager.getInstance().flush()
            onHistoryChanged(view?.canGoBack() == true)
            // Only a portal page that finished without a main-frame error is saved and hides the
            // overlay. For example, after a main-frame error the next finish saves nothing and the
            // overlay stays up.
            if (!mainFrameFailed && !url.isNullOrBlank() && shouldPersistPortalUrl(url)) {
                prefs.edit().putString(KEY_LAST_URL, url).apply()
                onOfflineMode(false)
            }
            // Reset on every finish, so one failure affects only the page it belongs to.
            mainFrameFailed = false
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            // Errors in subresources such as images or scripts are ignored. Only main-frame
            // failures show the offline overlay.
            if (request?.isForMainFrame == true) {
                mainFrameFailed = true
                onOfflineMode(true)
            }
        }
    }

    /** [WebChromeClient] that routes file chooser requests to the latest chooser handler. */
    private fun PortalChromeClient(
        chooserHandler: State<(ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean>,
    ) = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            // The State read happens at call time, so a newer handler is used without rebuilding
            // the client.
            return chooserHandler.value(filePathCallback, fileChooserParams)
        }
    }

    /** Offline panel shown over the WebView, with retry and cache-clear actions. */
    @Composable
    private fun PortalOfflinePanel(
        context: Context,
        prefs: SharedPreferences,
        portalUrl: String,
        setOffline: (Boolean) -> Unit,
        webViewRef: () -> WebView?,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "No internet connection",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = "This portal requires a network connection. Connect to Wi-Fi or cellular, then retry.",
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = 8.dp),
            )
            Button(
                modifier = Modifier.padding(top = 16.dp),
                onClick = {
                    if (isNetworkLikelyAvailable(context)) {
                        webViewRef()?.loadUrl(portalUrl)
                    } else {
                        setOffline(true)
                    }
                },
            ) { Text("Retry") }
            // Loads about:blank first, then clears the cache, cookies and saved URL, and keeps the
            // overlay up. The blank page never passes the host check, so it neither hides the
            // overlay nor gets saved.
            Button(
                modifier = Modifier.padding(top = 12.dp),
                onClick = {
                    webViewRef()?.loadUrl("about:blank")
                    webViewRef()?.clearCache(true)
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    prefs.edit().remove(KEY_LAST_URL).apply()
                    setOffline(true)
                },
            ) { Text("Clear cache") }
        }
    }
}

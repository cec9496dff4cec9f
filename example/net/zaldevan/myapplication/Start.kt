/*
 * Runs the app once under Robolectric without asserting anything. AppHost prepares the host, then
 * MainActivity launches, with a deep link when the deep_link system property is set. It prints the
 * WebView's last loaded URL and whether the offline panel shows.
 */
package net.zaldevan.myapplication

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does a phone's part, with Robolectric as the Android host, then launches the app as its
 * launcher would (with a notification's deep link when -Ddeep_link=URL is given) and prints what the
 * screen holds. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        AppHost.prepare()
        val activity = AppHost.launch(System.getProperty("deep_link")).get()
        println("WebView loaded: ${shadowOf(AppHost.webView(activity)).lastLoadedUrl}")
        println("Offline panel (No internet connection) shown: ${AppHost.shows(activity, "No internet connection")}")
    }
}

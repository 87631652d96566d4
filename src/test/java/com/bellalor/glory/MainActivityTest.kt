/*
 * Robolectric tests that start MainActivity through the launcher intent and check how it drives
 * its WebView: settings and orientation, which URL loads depending on saved tokens, which origins
 * get the tokens injected into localStorage, the "Android" JavaScript bridge, rotation handling,
 * and link and window behaviour. Tests seed and read the "app_prefs" preferences before and after
 * launch(), so the order of saving and launching decides each outcome.
 */
package com.bellalor.glory

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests read and write the same preferences file the activity uses. commit() writes
     * synchronously, so values exist before the next launch().
     */
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    // Starts MainActivity from the manifest's launcher intent, as Android does.
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
    ).setup()

    private fun webapp(activity: MainActivity): WebView = activity.findViewById(R.id.webapp)

    /**
     * Saves both tokens at once, which the session-resume check needs.
     */
    private fun saveTokens(access: String, refresh: String) =
        prefs.edit().putString("accessToken", access).putString("refreshToken", refresh).commit()

    @Test
    fun launchLoadsStartUrlWithoutTokens() {
        val activity = launch().get()
        val webapp = webapp(activity)
        assertTrue(webapp.settings.javaScriptEnabled)
        assertTrue(webapp.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_DEFAULT, webapp.settings.cacheMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("https://tracker.example/start", shadowOf(webapp).lastLoadedUrl)
    }

    @Test
    fun savedTokensResumeTheSession() {
        // Only an access token is saved here, and the start URL still loads. The app URL loads
        // only once both tokens exist.
        prefs.edit().putString("accessToken", "a").commit()
        assertEquals("https://tracker.example/start", shadowOf(webapp(launch().get())).lastLoadedUrl)
        saveTokens("a", "r")
        assertEquals("https://app.example", shadowOf(webapp(launch().get())).lastLoadedUrl)
    }

    @Test
    fun onlyOwnOriginsGetTheEscapedTokens() {
        saveTokens("it's\\a\nb\u2028", "r")
        val webapp = webapp(launch().get())
        val client = shadowOf(webapp).webViewClient
        // These URLs differ from the allowed origins by host, scheme (http) and port (8443) in
        // turn. None of them may cause a script to be evaluated.
        for (url in listOf("https://other.example/", "http://app.example/", "https://app.example:8443/")) {
            client.onPageFinished(webapp, url)
        }
        assertNull(shadowOf(webapp).lastEvaluatedJavascript)
        // The tracker host counts as an own origin, so the escaped tokens are injected after this
        // page finishes.
        client.onPageFinished(webapp, "https://tracker.example/next")
        val script = shadowOf(webapp).lastEvaluatedJavascript
        assertTrue(script.contains("localStorage.setItem('accessToken', 'it\\'s\\\\a\\nb\\u2028');"))
        assertTrue(script.contains("localStorage.setItem('refreshToken', 'r');"))
    }

    @Test
    fun bridgeSavesTokensAndLogsOnlyTheFormSize() {
        val webapp = webapp(launch().get())
        val bridge = shadowOf(webapp).getJavascriptInterface("Android")
        // The bridge is called by reflection, so the test depends only on the method name and its
        // two String parameters.
        val onTokensRetrieved = bridge.javaClass.getMethod("onTokensRetrieved", String::class.java, String::class.java)
        // A token callback made while a foreign page is loaded must not be stored.
        webapp.loadUrl("https://other.example/")
        onTokensRetrieved.invoke(bridge, "foreign", "foreign")
        assertNull(prefs.getString("accessToken", null))
        webapp.loadUrl("https://app.example/home")
        onTokensRetrieved.invoke(bridge, "access", "refresh")
        // The JSON {"pin":"1234"} is 14 characters long. The log must report that count and never
        // the PIN itself.
        bridge.javaClass.getMethod("onFormSubmit", String::class.java).invoke(bridge, "{\"pin\":\"1234\"}")
        // Relaunching and landing on the app URL shows the bridge stored both tokens.
        assertEquals("https://app.example", shadowOf(webapp(launch().get())).lastLoadedUrl)
        val logs = ShadowLog.getLogsForTag("FormSubmission")
        assertEquals(1, logs.size)
        assertTrue(logs[0].msg.contains("14 chars"))
        assertFalse(logs[0].msg.contains("1234"))
    }

    @Test
    fun rotationKeepsTheActivityAndPutsPortraitBack() {
        val controller = launch()
        val activity = controller.get()
        // Orientation is cleared first so the final assertion shows the configuration change
        // restores portrait.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val landscape = Configuration(activity.resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        // The same instance means the activity handled rotation itself instead of being recreated.
        assertSame(activity, controller.get())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun linksStayInTheWebViewAndNoWindowOpens() {
        val webapp = webapp(launch().get())
        // Returning false keeps link navigation inside the WebView, even for a null request.
        assertFalse(shadowOf(webapp).webViewClient.shouldOverrideUrlLoading(webapp, null as WebResourceRequest?))
        assertFalse(shadowOf(webapp).webChromeClient.onCreateWindow(webapp, false, true, null))
    }
}

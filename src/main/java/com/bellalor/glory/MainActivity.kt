/*
 * Hosts a portrait-locked WebView and keeps an access token and a refresh token in step between
 * the private "app_prefs" preferences and the page's localStorage. onCreate wires up the view, its
 * settings, both clients and the "Android" bridge, then opens appUrl when both tokens are stored
 * and startUrl otherwise. After each page on one of those origins finishes, an injected script
 * reports the page's own tokens, seeds them from the stored ones, or polls for them. The bridge
 * writes reported tokens back to the same preferences file, which the next launch reads to pick
 * its start URL.
 */
package com.bellalor.glory

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in initializeWebView; any earlier access throws
     * UninitializedPropertyAccessException, so the call order in onCreate matters.
     */
    private lateinit var webapp: WebView
    /**
     * Lazy, so getSharedPreferences runs on first use, after the activity has a Context, not while
     * fields are initialised.
     */
    private val sharedPreferences by lazy { getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    /**
     * Opened when both tokens are stored; together with startUrl it also defines which origins
     * isAppPage accepts.
     */
    private val appUrl = "https://app.example"
    private val startUrl = "https://tracker.example/start"

    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // initializeWebView must come first because the later steps dereference webapp; the
        // clients and the bridge are set before loading so the first page already has them.
        initializeWebView()
        configureWebSettings()
        setWebViewClients()
        addJavaScriptInterface()
        loadAppropriateUrl()
    }

    private fun initializeWebView() {
        webapp = findViewById(R.id.webapp)
    }

    private fun configureWebSettings() {
        val webSettings: WebSettings = webapp.settings
        // The injected script needs JavaScript for the bridge calls and DOM storage for
        // localStorage.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun setWebViewClients() {
        webapp.webChromeClient = CustomWebChromeClient()
        webapp.webViewClient = CustomWebViewClient()
    }

    private fun loadAppropriateUrl() {
        val tokens = getTokensFromPreferences()
        // Only null counts as missing here: with just the access token stored, the result is
        // startUrl; an empty stored string still selects appUrl.
        val url = if (tokens.first != null && tokens.second != null) {
            appUrl
        } else {
            startUrl
        }
        webapp.loadUrl(url)
    }

    // Only pages on the same origin as the URLs this activity loads itself share the stored tokens.
    private fun isAppPage(url: String?): Boolean {
        // A null URL is never an app page.
        val uri = url?.let { Uri.parse(it) } ?: return false
        return listOf(appUrl, startUrl).any {
            val own = Uri.parse(it)
            own.scheme.equals(uri.scheme, ignoreCase = true) &&
                own.host.equals(uri.host, ignoreCase = true) &&
                own.port == uri.port
        }
    }

    private fun getTokensFromPreferences(): Pair<String?, String?> {
        // getString returns null when a key has never been written.
        val accessToken = sharedPreferences.getString("accessToken", null)
        val refreshToken = sharedPreferences.getString("refreshToken", null)
        return Pair(accessToken, refreshToken)
    }

    private fun addJavaScriptInterface() {
        // The name "Android" is what the injected script calls as window.Android.
        webapp.addJavascriptInterface(JavaScriptInterface(this), "Android")
    }

    private class CustomWebChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Returning false declines to create a new window, so requests to open one get no new
            // WebView.
            return false
        }
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Returning false lets this WebView load every navigation itself instead of handing it
            // off.
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Injecting only on app origins keeps the stored tokens out of pages from other hosts.
            if (isAppPage(url)) {
                injectJavaScriptToHandleLocalStorage(view)
            }
        }

        // Escapes a value for use inside a single-quoted JavaScript string; a missing value becomes ''.
        private fun escapeForJs(value: String?): String {
            // Backslashes are escaped first so the backslashes added by the later replacements are
            // not doubled; for example, a'b becomes a\'b. U+2028 and U+2029 are escaped because
            // older JavaScript engines treat them as line breaks that would end the literal.
            return (value ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
        }

        private fun injectJavaScriptToHandleLocalStorage(webView: WebView?) {
            // Read again on every page finish, so tokens saved by the bridge since the last page
            // are used.
            val tokens = getTokensFromPreferences()
            val accessToken = escapeForJs(tokens.first)
            val refreshToken = escapeForJs(tokens.second)

            // Prefers tokens already in localStorage and reports them. Otherwise it seeds
            // localStorage from the native values when both are non-empty, because a missing
            // native token becomes '' and is false in JavaScript. Failing both, it polls once per
            // second. A form submit also sends its fields as JSON to onFormSubmit and runs the
            // check again.
            val jsCode = """
                (function() {
                    function checkLocalStorage() {
                        var accessToken = localStorage.getItem('accessToken');
                        var refreshToken = localStorage.getItem('refreshToken');
                        if (accessToken && refreshToken) {
                            window.Android.onTokensRetrieved(accessToken, refreshToken);
                        } else {
                            if ('$accessToken' && '$refreshToken') {
                                localStorage.setItem('accessToken', '$accessToken');
                                localStorage.setItem('refreshToken', '$refreshToken');
                                window.Android.onTokensRetrieved('$accessToken', '$refreshToken');
                            } else {
                                setInterval(function() {
                                    var accessToken = localStorage.getItem('accessToken');
                                    var refreshToken = localStorage.getItem('refreshToken');
                                    if (accessToken && refreshToken) {
                                        window.Android.onTokensRetrieved(accessToken, refreshToken);
                                    }
                                }, 1000);
                            }
                        }
                    }
                    
                    var forms = document.getElementsByTagName('form');
                    for (var i = 0; i < forms.length; i++) {
                        forms[i].addEventListener('submit', function(event) {
                            var formData = new FormData(event.target);
                            var formObject = {};
                            formData.forEach(function(value, key){
                                formObject[key] = value;
                            });
                            var jsonFormData = JSON.stringify(formObject);
                            window.Android.onFormSubmit(jsonFormData);
                            checkLocalStorage();
                        });
                    }
                    
                    checkLocalStorage();
                })();
            """
            // A null view skips injection; the null callback discards the script's result.
            webView?.evaluateJavascript(jsCode, null)
        }
    }

    /**
     * Inner so it can reach runOnUiThread, isAppPage and webapp.
     */
    private inner class JavaScriptInterface(private val context: Context) {
        /**
         * Opens the same "app_prefs" file the activity reads, so tokens saved here decide the next
         * start URL.
         */
        private val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        /**
         * Only methods with this annotation can be called from page JavaScript.
         */
        @JavascriptInterface
        fun onFormSubmit(formData: String) {
            // Only the length is logged, not the submitted values.
            Log.d("FormSubmission", "Form data received (${formData.length} chars)")
        }

        @JavascriptInterface
        fun onTokensRetrieved(accessToken: String, refreshToken: String) {
            Log.d("Tokens", "Tokens retrieved")
            // Bridge calls come on a background thread; only a page of the app's own origins may save tokens.
            runOnUiThread {
                // The origin is checked against the page showing when this runnable runs on the UI
                // thread, where webapp may be accessed.
                if (isAppPage(webapp.url)) {
                    // Both keys go in one edit, and apply() writes them to disk asynchronously.
                    sharedPreferences.edit().apply {
                        putString("accessToken", accessToken)
                        putString("refreshToken", refreshToken)
                        apply()
                    }
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any non-portrait configuration change asks for portrait again, matching the lock set in
        // onCreate.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}

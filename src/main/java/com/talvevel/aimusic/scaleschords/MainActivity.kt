/*
 * Hosts the app's main page in a WebView and, while the COMPLETED_CONSENT preference is unset,
 * first puts ConsentActivity in front of it. The page can open SettingsActivity through the bridge
 * named "app".
 */
package com.talvevel.aimusic.scaleschords

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

private lateinit var mFirebaseAnalytics: FirebaseAnalytics

class MainActivity : AppCompatActivity() {
    var mWebView: WebView? = null

    class WebViewJavaScriptInterface(private val context: Context)
    {
        //Open settings activity
        @JavascriptInterface
        fun OpenSettings()
        {
            // Started from the context handed to the bridge, which here is this activity.
            val code2jump = Intent(context, SettingsActivity::class.java)
            context.startActivity(code2jump)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Until the consent screen has been opened once, the user is sent there first.
        val sharedPreferences = this.getSharedPreferences(
            "PREF_NAME",
            Context.MODE_PRIVATE)
        // The consent screen is started on top, but this method still goes on to load the main
        // page beneath it.
        if (!sharedPreferences.getBoolean("COMPLETED_CONSENT", false)) {
            startActivity(Intent(this, ConsentActivity::class.java))
        }

        var mWebView = this.findViewById<View>(R.id.mWebView) as WebView
        this.mWebView = mWebView
        mWebView.settings.setSupportZoom(true)
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.displayZoomControls = false
        mWebView.settings.javaScriptEnabled = true
        // "app" is the name under which the page's script calls OpenSettings.
        mWebView.addJavascriptInterface(WebViewJavaScriptInterface(this), "app");
        mWebView.loadUrl("file:///android_asset/index.html")
    }
}

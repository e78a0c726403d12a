/*
 * Shows a local consent page in a WebView and lets its script, through the bridge named "app",
 * store the user's age and consent flag in the shared "PREF_NAME" preferences and read them back
 * as JSON. Opening the activity marks consent as completed, so the gate in MainActivity does not
 * send the user here again. On each resume the activity calls the page's get_settings_prefs
 * function so the page shows the stored values. The page's to_main_app call moves the user on to
 * WelcomeActivity.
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
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.json.JSONObject

/**
 * Set in onCreate and read by the bridge's write_settings_prefs, so that call must not come before
 * onCreate has run.
 */
private lateinit var mFirebaseAnalytics: FirebaseAnalytics

class ConsentActivity : AppCompatActivity() {

    var mWebView: WebView? = null

    /**
     * Bridge called by the page's script; each method opens the preferences anew, so the bridge
     * keeps no state of its own.
     */
    class WebViewJavaScriptInterface(private val context: Context) {
        @JavascriptInterface
        fun to_main_app()
        {
            val code2jump = Intent(context, WelcomeActivity::class.java)
            context.startActivity(code2jump)
        }

        /**
         * A consent value of 1 enables analytics collection and any other value disables it;
         * commit returns only after the write, so a read right after sees the new values.
         */
        @JavascriptInterface
        fun write_settings_prefs(user_age: Int, consent_ok_flag: Int) {

            //Where to put the data in PREF
            val sharedPreferences = this.context.getSharedPreferences(
                "PREF_NAME",
                Context.MODE_PRIVATE
            )
            with(sharedPreferences.edit()) {
                putInt("USER_AGE", user_age)
                putInt("CONSENT_OK_FLAG", consent_ok_flag)
                commit()
            }

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(consent_ok_flag == 1)

            val bundle = Bundle()
            bundle.putLong(FirebaseAnalytics.Param.ITEM_ID, 32L)
            bundle.putLong(FirebaseAnalytics.Param.ITEM_NAME, 232L)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        }

        //Send settings to the front end in JSON format
        @JavascriptInterface
        fun get_settings_prefs(): String {
            //Where to put the data in PREF
            val sharedPreferences = this.context.getSharedPreferences(
                "PREF_NAME",
                Context.MODE_PRIVATE)

            // Before anything has been written, the page receives
            // {"USER_AGE":1,"CONSENT_OK_FLAG":0}.
            val user_age = sharedPreferences.getInt("USER_AGE", 1)
            val consent_ok_flag = sharedPreferences.getInt("CONSENT_OK_FLAG", 0)

            //prepare results
            val maxSJSON = JSONObject()

            maxSJSON.put("USER_AGE", user_age)
            maxSJSON.put("CONSENT_OK_FLAG", consent_ok_flag)

            return maxSJSON.toString()
        }
    }

    //Ask the front end to reload its settings
    fun update_settings() {
        // The WebView is assigned in onCreate, which runs before onResume, so the non-null
        // assertion holds here; the javascript: URL runs the page's own function.
        this.mWebView!!.post {
            this.mWebView!!.loadUrl("javascript:get_settings_prefs();")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)

        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = Firebase.analytics

        //activity started, set the consent completed flag
        val sharedPreferences = this.getSharedPreferences(
            "PREF_NAME",
            Context.MODE_PRIVATE)
        // Marked before the page is even shown, so leaving without answering still counts as
        // completed.
        with(sharedPreferences.edit()) {
            putBoolean("COMPLETED_CONSENT", true)
            this.commit()
        }

        var mWebView = this.findViewById<View>(R.id.mWebView) as WebView
        this.mWebView = mWebView
        mWebView.settings.setSupportZoom(true)
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.displayZoomControls = false
        mWebView.settings.javaScriptEnabled = true
        mWebView.addJavascriptInterface(WebViewJavaScriptInterface(this), "app");
        mWebView.loadUrl("file:///android_asset/index_consent.html")
    }

    //overriding onResume function
    override fun onResume() {
        super.onResume()
        this.update_settings()
    }
}

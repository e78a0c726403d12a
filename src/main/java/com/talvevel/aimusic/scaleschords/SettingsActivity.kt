/*
 * Lets a local settings page read and write playback and input settings kept in the shared
 * "PREF_NAME" preferences, through a bridge named "app". The page's numbers arrive as Long values.
 * getSettingsFromPref returns all stored values as one JSON string, turning the stored Boolean
 * Bluetooth flag back into 0 or 1 so both directions use numbers. The page can also open
 * BluetoothActivity.
 */
package com.talvevel.aimusic.scaleschords

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    var mWebView: WebView? = null

    class WebViewJavaScriptInterface(private val context: Context)
    {

        /**
         * All five values go into one edit and are committed together; USE_BLUETOOTH_FLAG is
         * stored as true only for 1, so a 2 or -1 reads back as 0.
         */
        @JavascriptInterface
        fun writeSettingsToPref(mute: Long, note_recognizer_state: Long, synth_state: Long, play_button_state: Long,
        use_bluetooth_flag: Long)
        {
            //where to put the data in pref
            val sharedPreferences = this.context.getSharedPreferences(
                "PREF_NAME",
                Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                putLong("MUTE", mute)
                putLong("NOTE_RECOGNIZER_STATE", note_recognizer_state)
                putLong("SYNTH_STATE", synth_state)
                putLong("PLAY_BUTTON_STATE", play_button_state)
                putBoolean("USE_BLUETOOTH_FLAG", use_bluetooth_flag == 1L)
                this.commit()
            }
        }

        //Send settings to the front end in JSON format
        @JavascriptInterface
        fun getSettingsFromPref(): String {

            //where to put the data in pref
            val sharedPreferences = this.context.getSharedPreferences(
                "PREF_NAME",
                Context.MODE_PRIVATE)

            // Defaults for keys never written: NOTE_RECOGNIZER_STATE is 1, the other numbers 0 and
            // the Bluetooth flag false.
            val mute = sharedPreferences.getLong("MUTE", 0L)
            val note_recognizer_state = sharedPreferences.getLong("NOTE_RECOGNIZER_STATE", 1L)
            val synth_state = sharedPreferences.getLong("SYNTH_STATE", 0L)
            val play_button_state = sharedPreferences.getLong("PLAY_BUTTON_STATE", 0L)
            val use_bluetooth_flag = sharedPreferences.getBoolean("USE_BLUETOOTH_FLAG", false)

            // NAME_MAC is only read here and passed through to the page as stored.
            val name_mac = sharedPreferences.getString("NAME_MAC", "")

            //prepare results
            val maxSJSON = JSONObject()

            maxSJSON.put("MUTE", mute)
            maxSJSON.put("NOTE_RECOGNIZER_STATE", note_recognizer_state)
            maxSJSON.put("SYNTH_STATE", synth_state)
            maxSJSON.put("PLAY_BUTTON_STATE", play_button_state)
            // compareTo(false) gives 1 for true and 0 for false, so a stored true is sent as
            // "USE_BLUETOOTH_FLAG":1.
            maxSJSON.put("USE_BLUETOOTH_FLAG", use_bluetooth_flag.compareTo(false))
            maxSJSON.put("NAME_MAC", name_mac)


            return maxSJSON.toString()
        }

        //Open bluetooth activity
        @JavascriptInterface
        fun OpenBluetooth()
        {
            Log.d("gc","open bluetooth activity!")
            val code2jump = Intent(context, BluetoothActivity::class.java)
            context.startActivity(code2jump)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        var mWebView = this.findViewById<View>(R.id.mWebView) as WebView
        this.mWebView = mWebView
        mWebView.settings.setSupportZoom(true)
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.displayZoomControls = false
        mWebView.settings.javaScriptEnabled = true
        // Each activity registers its own bridge class under the same name "app", so the page
        // loaded here sees only these three methods.
        mWebView.addJavascriptInterface(WebViewJavaScriptInterface(this), "app");
        mWebView.loadUrl("file:///android_asset/index_settings.html")


    }

 }

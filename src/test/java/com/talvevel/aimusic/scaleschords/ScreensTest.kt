/*
 * Walks the app's screens under Robolectric: the consent, welcome, main and settings activities,
 * checking which asset page each loads, what its "app" interface reads from and writes to the
 * shared "PREF_NAME" preferences, and which activity it starts next. Firebase is initialized
 * before each test, and the helpers read the WebView's last URL, its interface and the next
 * started activity. The last test checks ApiModelHelper against the platform calls it wraps.
 */
package com.talvevel.aimusic.scaleschords

import android.app.Activity
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import androidx.transition.ApiModelHelper
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The same preferences file the activities use, so a test can set flags before building a
     * screen and read what it saved.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)

    @Before
    fun startFirebase() {
        // Sets up the default FirebaseApp, which Firebase.analytics needs, before any activity is
        // built.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    private fun webView(a: Activity) = a.findViewById<WebView>(R.id.mWebView)

    /**
     * The cast is unchecked, so a wrong T only fails where the result is used.
     */
    private fun <T> app(a: Activity) = shadowOf(webView(a)).getJavascriptInterface("app") as T

    /**
     * Takes the next started intent off the queue; null when nothing was started.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** The page the screen loaded is one of the app's assets. */
    private fun assertPage(a: Activity, page: String) {
        val url = shadowOf(webView(a)).lastLoadedUrl
        assertEquals("file:///android_asset/$page", url)
        // Throws if the asset does not exist.
        a.assets.open(page).close()
    }

    @Test
    fun startSendsNewUserToConsentOnly() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no COMPLETED_CONSENT flag, MainActivity starts ConsentActivity.
        assertEquals(ConsentActivity::class.java.name, next(first))
        prefs.edit().putBoolean("COMPLETED_CONSENT", true).commit()
        // Once the flag is committed, a fresh MainActivity starts nothing.
        assertNull(next(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    @Test
    fun consentSavesAgeAndFlagAndGoesOn() {
        val controller = Robolectric.buildActivity(ConsentActivity::class.java).create()
        assertPage(controller.get(), "index_consent.html")
        // create() alone already sets COMPLETED_CONSENT to true.
        assertTrue(prefs.getBoolean("COMPLETED_CONSENT", false))
        val a = controller.start().resume().visible().get()
        // After resume, the page is asked for its settings through a javascript: URL.
        assertEquals("javascript:get_settings_prefs();", shadowOf(webView(a)).lastLoadedUrl)
        val app = app<ConsentActivity.WebViewJavaScriptInterface>(a)
        var json = JSONObject(app.get_settings_prefs())
        // Before anything is written, the age defaults to 1 and the consent flag to 0.
        assertEquals(1, json.getInt("USER_AGE"))
        assertEquals(0, json.getInt("CONSENT_OK_FLAG"))
        // Arguments are the age and the consent flag, read back as USER_AGE 42 and CONSENT_OK_FLAG
        // 1.
        app.write_settings_prefs(42, 1)
        json = JSONObject(app.get_settings_prefs())
        assertEquals(42, json.getInt("USER_AGE"))
        assertEquals(1, json.getInt("CONSENT_OK_FLAG"))
        app.to_main_app()
        assertEquals(WelcomeActivity::class.java.name, next(a))
    }

    @Test
    fun welcomeStaysOnceThenForwards() {
        val first = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The first visit stays on the welcome screen.
        assertNull(next(first))
        first.toMain(first.window.decorView)
        assertEquals(MainActivity::class.java.name, next(first))
        val later = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // A later launch forwards at once, so the first visit leaves state behind that changes the
        // next launch.
        assertEquals(MainActivity::class.java.name, next(later))
    }

    @Test
    fun mainOpensSettings() {
        prefs.edit().putBoolean("COMPLETED_CONSENT", true).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertPage(a, "index.html")
        app<MainActivity.WebViewJavaScriptInterface>(a).OpenSettings()
        assertEquals(SettingsActivity::class.java.name, next(a))
    }

    @Test
    fun settingsSaveAndOpenBluetooth() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertPage(a, "index_settings.html")
        val app = app<SettingsActivity.WebViewJavaScriptInterface>(a)
        // NOTE_RECOGNIZER_STATE defaults to 1.
        assertEquals(1L, JSONObject(app.getSettingsFromPref()).getLong("NOTE_RECOGNIZER_STATE"))
        // Argument order, as the next check reads them back: MUTE, NOTE_RECOGNIZER_STATE,
        // SYNTH_STATE, PLAY_BUTTON_STATE, USE_BLUETOOTH_FLAG.
        app.writeSettingsToPref(1, 0, 1, 1, 1)
        var json = JSONObject(app.getSettingsFromPref())
        assertEquals(listOf(1L, 0L, 1L, 1L, 1L), listOf("MUTE", "NOTE_RECOGNIZER_STATE", "SYNTH_STATE", "PLAY_BUTTON_STATE", "USE_BLUETOOTH_FLAG").map { json.getLong(it) })
        // NAME_MAC reads as an empty string when no piano is saved.
        assertEquals("", json.getString("NAME_MAC"))
        app.writeSettingsToPref(0, 0, 0, 0, 2)
        // A Bluetooth flag of 2 is read back as 0.
        assertEquals(0, JSONObject(app.getSettingsFromPref()).getInt("USE_BLUETOOTH_FLAG"))
        app.OpenBluetooth()
        assertEquals(BluetoothActivity::class.java.name, next(a))
    }

    @Test
    fun apiModelHelperForwardsToThePlatform() {
        val info = EditorInfo()
        val types = arrayOf("image/png")
        ApiModelHelper.setContentMimeTypes(info, types)
        // The same array instance is stored, not a copy.
        assertSame(types, info.contentMimeTypes)
        val insets = ApiModelHelper.newWindowInsetsBuilder().build()
        assertEquals(insets, ApiModelHelper.newWindowInsetsBuilderFrom(insets).build())
        assertNull(ApiModelHelper.asControllableInsetsChangedListener(null))
        // A non-listener argument throws ClassCastException, while null is passed through.
        assertTrue(runCatching { ApiModelHelper.asControllableInsetsChangedListener("x") }.exceptionOrNull() is ClassCastException)
    }
}

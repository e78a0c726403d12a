/*
 * Drives BluetoothActivity through its WebView "app" interface under Robolectric, with MidiStandIn
 * registered as the MIDI service so pianos can be advertised to LE scans, opened and played into.
 * open() installs MidiStandIn before the activity is built, so the activity's MIDI lookups reach
 * it. Each test calls interface methods and then idles the main looper before checking toasts,
 * scan callbacks, saved preferences and the JavaScript the activity sent to the page.
 */
package com.talvevel.aimusic.scaleschords

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val midi = MidiStandIn()
    private lateinit var activity: BluetoothActivity
    private lateinit var app: BluetoothActivity.WebViewJavaScriptInterface
    /**
     * Read again on each use because activity is only assigned in open().
     */
    private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val page get() = shadowOf(activity.findViewById<WebView>(R.id.mWebView))
    /**
     * The order matters: it is compared with the requested permissions list, and permissions[0] is
     * used when faking a permission result.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)

    @Before
    fun open() {
        midi.install()
        activity = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        assertEquals("file:///android_asset/index_bluetoothsetup.html", page.lastLoadedUrl)
        // Throws if the asset is missing, so the loaded URL is known to point at a real page.
        activity.assets.open("index_bluetoothsetup.html").close()
        app = page.getJavascriptInterface("app") as BluetoothActivity.WebViewJavaScriptInterface
    }

    /**
     * Runs everything queued on the main looper so posted work has finished before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scanWithoutPermissionsOnlyToasts() {
        app.start_scan()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("'Setup phone permissions' first"))
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
    }

    @Test
    fun scanConnectsTheSavedPianoOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        app.start_scan()
        idle()
        // An unsaved piano is opened, reported to the page as name_address ("Piano" and
        // "AA:BB:CC:DD:EE:FF" give "Piano_AA:BB:CC:DD:EE:FF") and then closed.
        midi.advertise(adapter, "Piano", "AA:BB:CC:DD:EE:FF")
        idle()
        assertEquals("on_device_opened(\"Piano_AA:BB:CC:DD:EE:FF\");", page.lastEvaluatedJavascript)
        assertTrue(midi.devices.single().closed)
        // Ten seconds of looper time are enough for the scan to have been stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())

        app.connect("Piano_AA:BB:CC:DD:EE:FF")
        assertEquals("Saved piano!", ShadowToast.getTextOfLatestToast())
        val prefs = activity.getSharedPreferences("PREF_NAME", Activity.MODE_PRIVATE)
        assertEquals("Piano_AA:BB:CC:DD:EE:FF", prefs.getString("NAME_MAC", null))
        assertTrue(prefs.getBoolean("USE_BLUETOOTH_FLAG", false))
        assertEquals(1L, prefs.getLong("PLAY_BUTTON_STATE", 0))
        idle()
        midi.advertise(adapter, "Piano", "AA:BB:CC:DD:EE:FF")
        midi.advertise(adapter, "Piano", "AA:BB:CC:DD:EE:FF")
        midi.advertise(adapter, "Other", "11:22:33:44:55:66")
        idle()
        assertEquals("javascript:on_connect();", page.lastLoadedUrl)
        // Lets any MidiDevice the app no longer holds be finalized, so the open middle device
        // shows the app still keeps the connected one.
        System.gc()
        System.runFinalization()
        // Three devices were opened in all, and only the middle one stays open.
        assertEquals(listOf(true, false, true), midi.devices.map { it.closed })

        // Note on with note 0x3C = 60 and velocity 0x64 = 100, expected on the page as
        // on_send(60,100).
        midi.play(0x90.toByte(), 0x3C, 0x64)
        val until = System.currentTimeMillis() + 5000
        // The port is read on a framework thread, so this polls with sleeps and looper idles for
        // up to five seconds.
        while (page.lastLoadedUrl != "javascript:on_send(60,100);" && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        assertEquals("javascript:on_send(60,100);", page.lastLoadedUrl)
        assertEquals(1, midi.devices.count { !it.closed })
        // A program change has two bytes: nothing is read past them, nothing is forwarded.
        BluetoothActivity.MyReceiver(activity.mWebView!!).send(byteArrayOf(0xC0.toByte(), 5), 0, 2)
        idle()
        assertEquals("javascript:on_send(60,100);", page.lastLoadedUrl)
    }

    @Test
    fun continueOpensMain() {
        app.continue_to_activity()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun permissionsAreAskedForAndADenialCancels() {
        shadowOf(adapter).setEnabled(false)
        app.request_permission()
        // The adapter is disabled, so an enable request is expected among the two activities
        // started for result.
        val asked = List(2) { shadowOf(activity).nextStartedActivityForResult.intent.action }
        assertTrue(BluetoothAdapter.ACTION_REQUEST_ENABLE in asked)
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        activity.setResult(Activity.RESULT_OK)
        // 9500 is the request code the activity answers; a grant leaves the RESULT_OK set above.
        activity.onRequestPermissionsResult(9500, arrayOf(permissions[0]), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A denial of the same permission changes the result to RESULT_CANCELED.
        activity.onRequestPermissionsResult(9500, arrayOf(permissions[0]), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}

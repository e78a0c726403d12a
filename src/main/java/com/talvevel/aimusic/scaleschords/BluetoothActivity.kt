/*
 * Runs the Bluetooth MIDI setup screen: a WebView page calls into the app through a JavaScript
 * interface to request permissions, start a scan, save a chosen device and move on to
 * MainActivity. A scan looks only for devices advertising the BLE MIDI service, stops after
 * SCAN_PERIOD, and opens each device found through the MIDI manager. Every opened device is
 * reported to the page, but only the one whose name and address match the saved NAME_MAC stays
 * open, with its output port feeding note data to the page. The companion's fields hold the
 * manager, adapter, current callback and kept device across all callers, and scanLeDevice fills
 * the manager and adapter before any scan callback uses them.
 */
package com.talvevel.aimusic.scaleschords

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class BluetoothActivity : AppCompatActivity() {
    companion object {
        /**
         * Starts or stops a scan from any Context. It looks up the MIDI manager and Bluetooth
         * adapter again on each call, so it works even when onCreate has not set them.
         */
        fun scanLeDevice(
            enable: Boolean,
            context: Context,
            mBta_pass: BluetoothAdapter? = null,//not currently used
            mMidiMng_pass: MidiManager? = null,//not currently used
            mWebView_pass: WebView? = null
        ) {
            midiManager = context.getSystemService(Context.MIDI_SERVICE) as MidiManager
            mBluetoothAdapter =
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            if (enable) {
                startScanningIfPermitted(context, mWebView_pass)
            } else {
                // Stopping uses the callback stored by the last start, because a scan is stopped
                // with the callback that started it.
                mScanning = false
                mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            }
        }
        /**
         * Either missing permission blocks the scan. Before Android 12 the BLUETOOTH_SCAN check is
         * always false, so only fine location counts there.
         */
        fun startScanningIfPermitted(context: Context, mWebView: WebView? = null) {
            val bluetoothPermission =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            val fineLocPermission =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            if (bluetoothPermission || fineLocPermission) {
                Toast.makeText(context, "'Setup phone permissions' first\n including 'precise/fine' location", Toast.LENGTH_LONG).show()
            } else {
                startScanningLeDevices(context, mWebView)
            }
        }
        fun startScanningLeDevices(context: Context, mWebView: WebView? = null) {
            // A scan is stopped with the callback that started it.
            val leScanCallback = create_LeScanCallback(context, mWebView)
            // Stored so that scanLeDevice(false) can stop this same scan later.
            mLeScanCallback = leScanCallback
            // Stops the scan after SCAN_PERIOD milliseconds
            Handler(Looper.getMainLooper()).postDelayed({
                mScanning = false
                mBluetoothAdapter?.stopLeScan(leScanCallback)
            }, SCAN_PERIOD)
            mScanning = true
            // With the UUID filter, only devices advertising the BLE MIDI service reach the
            // callback.
            mBluetoothAdapter?.startLeScan(MIDI_UUIDS, leScanCallback)
        }
        fun create_LeScanCallback(context: Context, mWebView: WebView? = null): BluetoothAdapter.LeScanCallback {
            // The first result of each device in this scan asks the MIDI manager to open it. The
            // open callback runs on the main looper, and a null device means the open failed and
            // is ignored.
            val opened = HashSet<String>()
            return BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
                if (!opened.add(device.address)) return@LeScanCallback
                midiManager!!.openBluetoothDevice(
                    device,
                    { device2 ->
                        if (device2 != null) {
                            onDeviceOpened(device, device2, context, mWebView)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            }
        }
        /**
         * Runs on the main looper, because that is the handler given to openBluetoothDevice. The
         * device's name and address are joined into the key that is shown to the page and compared
         * with the saved choice.
         */
        fun onDeviceOpened(fBluetoothDevice: BluetoothDevice, device: MidiDevice, context: Context, mWebView: WebView? = null) {
            var arg2web = "'greg'"
            val info = device.info
            val portCount = info.outputPortCount
            val props = info.properties
            val devname = props.getString(MidiDeviceInfo.PROPERTY_NAME)
            val address = fBluetoothDevice.address
            // For a device named Piano this gives "Piano_" followed by its address. If
            // PROPERTY_NAME is absent, the key starts with "null_".
            val nameMac = "$devname" + "_" + address
            // quote adds the surrounding quotes and escapes, so the key goes into the script call
            // as one JavaScript string literal.
            arg2web = JSONObject.quote(nameMac)
            if (mWebView != null) {
                mWebView.post() {
                    mWebView.evaluateJavascript("on_device_opened(" + arg2web + ");", null)
                }
            }
            // Holds the key that connect() stores. When nothing has been saved yet, the default
            // string is compared instead.
            val sharedPref2 = context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
            val SavedHWAddress=sharedPref2?.getString("NAME_MAC", "nodevicehereofsjklwjjask;t")
            // Only the previously saved device gets connected; all others are closed again
            if(nameMac==SavedHWAddress){
                // Only output port 0 is opened, whatever the port count is.
                val outputPort: MidiOutputPort = device.openOutputPort(0)
                // Held here, so that the finalizer does not close the saved device.
                mMidiDevice = device
                if (mWebView != null) {
                    mWebView.post(){
                        mWebView.loadUrl("javascript:on_connect();")
                    }
                    // Without a WebView the port is opened but nothing is connected to it.
                    val myReceiver = MyReceiver(mWebView)
                    outputPort.connect(myReceiver)
                }
            } else {
                device.close()
            }
        }
        private const val REQUEST_ENABLE_BT = 1
        private const val SCAN_PERIOD: Long = 10000
        /**
         * Companion fields are shared by every activity instance and every static caller, and they
         * outlive any one screen.
         */
        private var midiManager: MidiManager? = null
        private var mScanning: Boolean = false
        private var mHandler: Handler? = null
        private var mBluetoothAdapter: BluetoothAdapter? = null
        private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
        private var mMidiDevice: MidiDevice? = null
        private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9500
        private const val PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 9501
        // BLE MIDI service UUID
        private val MIDI_UUIDS: Array<UUID> =
            arrayOf(
                UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
            )
    }
    /**
     * Also handed to the JavaScript interface, which passes it on to scans so results reach this
     * page.
     */
    var mWebView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Also set by scanLeDevice, so either path leaves a usable manager.
        midiManager = getSystemService(Context.MIDI_SERVICE) as MidiManager
        mHandler = Handler()
        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "R.string.ble_not_supported", Toast.LENGTH_SHORT).show()
        }
        // Initializes a Bluetooth adapter through BluetoothManager.
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "R.string.error_bluetooth_not_supported", Toast.LENGTH_SHORT).show()
        }
        mWebView = findViewById(R.id.mWebView)
        mWebView!!.settings.setSupportZoom(true)
        mWebView!!.settings.setBuiltInZoomControls(true)
        mWebView!!.settings.setDisplayZoomControls(false)
        mWebView!!.settings.setJavaScriptEnabled(true)
        // Registered as "app", so the page calls app.start_scan(), app.connect(...) and the other
        // methods below. The activity is passed as the context that request_permission casts to
        // Activity.
        mWebView!!.addJavascriptInterface(WebViewJavaScriptInterface(this, mWebView!!), "app")
        mWebView!!.loadUrl("file:///android_asset/index_bluetoothsetup.html")
    }
    override fun onResume() {
        super.onResume()
    }
    /**
     * Receives MIDI bytes from the saved device's output port and hands them to the page's on_send
     * function.
     */
    class MyReceiver(private val mWebView: WebView) : MidiReceiver() {
        @Throws(IOException::class)
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // Reads a three-byte message and forwards the two data bytes to the page; a shorter
            // message has no two data bytes and is not forwarded
            if (count < 3) return
            // Only the first three bytes of this call are read, and any later bytes in the same
            // call are ignored.
            var offset_pt=offset
            val first = data[offset_pt++]
            val second = data[offset_pt++]
            val third = data[offset_pt++]
            // The bytes are signed Kotlin Bytes printed in decimal. A note-on of 0x90 0x3C 0x64
            // becomes "60,100", so the page runs on_send(60,100).
            if(mWebView!=null){on_send(""+data[offset_pt-2]+","+data[offset_pt-1])}
        }
        fun on_send(arg:String){
            mWebView.post(){
                mWebView.loadUrl("javascript:on_send("+arg+");")
            }
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. A denial sets RESULT_CANCELED, while a grant leaves
        // the result unchanged.
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_BLUETOOTH_SCAN -> {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    setResult(RESULT_CANCELED)
                }
            }
            else -> {
                setResult(RESULT_CANCELED)
            }
        }
    }
    /**
     * Its methods run when the page calls them, through the "app" name registered in onCreate.
     */
    class WebViewJavaScriptInterface(private val context: Context, val mWebView: WebView) {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun start_scan() {
            // JavaScript interface calls arrive off the main thread; the scan is started on it
            Handler(Looper.getMainLooper()).post(Runnable {
                if (mWebView != null) {
                    scanLeDevice(true, context, mWebView_pass = mWebView)
                }
            })
        }
        @JavascriptInterface
        fun connect(name_mac:String) {
            val sharedPref: SharedPreferences = context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString("NAME_MAC", name_mac)
                putBoolean("USE_BLUETOOTH_FLAG", true)
                putLong("PLAY_BUTTON_STATE", 1L)
                // commit writes synchronously, so the new NAME_MAC is stored before the rescan is
                // posted.
                commit()
            }
            Toast.makeText(context, "Saved piano!", Toast.LENGTH_LONG).show()
            Handler(Looper.getMainLooper()).post(Runnable {
                if (mWebView != null) {
                    scanLeDevice(true, context, mWebView_pass = mWebView)
                }
            })
        }
        @JavascriptInterface
        fun continue_to_activity() {
            // The context is the activity, so the start needs no new-task flag.
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
        @JavascriptInterface
        fun request_permission() {
            val bluetoothPermission =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (mBluetoothAdapter?.isEnabled == false) {
                if (!mBluetoothAdapter!!.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    ActivityCompat.startActivityForResult(context as Activity, enableBtIntent, REQUEST_ENABLE_BT, null)
                }
            }
            val fineLocationPermission =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            // When both permissions are missing they are requested together. Otherwise only the
            // missing one is requested, and the answer arrives in onRequestPermissionsResult with
            // that request code.
            if (bluetoothPermission && fineLocationPermission) {
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN
                    ), 57
                )
            } else if (bluetoothPermission) {
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN
                    ), PERMISSIONS_REQUEST_BLUETOOTH_SCAN
                )
            } else if (fineLocationPermission) {
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                )
            }
        }
    }
}

private const val SELECT_DEVICE_REQUEST_CODE=0

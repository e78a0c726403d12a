// Stand-in for the phone's MIDI service and BLE MIDI pianos, for the tests: Robolectric has no
// MIDI service and a piano is a device. It plays only the host's and the devices' part: it
// advertises pianos to the LE scans that ShadowBluetoothAdapter recorded, opens them for
// MidiManager.openBluetoothDevice, and plays MIDI bytes into their open output ports in the
// framework's own packet format, so the app reads them through MidiOutputPort as on a phone.
package com.talvevel.aimusic.scaleschords

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class MidiStandIn : IMidiManager.Default() {
    private val names = mutableMapOf<String, String>()
    /** Every device the app has opened, in order. */
    val devices = mutableListOf<Piano>()

    /** One opened piano: the device server that MidiManager talks to. */
    inner class Piano(val name: String) : IMidiDeviceServer.Default() {
        val token = Binder()
        var closed = false
        val ports = mutableListOf<FileOutputStream>()
        private val readers = mutableListOf<ParcelFileDescriptor>()

        override fun getDeviceInfo() = MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, devices.indexOf(this), 0, 1,
            arrayOf(), arrayOf("out"), Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }, false,
            MidiDeviceInfo.PROTOCOL_UNKNOWN)

        // A named pipe: a real blocking descriptor, as the framework's reader thread expects.
        override fun openOutputPort(token: IBinder, portNumber: Int): FileDescriptor {
            val fifo = File.createTempFile("midi", ".fifo").apply { delete(); deleteOnExit() }
            check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0)
            val writer = CompletableFuture.supplyAsync { FileOutputStream(fifo) }
            val reader = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
            readers += reader
            ports += writer.get()
            return reader.fileDescriptor
        }

        override fun closeDevice() {
            closed = true
            ports.forEach { it.close() }
        }
    }

    fun install() = ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, this)

    /** Reports a piano to every LE scan that is running on the adapter. */
    fun advertise(adapter: BluetoothAdapter, name: String, address: String) {
        names[address] = name
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, -50, ByteArray(0)) }
    }

    override fun openBluetoothDevice(client: IBinder, device: BluetoothDevice, callback: IMidiDeviceOpenCallback) {
        val piano = Piano(names.getValue(device.address))
        devices += piano
        callback.onDeviceOpened(piano, piano.token)
    }

    override fun closeDevice(client: IBinder, deviceToken: IBinder) {
        devices.first { it.token == deviceToken }.closeDevice()
    }

    /** Plays one MIDI message from every open piano into each of its open output ports. */
    fun play(vararg message: Byte) {
        val packData = Class.forName("android.media.midi.MidiPortImpl").getDeclaredMethod("packData",
            ByteArray::class.java, Int::class.java, Int::class.java, Long::class.java, ByteArray::class.java)
        packData.isAccessible = true
        val packet = ByteArray(1024)
        val size = packData.invoke(null, message, 0, message.size, System.nanoTime(), packet) as Int
        devices.filter { !it.closed }.flatMap { it.ports }.forEach { it.write(packet, 0, size); it.flush() }
    }
}

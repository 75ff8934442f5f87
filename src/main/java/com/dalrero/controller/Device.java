package com.dalrero.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * OTA client for the key box. It opens its own GATT connection and writes the firmware to the OTA
 * characteristic 000005f0 of service 000002f0, one write at a time, each after the previous
 * write's onCharacteristicWrite (write type "default", i.e. with response).
 *
 * Packet format:
 * - data packet i (i = 0, 1, 2, ...): 2-byte packet index, little-endian, then the firmware bytes
 *   16*i .. 16*i+15 (the last packet holds the 1..16 bytes left), so 3..18 bytes in all;
 * - end packet, after the last data packet: FF FF, then the number of data packets as 2 bytes,
 *   little-endian (4 bytes in all). Index FFFF is never a data packet (firmware < 1 MiB).
 * onOtaStateChanged reports 2 after each data packet, 1 once the end packet is written (the
 * connection is then closed), and 0 when a write fails, the link drops during the update, or
 * there is no firmware or no OTA characteristic.
 */
public class Device {
	public static final UUID SERVICE_UUID = UUID.fromString("000002f0-0000-1000-8000-00805f9b34fb");
	public static final UUID OTA_UUID = UUID.fromString("000005f0-0000-1000-8000-00805f9b34fb");
	public static final int STATE_FAILURE = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_PROGRESS = 2;
	private static final int PACKET_DATA = 16;

	public interface Callback {
		void onConnected(Device device);

		void onDisconnected(Device device);

		void onServicesDiscovered(Device device);

		void onOtaStateChanged(Device device, int state);
	}

	private final BluetoothDevice device;
	private Callback callback;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic otaChar;
	private byte[] firmware;
	private int packetCount;
	private int done; // data packets written so far
	private boolean running;
	private boolean sending, again; // keep a write answered at once from recursing

	public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
		this.device = device;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void connect(Context context) {
		gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
	}

	public synchronized void startOta(byte[] data) {
		if (data == null || data.length == 0 || otaChar == null) {
			callback.onOtaStateChanged(this, STATE_FAILURE);
			return;
		}
		firmware = data;
		packetCount = (data.length + PACKET_DATA - 1) / PACKET_DATA;
		done = 0;
		running = true;
		sendNext();
	}

	public synchronized int getOtaProgress() {
		return packetCount == 0 ? 0 : done * 100 / packetCount;
	}

	/** Stops a running update and closes the connection. */
	public synchronized void resetOta() {
		running = false;
		done = 0;
		close();
	}

	private void sendNext() {
		if (sending) {
			again = true;
			return;
		}
		sending = true;
		do {
			again = false;
			writePacket();
		} while (again && running);
		sending = false;
	}

	private void writePacket() {
		byte[] packet;
		if (done < packetCount) {
			int off = done * PACKET_DATA;
			int n = Math.min(PACKET_DATA, firmware.length - off);
			packet = new byte[2 + n];
			packet[0] = (byte) done;
			packet[1] = (byte) (done >> 8);
			System.arraycopy(firmware, off, packet, 2, n);
		} else {
			packet = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) packetCount, (byte) (packetCount >> 8) };
		}
		otaChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		otaChar.setValue(packet);
		if (gatt == null || !gatt.writeCharacteristic(otaChar)) {
			fail();
		}
	}

	private void fail() {
		running = false;
		callback.onOtaStateChanged(this, STATE_FAILURE);
	}

	private void close() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				callback.onConnected(Device.this);
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (Device.this) {
					if (running) {
						fail();
					}
					close();
				}
				callback.onDisconnected(Device.this);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE_UUID);
			otaChar = service == null ? null : service.getCharacteristic(OTA_UUID);
			callback.onServicesDiscovered(Device.this);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			synchronized (Device.this) {
				if (!running || !OTA_UUID.equals(c.getUuid())) {
					return;
				}
				if (status != BluetoothGatt.GATT_SUCCESS) {
					fail();
				} else if (done == packetCount) {
					running = false;
					close();
					callback.onOtaStateChanged(Device.this, STATE_SUCCESS);
				} else {
					done++;
					callback.onOtaStateChanged(Device.this, STATE_PROGRESS);
					sendNext();
				}
			}
		}
	};
}

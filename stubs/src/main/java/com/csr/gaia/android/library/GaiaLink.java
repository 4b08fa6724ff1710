/*
 * This project's replacement of the headset library's GaiaLink class
 * (com.csr.gaia.android.library), written from GaiaManager: a GAIA link to a headset over an
 * RFCOMM socket (serial port profile). Frames, both ways: 0xFF, version 0x01, flags (0x01 adds a
 * trailing XOR checksum of the frame), payload length, vendor id (2 bytes), command id (2 bytes),
 * payload; numbers big-endian.
 */
package com.csr.gaia.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class GaiaLink {
	public enum Transport {
		BT_SPP
	}

	/**
	 * What the receive handler gets as Message.what (the ordinal): CONNECTED once the socket is
	 * open, ERROR when connecting fails, DISCONNECTED when the link closes, and UNHANDLED with the
	 * received GaiaCommand as obj for every frame from the headset.
	 */
	public enum Message {
		UNHANDLED, CONNECTED, ERROR, DISCONNECTED;

		public static Message valueOf(int what) {
			return values()[what];
		}
	}

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int SOF = 0xff;
	private static final int VERSION = 0x01;
	private static final int FLAG_CHECKSUM = 0x01;
	// GAIA's own commands carry vendor id 10, the one GaiaManager sends every command with.
	private static final int VENDOR_GAIA = 0x000a;
	private static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;

	private Handler mReceiveHandler;
	private String mBluetoothAddress;
	private BluetoothDevice mDevice;
	private volatile BluetoothSocket mSocket;
	private volatile OutputStream mOutputStream;

	/**
	 * BT_SPP, the only transport, is the RFCOMM socket.
	 */
	public GaiaLink(Transport transport) {
	}

	public void setReceiveHandler(Handler handler) {
		mReceiveHandler = handler;
	}

	/**
	 * Returns at once; a background thread opens the socket and then reads frames until the link
	 * closes.
	 */
	public void connect(String bluetoothAddress) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException("no Bluetooth adapter");
		}
		mBluetoothAddress = bluetoothAddress;
		mDevice = adapter.getRemoteDevice(bluetoothAddress);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runLink();
			}
		}, "GaiaLink").start();
	}

	private void runLink() {
		DataInputStream in;
		try {
			BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket = socket;
			socket.connect();
			in = new DataInputStream(socket.getInputStream());
			mOutputStream = socket.getOutputStream();
		} catch (IOException e) {
			closeSocket();
			post(Message.ERROR, e);
			return;
		}
		post(Message.CONNECTED, null);
		try {
			while (true) {
				GaiaCommand command = readFrame(in);
				if (command != null) {
					post(Message.UNHANDLED, command);
				}
			}
		} catch (IOException e) {
			// The headset or disconnect() closed the link.
		}
		mOutputStream = null;
		closeSocket();
		post(Message.DISCONNECTED, null);
	}

	private void closeSocket() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			// Already closed.
		}
	}

	/**
	 * Reads up to the end of the next frame; returns null for a frame whose checksum is wrong.
	 */
	private static GaiaCommand readFrame(DataInputStream in) throws IOException {
		while (in.readUnsignedByte() != SOF) {
			// Skips to the start of a frame.
		}
		byte[] header = new byte[7];
		in.readFully(header);
		byte[] payload = new byte[header[2] & 0xff];
		in.readFully(payload);
		if ((header[1] & FLAG_CHECKSUM) != 0) {
			int checksum = SOF;
			for (byte b : header) {
				checksum ^= b & 0xff;
			}
			for (byte b : payload) {
				checksum ^= b & 0xff;
			}
			if (in.readUnsignedByte() != checksum) {
				return null;
			}
		}
		int vendorId = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
		int commandId = ((header[5] & 0xff) << 8) | (header[6] & 0xff);
		return new GaiaCommand(vendorId, commandId, payload);
	}

	private void post(Message message, Object obj) {
		if (mReceiveHandler != null) {
			mReceiveHandler.obtainMessage(message.ordinal(), obj).sendToTarget();
		}
	}

	public void disconnect() throws IOException {
		if (mSocket != null) {
			mSocket.close();
		}
	}

	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}

	/**
	 * The headset's Bluetooth name.
	 */
	public String getName() {
		return mDevice != null ? mDevice.getName() : null;
	}

	public void registerNotification(Gaia.EventId event) throws IOException {
		sendCommand(VENDOR_GAIA, COMMAND_REGISTER_NOTIFICATION, new byte[] { (byte) event.ordinal() });
	}

	/**
	 * Answers command with its id plus the acknowledgement bit, the status as payload byte 0 and
	 * then each value of payload as one byte.
	 */
	public void sendAcknowledgement(GaiaCommand command, Gaia.Status status, int... payload) throws IOException {
		byte[] bytes = new byte[1 + payload.length];
		bytes[0] = (byte) status.ordinal();
		for (int i = 0; i < payload.length; i++) {
			bytes[i + 1] = (byte) payload[i];
		}
		sendCommand(command.getVendorId(), command.getCommandId() | GaiaCommand.ACKNOWLEDGEMENT, bytes);
	}

	/**
	 * Writes one frame, without checksum; payload may be null.
	 */
	public void sendCommand(int vendorId, int commandId, byte[] payload) throws IOException {
		OutputStream out = mOutputStream;
		if (out == null) {
			throw new IOException("GAIA link not connected");
		}
		int length = payload != null ? payload.length : 0;
		byte[] frame = new byte[8 + length];
		frame[0] = (byte) SOF;
		frame[1] = VERSION;
		frame[2] = 0;
		frame[3] = (byte) length;
		frame[4] = (byte) (vendorId >> 8);
		frame[5] = (byte) vendorId;
		frame[6] = (byte) (commandId >> 8);
		frame[7] = (byte) commandId;
		if (payload != null) {
			System.arraycopy(payload, 0, frame, 8, length);
		}
		out.write(frame);
		out.flush();
	}
}

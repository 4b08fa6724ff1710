/*
 * This project's replacement of the headset library's GaiaCommand class
 * (com.csr.gaia.android.library), written from GaiaManager: one GAIA frame received from the
 * headset.
 */
package com.csr.gaia.android.library;

public class GaiaCommand {
	static final int ACKNOWLEDGEMENT = 0x8000;
	static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

	private int mVendorId;
	private int mCommandId;
	private byte[] mPayload;

	GaiaCommand(int vendorId, int commandId, byte[] payload) {
		mVendorId = vendorId;
		mCommandId = commandId;
		mPayload = payload;
	}

	int getVendorId() {
		return mVendorId;
	}

	/**
	 * The command id as received, with the acknowledgement bit 0x8000 when it is one.
	 */
	public int getCommandId() {
		return mCommandId;
	}

	public boolean isAcknowledgement() {
		return (mCommandId & ACKNOWLEDGEMENT) != 0;
	}

	public byte[] getPayload() {
		return mPayload;
	}

	/**
	 * The event named by payload byte 0 of an event notification; null for other commands and for
	 * events that Gaia.EventId does not list.
	 */
	public Gaia.EventId getEventId() {
		if (mCommandId != COMMAND_EVENT_NOTIFICATION || mPayload.length == 0) {
			return null;
		}
		int event = mPayload[0] & 0xff;
		Gaia.EventId[] events = Gaia.EventId.values();
		return event < events.length ? events[event] : null;
	}

	/**
	 * The unsigned big-endian 16-bit value at offset in the payload.
	 */
	public int getShort(int offset) {
		return ((mPayload[offset] & 0xff) << 8) | (mPayload[offset + 1] & 0xff);
	}

	/**
	 * Whether this is the command commandId, acknowledgement bit aside.
	 */
	public boolean isKnownCommand(int commandId) {
		return (mCommandId & ~ACKNOWLEDGEMENT) == commandId;
	}
}

/*
 * This project's replacement of the headset library's Gaia class (com.csr.gaia.android.library),
 * written from GaiaManager and VoiceLanguageUtil: the GAIA event ids and status codes they use.
 */
package com.csr.gaia.android.library;

public class Gaia {

	/**
	 * Events a headset notifies (command 0x4003, the event's number in payload byte 0). Each
	 * constant's ordinal() is its number on the wire; USER_ACTION, the one the app registers for,
	 * is 0x0B, and the numbers below it are kept only so that it lands there.
	 */
	public enum EventId {
		EVENT_00, EVENT_01, EVENT_02, EVENT_03, EVENT_04, EVENT_05,
		EVENT_06, EVENT_07, EVENT_08, EVENT_09, EVENT_0A, USER_ACTION
	}

	/**
	 * The status byte that opens an acknowledgement's payload: 0 is SUCCESS, any other value a
	 * FAILURE.
	 */
	public enum Status {
		SUCCESS, FAILURE;

		public static Status valueOf(int status) {
			return status == 0 ? SUCCESS : FAILURE;
		}
	}
}

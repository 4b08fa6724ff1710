/*
 * Holds integer codes for GAIA messages: the COMMAND_ values cover pedometer status, transfer
 * interval and goal vibration, and the GAIA_EVENT_ values are event ids.
 */
package kr.sylemex.btreader_common.utils;

public class GaiaComm {
	public static final int COMMAND_GET_PEDO_STATUS = 0x6000;
	public static final int COMMAND_SET_TRANSFER_INTERVAL_PEDO_DATA_REQ = 0x6001;
	public static final int COMMAND_SET_GOAL_VIB_REQ = 0x6002;
	public static final int COMMAND_EVENT_PEDO_DATA = 0x6100;

	public static final int GAIA_EVENT_PEDO_DATA = 0x13;
	public static final int GAIA_EVENT_PEDO_STATUS = 0x14;
}

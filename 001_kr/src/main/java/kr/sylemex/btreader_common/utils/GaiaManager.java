/*
 * Keeps one process-wide Gaia connection over Bluetooth SPP. It turns incoming Gaia messages into
 * Android broadcasts and pushes pedometer samples to LGHealthApi. connect() builds a GaiaLink
 * whose receive handler, mGaiaMessageHandler, drives the rest: CONNECTED registers for user-action
 * notifications and asks for pedometer status, ERROR schedules a reconnect, and UNHANDLED commands
 * are split into acknowledgements and event notifications. Outgoing commands such as vibration go
 * through sendCommand(). mPrevTimeStamp is shared state: it is reset on connect and whenever the
 * pedometer turns on, and each pedometer data event measures its duration from it.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.csr.gaia.android.library.Gaia;
import com.csr.gaia.android.library.GaiaCommand;
import com.csr.gaia.android.library.GaiaLink;
import com.lge.lifetracker.extensionapi.LGHealthApi;
import com.lge.lifetracker.extensionapi.data.ActivityData;

import java.nio.ByteBuffer;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

public class GaiaManager {
	/**
	 * Action codes compared with the value read from a user-action event; USER_ACTION5 is matched
	 * but sends no broadcast.
	 */
	private static final int POWER_OFF = 0x607a;
	private static final int USER_ACTION1 = 0x60c0;
	private static final int USER_ACTION2 = 0x60c1;
	private static final int USER_ACTION3 = 0x60c2;
	private static final int USER_ACTION4 = 0x60c3;
	private static final int USER_ACTION5 = 0x60c4;
	private static final int PRESS_IGNORE_NEXT = 0x6095;
	private static final int PRESS_IGNORE_PREV = 0x6096;
	
	private static final int MAX_RETRY_CONNECT_COUNT = 5;
	
	private Context mContext;
	private GaiaLink mGaiaLink;
	/**
	 * Created lazily under the class lock in instance(); the Context from the first call is kept
	 * for the process, and later arguments are ignored.
	 */
	private static GaiaManager sInstance;
	
	/**
	 * Set only by the handler on CONNECTED and DISCONNECTED; vibrate() and justVibrate() do
	 * nothing while it is false, and sendConnectionBroadcast() reports it.
	 */
	public boolean isConnected = false;
	private int mRetryConntectCount = 0;
	private long mPrevTimeStamp = 0;
	
	private GaiaManager(Context context) {
		mContext = context;
	}
	
	public synchronized static GaiaManager instance(Context context) {
		if (sInstance == null) {
			sInstance = new GaiaManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Creates a fresh SPP link on each call and routes all of its messages to mGaiaMessageHandler.
	 * The outcome arrives later as a CONNECTED, DISCONNECTED or ERROR message, not as a return
	 * value, and exceptions are only printed.
	 */
	public void connect(String bluetoothAddress) {
		try {
			Logging.i("GaiaManager|connect|try to : "+bluetoothAddress+"|");
			mGaiaLink = new GaiaLink(GaiaLink.Transport.BT_SPP);
			if (mGaiaLink != null) {
			    mGaiaLink.setReceiveHandler(mGaiaMessageHandler);
			    mGaiaLink.connect(bluetoothAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on each ERROR message. While the counter is 0 to 5 it is incremented and a reconnect
	 * is posted one second later, so at most six attempts follow in a row. The next ERROR resets
	 * the counter to 0 without retrying, and CONNECTED or DISCONNECTED also reset it.
	 */
	private void retryConnect() {
		if (mGaiaLink != null) {
			if (mRetryConntectCount > MAX_RETRY_CONNECT_COUNT) {
				mRetryConntectCount = 0;
				
			} else {
				mRetryConntectCount++;
				Runnable runn = new Runnable() {
					@Override
					public void run() {
						try {
							// Checked again when the task runs: if disconnect() ran during the
							// delay the link is null and the retry is dropped. The address is read
							// before disconnect() clears mGaiaLink.
							if (mGaiaLink != null) {
								String bluetoothAddress = mGaiaLink.getBluetoothAddress();
								disconnect();
								connect(bluetoothAddress);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}

					}
				};
				new Handler().postDelayed(runn, 1000);
			}
		}
	}
	
	/**
	 * Nulling mGaiaLink turns sendCommand(), sendAcknowledgement() and pending retries into no-ops
	 * until connect() runs again.
	 */
	public void disconnect() {
		try {
			if (mGaiaLink != null) {
				mGaiaLink.disconnect();
				mGaiaLink = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handler() binds to the creating thread's Looper, so instance() must first be called on a
	 * thread that has one. Returning false lets the Handler's own handleMessage run too, which
	 * does nothing here.
	 */
	private Handler mGaiaMessageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case CONNECTED:
			    Logging.i("GaiaManager|handleMessage|+++++++++++++++++++ GAIA connected +++++++++++++++++++|");
			    
				// isConnected is set before the broadcast so receivers read connected=true, and
				// mPrevTimeStamp is reset so the first pedometer sample is measured from the
				// moment of connection.
				mRetryConntectCount = 0;
				isConnected = true;
				registGaiaCommand();
				sendConnectionBroadcast();
				mPrevTimeStamp = System.currentTimeMillis();
				Logging.w("[Health] GET_PEDO_STATUS");
				sendCommand(GaiaComm.COMMAND_GET_PEDO_STATUS, null);
				
				requestLGHealthDuration();
				break;
			    
	        case DISCONNECTED:
	            Logging.i("GaiaManager|handleMessage|------------------- GAIA disconnected ------------------|");
	            
	            mRetryConntectCount = 0;
	            isConnected = false;
	            sendConnectionBroadcast();
	            break;
				
			case UNHANDLED:
				handlingGaiaCommand(msg);
				break;
				
			case ERROR:
				retryConnect();
				break;
				
			default:
				break;
			}
			return false;
		}
	});
	
	private void registGaiaCommand() {
		try {
			if (mGaiaLink != null) {
				mGaiaLink.registerNotification(Gaia.EventId.USER_ACTION);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The switch matches commandId minus 0x8000 against GaiaComm constants, while the if-chain
	 * below compares the full value; for example 0x8303 is 0x303 in the switch. Every branch reads
	 * payload[0] as its status byte.
	 */
	private void handlingGaiaAck(final int commandId, byte[] payload) {
	    Logging.d("commandId=0x"+Integer.toHexString(commandId - 0x8000));
	    int command = commandId - 0x8000;
	    switch (command) {
		case GaiaComm.COMMAND_GET_PEDO_STATUS:
			Logging.w("[Health] COMMAND_GET_PEDO_STATUS ret=" + payload[0]);
			// A first byte of 1 means on and anything else means off; turning on restarts the
			// duration clock.
			final boolean isPedoOn = (payload[0] == 1) ? true : false;
			if(isPedoOn) mPrevTimeStamp = System.currentTimeMillis(); 
			
			final Intent intentPedoStatus = new Intent(HealthUtil.ACTION_PEDO_STATUS);
			intentPedoStatus.putExtra(HealthUtil.EXTRA_ON, isPedoOn);
			mContext.sendBroadcast(intentPedoStatus);
			break;
			
		case GaiaComm.COMMAND_SET_TRANSFER_INTERVAL_PEDO_DATA_REQ:
			Logging.w("[Health] COMMAND_SET_TRANSFER_INTERVAL_PEDO_DATA_REQ ret=" + payload[0]);
			break;
			
		case GaiaComm.COMMAND_SET_GOAL_VIB_REQ:
			Logging.w("[Health] COMMAND_SET_GOAL_VIB_REQ ret=" + payload[0]);
			break;
		}
	    
	    if (commandId == 0x8303) {
            Logging.d("COMMAND_GET_MODULE_ID");
            String statusCode = Gaia.Status.valueOf(payload[0]).toString();
            Short moduleId;
            // The module ID is two big-endian bytes at offset 3 for Gaia 2.2 and at offset 5
            // otherwise. It goes into the intent only on SUCCESS; any other status sends -1.
            if( BluetoothUtil.isGaia2_2() )
				moduleId = ByteBuffer.wrap(payload, 3, 2).getShort();
			else 
				moduleId = ByteBuffer.wrap(payload, 5, 2).getShort();
            Logging.d("moduleId="+moduleId);
            
            Intent intent = new Intent("com.lge.tone_n_talk.resp_get_module_id");
            intent.putExtra("status_code", statusCode);
            if (statusCode.equals(Gaia.Status.SUCCESS.toString())) {
                intent.putExtra("module_id", moduleId.intValue());
            } else {
                intent.putExtra("module_id", -1);
            }
            mContext.sendBroadcast(intent);
            
        } else if (commandId == 0x8292) {
            Logging.d("COMMAND_GET_TTS_LANGUAGE");
            String statusCode = Gaia.Status.valueOf(payload[0]).toString();
            
            Intent intent = new Intent("com.lge.tone_n_talk.resp_get_current_language");
            intent.putExtra("status_code", statusCode);
            // The signed byte is widened, so a byte above 0x7F arrives as a negative number.
            intent.putExtra("language_num", (int) payload[1]);
            mContext.sendBroadcast(intent);
            
        } else if (commandId == 0x8212) {
            Logging.d("COMMAND_SET_TTS_LANGUAGE");
            String statusCode = Gaia.Status.valueOf(payload[0]).toString();
            
            Intent intent = new Intent("com.lge.tone_n_talk.resp_set_language");
            intent.putExtra("status_code", statusCode);
            mContext.sendBroadcast(intent);
            
        } else if (commandId == 0x820b) {
            Logging.d("COMMAND_CHANGE_TTS_LANGUAGE");
            String statusCode = Gaia.Status.valueOf(payload[0]).toString();
            
            Intent intent = new Intent("com.lge.tone_n_talk.resp_change_language");
            intent.putExtra("status_code", statusCode);
            mContext.sendBroadcast(intent);
        }
	}
	
	/**
	 * Acknowledgements go to handlingGaiaAck, and 0x4003 commands are treated as events. Pedometer
	 * data and status events are handled, acknowledged and return early; any other 0x4003 command
	 * falls through to the user-action path.
	 */
	private void handlingGaiaCommand(android.os.Message msg) {
	    GaiaCommand command = (GaiaCommand) msg.obj;
	    int commandId = command.getCommandId();
	    if(commandId != 0x4003) 
	    	Logging.d("> CommandId=0x"+Integer.toHexString(commandId));
		if (command.isAcknowledgement()) {
			handlingGaiaAck(command.getCommandId(), command.getPayload());
		} else {
			// event notification
			if(BluetoothUtil.isPedoSupport() && commandId == 0x4003) {
				int eventNum = getEventNum(command);
				if(eventNum != -1) {
					// pedometer data event
					if(eventNum == GaiaComm.GAIA_EVENT_PEDO_DATA) {
						Logging.w("[Health] GAIA_EVENT_PEDO_DATA");
						byte[] payload = command.getPayload();
						int activity = payload[1];
						// Steps are read as a big-endian signed short from offsets 2 and 3, so the
						// value spans -32768 to 32767.
						int steps = ByteBuffer.wrap(payload, 2, 2).getShort();
						Logging.w("[Health] EVENT_PEDO_DATA : Activity=" + activity + ", Steps=" + steps);
						
						long timestamp = System.currentTimeMillis();
						// Example: last reset at 1000 ms and a sample at 61000 ms give a duration
						// of 60000 and a start of 1000.
						long duration = timestamp - mPrevTimeStamp;
						// mPrevTimeStamp is moved forward before the record is built, so start()
						// is taken as now less the duration, the start of the interval.
						mPrevTimeStamp = timestamp;
						Logging.w("[Health]" +
								"\n\ttimestamp="+timestamp +
								"\n\tduration="+duration +
								"\n\tsteps="+steps);
						
						final String deviceName = BluetoothUtil.getConnectedDeviceName();
						// The sample is acknowledged even when the health API check fails; it is
						// only not recorded.
						if (HealthUtil.isSupportLGHealth(mContext)) {
							LGHealthApi.setActivity(mContext, new ActivityData.Builder()
							.device(deviceName).start(timestamp - duration)
							.duration(duration).steps(steps).build());
						} else {
							Logging.d("LG Health is not installed");
						}
						sendAcknowledgement(command, Gaia.Status.SUCCESS);
						return;
						
					// pedometer status event
					} else if(eventNum == GaiaComm.GAIA_EVENT_PEDO_STATUS) {
						Logging.w("[Health] GAIA_EVENT_PEDO_STATUS");
						byte[] payload = command.getPayload();
						int status = payload[1];
						Logging.w("[Health] GAIA_EVENT_PEDO_STATUS : status=" + status);
						
						// Same on/off rule as the GET_PEDO_STATUS acknowledgement, but read from
						// payload[1] because payload[0] holds the event number.
						final boolean isPedoOn = (status == 1) ? true : false;
						if(isPedoOn) mPrevTimeStamp = System.currentTimeMillis(); 
						
						final Intent intentPedoStatus = new Intent(HealthUtil.ACTION_PEDO_STATUS);
						intentPedoStatus.putExtra(HealthUtil.EXTRA_ON, isPedoOn);
						mContext.sendBroadcast(intentPedoStatus);
						sendAcknowledgement(command, Gaia.Status.SUCCESS);
						return;
					}
				}
			}
			
			// Reached for non-pedometer events, and for all 0x4003 events when pedometer support
			// is off.
			if (command.getCommandId() == 0x4003) {
			    Gaia.EventId event_id = command.getEventId();
			    final int action = command.getShort(1);
			    if (command.getEventId() == Gaia.EventId.USER_ACTION) {
			        handlingUserAction(action);
			    }
			    // POWER_OFF gets no acknowledgement; for a USER_ACTION event handlingUserAction
			    // has already disconnected and left mGaiaLink null. When the event ID is known,
			    // its ordinal is sent back as the acknowledgement payload.
			    if (action != POWER_OFF) {
			        if (event_id == null) {
			            sendAcknowledgement(command, Gaia.Status.SUCCESS);
			        } else {
			            sendAcknowledgement(command, Gaia.Status.SUCCESS, event_id.ordinal());
			        }
			    }
			}
		}
	}
	
	/**
	 * Returns the first payload byte as the event number. It returns -1 for a null or empty
	 * payload, for a command that isKnownCommand(0x4003) rejects, or on a RuntimeException. A
	 * first byte of 0xFF also reads as -1 and is treated as no event.
	 */
	private int getEventNum(final GaiaCommand command) {
		int eventNum = -1;
		try {
			final byte[] payload = command.getPayload();
			if(payload != null && payload.length != 0) {
				if(command.isKnownCommand(0x4003)) {
					eventNum = payload[0];
				}
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
		return eventNum;
	}
	
	/**
	 * Maps action codes to broadcasts whose action strings come from resources. Both ignore codes
	 * share one broadcast, and unknown codes are dropped.
	 */
	private void handlingUserAction(int action) {
	    switch (action) {
        case POWER_OFF:
            Logging.d("action=power_off");
            disconnect();
            break;
            
        case PRESS_IGNORE_NEXT:
        case PRESS_IGNORE_PREV:
            Logging.d("action=ignore");
            sendBroadcast(R.string.action_ignore);
            break;
            
        case USER_ACTION1:
            Logging.d("action=speed_dial");
            sendBroadcast(R.string.action_speed_dial);
            break;
            
        case USER_ACTION2:
            Logging.d("action=next");
            sendBroadcast(R.string.action_next);
            break;

        case USER_ACTION3:
            Logging.d("action=prev");
            sendBroadcast(R.string.action_prev);
            break;
            
        case USER_ACTION4:
            Logging.d("action=USER_ACTION4");
            sendBroadcast(R.string.action_vol_ffrew);
            break;
            
        case USER_ACTION5:
            Logging.d("action=USER_ACTION5");
            break;
            
        default:
            break;
        }
	}

	/**
	 * The intent action is the resolved resource string, so receivers must register that same
	 * string.
	 */
	private void sendBroadcast(int strId) {
	    final Intent intent = new Intent(mContext.getString(strId));
        mContext.sendBroadcast(intent);
	}

	public void sendConnectionBroadcast() {
		Intent intent = new Intent(mContext.getString(R.string.action_gaia_connection_changed));
		intent.putExtra("connected", isConnected);
		mContext.sendBroadcast(intent);
	}

    /**
     * Needs an open connection and the vibrate preference on; justVibrate() skips the preference
     * check. Both send command 0x20d with the payload from vibratePayload().
     */
    public void vibrate(int effectId) {
		if (!isConnected) {
			return; 
		}
		
	    if (PreferenceHelper.instance(mContext).isVibrateServiceOn()) {
			byte[] payload = vibratePayload(effectId);
			if (payload != null) {
				sendCommand(0x20d, payload);
			}
	    }
	}
    
	public void justVibrate(int effectId) {
		if (!isConnected) {
			return;
		}
		
		byte[] payload = vibratePayload(effectId);
		if (payload != null) {
			sendCommand(0x20d, payload);
		}
	}

	/**
	 * Returns null for the resource-defined zero pattern, so no command is sent. Otherwise the
	 * effect ID is cut to one byte at index 8, so 258 becomes 2, and the other bytes are fixed.
	 */
	private byte[] vibratePayload(int effectId) {
		if (effectId == mContext.getResources().getInteger(R.integer.vibrate_pattern_zero)) {
			return null; 
		}
		
        return new byte[]{
        		(byte)0x02, (byte)0x00, (byte)0x01, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)effectId, (byte)0x00, (byte)0x0a, (byte) 0x08, (byte) 0x04};
	}
	
	/**
	 * The varargs ints are passed as the acknowledgement payload; with none given, only the status
	 * is sent. Failures are printed, not thrown.
	 */
	private void sendAcknowledgement(final GaiaCommand command, final Gaia.Status status, final int... payload) {
		try {
			if (mGaiaLink != null) {
				mGaiaLink.sendAcknowledgement(command, status, payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Dropped silently when no link exists, so callers get no sign that a command went unsent.
     */
    public void sendCommand(final int commandID, final byte[] payload) {
		try {
			if (mGaiaLink != null) {
				mGaiaLink.sendCommand(10, commandID, payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Runs on every CONNECTED message. It asks LGHealthApi to update only when the device name
     * contains HBSA100 and the health app check passes.
     */
    private void requestLGHealthDuration() {
		if(isBTDeviceHBSA100() && HealthUtil.isSupportLGHealth(mContext)){
			Logging.i("GaiaManager"," LGHealthApi.updateDuration");
			LGHealthApi.updateDuration(mContext);
		}
		
	}
    
    /**
     * Matches by substring, so any name containing HBSA100 qualifies; a null link or an empty name
     * gives false.
     */
    private boolean isBTDeviceHBSA100() {
		
		if (mGaiaLink != null) {
			String btDeviceName = mGaiaLink.getName();
			if (!TextUtils.isEmpty(btDeviceName) && btDeviceName.contains("HBSA100")) {
				Logging.i("GaiaManager"," BT paired device is HBSA100");
				return true;
			}
		}
		
		Logging.i("GaiaManager"," BT paired device is Not HBSA100");
		
		return false;
	}
}

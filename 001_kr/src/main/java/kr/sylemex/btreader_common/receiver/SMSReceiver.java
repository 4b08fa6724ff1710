/*
 * Turns an incoming SMS broadcast into a spoken-message broadcast when the app is enabled. It
 * joins the bodies of all PDUs and strips the sender down to digits. It then fills one of two
 * string templates, with or without a contact name, and sends the result under the read-SMS
 * action. The readMessage extra is false when the read-when-display-off setting is on and the
 * screen is on.
 */
package kr.sylemex.btreader_common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.AddressUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.SystemUtil;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive and read by makeTTSMsg, so it holds the context of the
     * latest delivery only.
     */
    private Context mContext;

    public SMSReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if(!PreferenceHelper.instance(mContext).toggleAppStop())
        	return;
        
        boolean readMessage = true;
        
        if(PreferenceHelper.instance(mContext).isReadWhenDisplayOff()){
        	if(SystemUtil.isScreenOn(mContext))
        		readMessage = false;
        }
        
        Logging.d("readMessage=" + readMessage);
        
        String number = "";
        ArrayList<String> messages = new ArrayList<String>();

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        Object[] pdus = (Object[])bundle.get("pdus");
        if (pdus == null) {
            return;
        }

        // Each PDU is one part of a possibly multi-part message. Bodies are kept in arrival order,
        // while number ends up as the sender of the last part.
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
            number = msg.getDisplayOriginatingAddress();
            messages.add(msg.getDisplayMessageBody());
        }

        if (!TextUtils.isEmpty(number) && number.contains(";")) {
            // keep only the first address
            number = number.split(";")[0];
        }

        // Example: "+1 (555) 010-2030" becomes "15550102030", so the name lookup gets digits only.
        if (!TextUtils.isEmpty(number)) {
            number = number.trim().replaceAll("[^0-9]", "");
        }

        // Parts are joined with single spaces. A one-part SMS with an empty body gives an empty
        // string, and nothing is broadcast.
        String strMessage = TextUtils.join(" ", messages);
        Logging.i("SMSReceiver|onReceive| " + number + "|" + strMessage);
        if (!TextUtils.isEmpty(strMessage)) {
            String msgForTTS = makeTTSMsg(number, strMessage);

            Logging.i("SMSReceiver|onReceive|tts msg : " + msgForTTS + "|");

            Intent smsIntent = new Intent(mContext.getString(R.string.action_read_sms_mms_msg));

            smsIntent.putExtra("app_name", "SMS/MMS");
            smsIntent.putExtra("icon_res_name", "indi_noti_sms");
            smsIntent.putExtra("message", msgForTTS);
            smsIntent.putExtra("com.lge.tone_and_talk.extra_read_msg", readMessage);
            mContext.sendBroadcast(smsIntent);
        }
    }

    /**
     * Uses the named template when AddressUtil finds a name for the number, and the plain one
     * otherwise. The $name and $msg placeholders are filled by plain string replacement.
     */
    private String makeTTSMsg(String number, String strMessage) {
        String name = null;
        if (!TextUtils.isEmpty(number))
            name = AddressUtil.displayName(mContext, number);

        return TextUtils.isEmpty(name) ? mContext.getString(R.string.msg_read_sms).replace("$msg", strMessage)
                : mContext.getString(R.string.msg_read_sms_with_name).replace("$name", name).replace("$msg", strMessage);
    }
}

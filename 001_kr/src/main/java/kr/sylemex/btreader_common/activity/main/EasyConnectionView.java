/*
 * Shows the easy-pairing panel in one of three states: connected, not connected, or
 * multi-connected. Each state method decides which of the connect button and the three message
 * texts are visible, swaps the picture, and attaches a click listener that opens the Bluetooth
 * connection screen through BluetoothUtil for the given Activity. Callers choose the state by
 * calling one of these methods, and the view keeps no state of its own beyond its child views.
 */
package kr.sylemex.btreader_common.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.BluetoothUtil;

/**
 * 이지페어링 화면을 정의한 view
 *
 */
public class EasyConnectionView extends LinearLayout {
	
	private ImageView mImgEasyConnection; //이지페어링 연결 image
	private Button mBtnBluetoothConnect; //블루투스 연결
	private TextView mTxtConnectMsg; //connect 메시지 (연결되었을 경우)
	private TextView mTxtDisconnectMsg; //disconnect 메시지 (연결되지 않았을 경우)
    /**
     * Message shown only in the multi-connect state.
     */
    private TextView mTxtMultiConnectMsg;
    
	public EasyConnectionView(Context context) {
		super(context);
		setView(context);
	}
	
	public EasyConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setView(context);
	}
	
	public EasyConnectionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        setView(context);
	}

	@SuppressLint("InflateParams")
	private void setView(Context context) {
        // Inflated with no parent, which is why the InflateParams warning is suppressed, so layout
        // params are set by hand before the view is added.
        View view = LayoutInflater.from(context).inflate(R.layout.view_easy_connection, null);
        
        mImgEasyConnection = (ImageView)view.findViewById(R.id.img_easy_connection);
        mBtnBluetoothConnect = (Button)view.findViewById(R.id.btn_connect);
        mTxtConnectMsg = (TextView)view.findViewById(R.id.text_connect_msg);
        mTxtDisconnectMsg = (TextView)view.findViewById(R.id.text_disconnect_msg);
        mTxtMultiConnectMsg = (TextView)view.findViewById(R.id.text_multi_connect_msg);
        
    	LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	view.setLayoutParams(params);
    	
    	addView(view);
    }
    
    /**
     * 이지페어링 상태 -> connect
     * @param deviceName 연결된 device명
     * @param activity
     */
    public void connect(String deviceName, final Activity activity) {
		// INVISIBLE keeps the button's space in the layout, while the connect text below becomes
		// visible.
		mBtnBluetoothConnect.setVisibility(View.INVISIBLE);
		mTxtDisconnectMsg.setVisibility(View.INVISIBLE);
        mTxtMultiConnectMsg.setVisibility(View.INVISIBLE);
		mTxtConnectMsg.setVisibility(View.VISIBLE);
		mImgEasyConnection.setImageResource(R.drawable.toneandtalk_image_02);
		// The device name fills the first format placeholder of the easy_pairing_connect_to
		// string.
		mTxtConnectMsg.setText(String.format(getContext().getString(R.string.easy_pairing_connect_to), deviceName));
		// In this state the picture, not the button, opens the connection screen; the other two
		// state methods do not clear this listener, so the picture stays tappable after a switch.
		mImgEasyConnection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothUtil.showConnectBluetoothActivity(activity);
			}
		});
    }
    
    /**
     * 이지페어링 상태 -> disconnect
     * @param activity
     */
    public void notConnect(final Activity activity) {
		mBtnBluetoothConnect.setVisibility(View.VISIBLE);
		mTxtDisconnectMsg.setVisibility(View.VISIBLE);
        mTxtMultiConnectMsg.setVisibility(View.INVISIBLE);
		// GONE, unlike INVISIBLE, removes the connect text from the layout so that it takes no
		// space.
		mTxtConnectMsg.setVisibility(View.GONE);
		mImgEasyConnection.setImageResource(R.drawable.toneandtalk_image_01);
		mBtnBluetoothConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothUtil.showConnectBluetoothActivity(activity);
			}
		});
        
        
    }
    
    /**
     * 이지페어링 상태 -> multiConnect
     * @param activity
     */
    public void multiConnect(final Activity activity) {
        // Same arrangement as the not-connected state, except that the multi-connect message takes
        // the place of the disconnect message.
        mBtnBluetoothConnect.setVisibility(View.VISIBLE);
        mTxtDisconnectMsg.setVisibility(View.INVISIBLE);
        mTxtMultiConnectMsg.setVisibility(View.VISIBLE);
        mTxtConnectMsg.setVisibility(View.GONE);
        mImgEasyConnection.setImageResource(R.drawable.toneandtalk_image_01);
        mBtnBluetoothConnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothUtil.showConnectBluetoothActivity(activity);
            }
        });
        
        
    }
}

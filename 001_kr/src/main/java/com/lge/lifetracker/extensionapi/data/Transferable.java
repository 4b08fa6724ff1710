package com.lge.lifetracker.extensionapi.data;

import android.os.Parcelable;
import android.os.RemoteException;

import com.lge.lifetracker.extensionapi.AgentConnector;

/**
 * Data that the extension hands to the health app's agent service; kept in the queue of
 * LGHealthExtensionService until transfer() reaches the service.
 */
public interface Transferable extends Parcelable {
    enum Result {
        SUCCESS,
        FAIL,
        APP_NOT_STANDBY
    }

    Result transfer(AgentConnector api) throws RemoteException;
}

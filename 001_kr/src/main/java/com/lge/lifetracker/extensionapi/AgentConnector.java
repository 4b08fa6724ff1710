package com.lge.lifetracker.extensionapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lge.lifetracker.extensionapi.service.IAgentProxyService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for connect and bind remote {@link android.app.Service} to fetch {@link IAgentProxyService}
 * and retrieve remote {@link android.os.IInterface} by calling {@link AgentConnector#getService()}
 * When Your Service is ready, you should call {@link AgentConnector#unBind()} to
 * stop remote service. SO DO NOT FORGET TO CALL {@link AgentConnector#unBind()}.
 */
public class AgentConnector {

    private static final String TAG = AgentConnector.class.getSimpleName();

    /**
     * Bind Service and Fetch {@link IAgentProxyService} when it's ready
     * @param context The Context in which to interact with the {@link android.app.Service}
     * @param remoteServiceComponent {@link ComponentName} to bind
     *                                           use {@link ComponentName#unflattenFromString(String)}
     *                                           and stored {@link ComponentName#flattenToString()}.
     * @return {@link AgentConnector}
     * @throws InterruptedException By {@link BlockingQueue#take()} to fetch {@link IAgentProxyService}
     */
    public static AgentConnector connectAndBind(Context context, ComponentName remoteServiceComponent)
            throws InterruptedException {
        BlockingQueue<IAgentProxyService> queue = new LinkedBlockingQueue<>(1);

        ServiceConnection healthServiceConnection = new ServiceConnection() {
            volatile boolean mConnectedAtLeastOnce = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected: " + name);
                if (!mConnectedAtLeastOnce) {
                    mConnectedAtLeastOnce = true;
                    try {
                        queue.put(IAgentProxyService.Stub.asInterface(service));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "onServiceDisconnected: " + name);
            }
        };
        Log.i(TAG, "start bindService to " + remoteServiceComponent.flattenToShortString());

        final Intent intent = new Intent(IAgentProxyService.class.getName());
        intent.setComponent(remoteServiceComponent);
        boolean isBound = context.bindService(intent, healthServiceConnection, Context.BIND_AUTO_CREATE);

        if (!isBound) {
            throw new AssertionError("could not bind to healthServiceConnection");
        }

        try {
            return new AgentConnector(context, healthServiceConnection, queue.take());
        } catch (InterruptedException e) {
            context.unbindService(healthServiceConnection);
            throw e;
        }
    }

    private final Context context;
    private final ServiceConnection serviceConnection;
    private final IAgentProxyService remoteService;

    /**
     * Stop to bind Remote Service
     */
    public void unBind() {
        Log.i(TAG, "unbindService");
        context.unbindService(serviceConnection);
    }

    /**
     * Check If Remote Service is alive
     * @return {@code true} if Remote Service is alive, {@code false} otherwise.
     */
    public boolean isAlive() {
        return remoteService != null && remoteService.asBinder().isBinderAlive();
    }

    public IAgentProxyService getService() {
        return remoteService;
    }

    private AgentConnector(Context context,
                           ServiceConnection serviceConnection,
                           IAgentProxyService remoteService) {
        this.context = context;
        this.serviceConnection = serviceConnection;
        this.remoteService = remoteService;
    }

}

/*
 * Holds one activity record (device, start time, duration, step count) that is filled in through
 * the nested Builder, passed between processes as a Parcel, and sent to the agent service by
 * transfer. transfer checks that the connector is alive, calls setActivity and maps its boolean
 * reply onto a Result.
 */
package com.lge.lifetracker.extensionapi.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.lge.lifetracker.extensionapi.AgentConnector;
import com.lge.lifetracker.extensionapi.service.IAgentProxyService;

public class ActivityData implements Transferable {
    /**
     * Passed as the first argument of setActivity so the receiver can tell which argument layout
     * it gets; being static, it is never written to the Parcel.
     */
    private static final transient int VERSION = 1;
    private String device;
    private long startMS;
    private long durationMS;
    private int steps;

    public ActivityData() {
    }

    @Override
    public Result transfer(AgentConnector api) throws RemoteException {
        if (!api.isAlive()) {
            return Result.FAIL;
        }

        IAgentProxyService service = api.getService();
        // Calories and distance are not held by this class, so both are sent as 0. A false reply
        // becomes APP_NOT_STANDBY, and a RemoteException from the call reaches the caller.
        if(service.setActivity(VERSION, device, startMS, durationMS, steps, 0, 0)) {
            return Result.SUCCESS;
        } else {
            return Result.APP_NOT_STANDBY;
        }
    }

    public String getDevice() {
        return device;
    }

    public long getStartMS() {
        return startMS;
    }

    public long getDurationMS() {
        return durationMS;
    }

    public long getStep() {
        return steps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device);
        dest.writeLong(startMS);
        dest.writeLong(durationMS);
        dest.writeInt(steps);
    }

    public static final Parcelable.Creator<ActivityData> CREATOR = new Parcelable.Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel source) {
            return new ActivityData(source);
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel wrote them; a mismatch would shift every
     * later value.
     */
    protected ActivityData(Parcel in) {
        this.device = in.readString();
        this.startMS = in.readLong();
        this.durationMS = in.readLong();
        this.steps = in.readInt();
    }

    public static class Builder {
        private ActivityData activityData;

        public Builder() {
            activityData = new ActivityData();
        }

        public Builder device(String name) {
            activityData.device = name;
            return this;
        }

        public Builder start(long startMS) {
            activityData.startMS = startMS;
            return this;
        }

        public Builder duration(long durationMS) {
            activityData.durationMS = durationMS;
            return this;
        }

        public Builder steps(int steps) {
            activityData.steps = steps;
            return this;
        }

        /**
         * Returns the same instance the builder keeps writing to, so setter calls made after build
         * also change the returned object.
         */
        public ActivityData build() {
            return activityData;
        }
    }
}

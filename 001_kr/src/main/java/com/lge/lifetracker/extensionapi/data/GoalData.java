/*
 * Carries a goal, built through the nested Builder and sent across processes as a Parcelable: a
 * timestamp, calorie, step and distance values kept as strings, and a GoalType. The enum travels
 * as its name string. Both the Parcel reader and getGoalTypeConverter fall back to STEP for any
 * name they do not recognise.
 */
package com.lge.lifetracker.extensionapi.data;

import android.os.Parcel;
import android.os.Parcelable;

public class GoalData implements Parcelable {
    enum GoalType{
        STEP,CALORIES,DISTANCE
    }
    private long dateTime;
    private String calories;
    private String steps;
    private String distances;
    private GoalType type;

    public GoalData() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.dateTime);
        dest.writeString(this.calories);
        dest.writeString(this.steps);
        dest.writeString(this.distances);
        // A null type is written as an empty string, which the reader cannot match, so it comes
        // back as STEP.
        dest.writeString((this.type == null) ? "" : type.name());
    }

    public static final Creator<GoalData> CREATOR = new Creator<GoalData>() {
        @Override
        public GoalData createFromParcel(Parcel in) {
            return new GoalData(in);
        }

        @Override
        public GoalData[] newArray(int size) {
            return new GoalData[size];
        }
    };

    protected GoalData(Parcel in) {
        this.dateTime = in.readLong();
        this.calories = in.readString();
        this.steps = in.readString();
        this.distances = in.readString();
        // valueOf throws IllegalArgumentException for an empty or unknown name, and the catch then
        // picks STEP. Examples are a null type written as an empty string, or a constant renamed
        // on one side only.
        try {
            this.type = GoalData.GoalType.valueOf(in.readString());
        }catch (IllegalArgumentException e){
            this.type = GoalData.GoalType.STEP;
        }
    }

    public static GoalType getGoalTypeConverter(String type) {
        // Matches exact upper-case names only. Lower-case or unknown text returns STEP, and a null
        // argument throws NullPointerException from the string switch.
        switch (type){
            case "STEP": return GoalType.STEP;
            case "CALORIES": return GoalType.CALORIES;
            case "DISTANCE": return GoalType.DISTANCE;
            default: return GoalType.STEP;
        }
    }

    public static class Builder {
        private GoalData goalData;

        public Builder() {
            goalData = new GoalData();
        }

        public Builder dateTime(long dateTime) {
            goalData.dateTime = dateTime;
            return this;
        }

        public Builder calories(String calories) {
            goalData.calories = calories;
            return this;
        }

        public Builder steps(String steps) {
            goalData.steps = steps;
            return this;
        }

        public Builder distances(String distances) {
            goalData.distances = distances;
            return this;
        }

        public Builder type(GoalType type) {
            goalData.type = type;
            return this;
        }

        public GoalData build() {
            return goalData;
        }
    }
}

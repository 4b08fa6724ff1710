/*
 * Describes one extension entry (device, description, feature, package, an encoded Intent, a
 * drawable id and an enabled flag) that is filled in through the nested Builder and carried across
 * processes as a Parcelable. writeToParcel and the Parcel constructor share one fixed field order:
 * five strings, then an int, then a byte. Both must change together when a field is added.
 */
package com.lge.lifetracker.extensionapi.data;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

public class ExtensionData implements Parcelable {

    private String device;
    private String description;
    private String feature;
    private String packageName;
    private String extraData;
    private int imageId;
    private boolean enabled;

    public ExtensionData() {
    }

    public String getDevice() {
        return device;
    }

    public String getDescription() {
        return description;
    }

    public String getFeature() {
        return feature;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getExtraData() {
        return extraData;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public String toString() {
        // Only device and description appear; a null field prints as the word null.
        return "[" + device + ", " + description + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device);
        dest.writeString(this.description);
        dest.writeString(this.feature);
        dest.writeString(this.packageName);
        dest.writeString(this.extraData);
        dest.writeInt(this.imageId);
        // The flag is stored as a byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<ExtensionData> CREATOR = new Parcelable.Creator<ExtensionData>() {
        @Override
        public ExtensionData createFromParcel(Parcel source) {
            return new ExtensionData(source);
        }

        @Override
        public ExtensionData[] newArray(int size) {
            return new ExtensionData[size];
        }
    };

    /**
     * Mirrors writeToParcel: device, description, feature, packageName and extraData as strings,
     * then imageId and the enabled byte.
     */
    protected ExtensionData(Parcel in) {
        this.device = in.readString();
        this.description = in.readString();
        this.feature = in.readString();
        this.packageName = in.readString();
        this.extraData = in.readString();
        this.imageId = in.readInt();
        this.enabled = in.readByte() != 0;
    }

    public static class Builder {
        private ExtensionData extensionData;

        public Builder() {
            extensionData = new ExtensionData();
        }

        public Builder device(String name) {
            extensionData.device = name;
            return this;
        }

        public Builder feature(String feature) {
            extensionData.feature = feature;
            return this;
        }

        public Builder description(String description) {
            extensionData.description = description;
            return this;
        }

        /**
         * Takes a drawable resource id; the annotation lets lint flag values that are not drawable
         * ids.
         */
        public Builder image(@DrawableRes int resId) {
            extensionData.imageId = resId;
            return this;
        }

        public Builder packageName(String packageName) {
            extensionData.packageName = packageName;
            return this;
        }

        public Builder extraData(Intent intent) {
            // Stores the Intent as a string in the intent: URI scheme, which Intent.parseUri with
            // the same flag can turn back into an Intent. A null intent throws
            // NullPointerException here.
            extensionData.extraData = intent.toUri(Intent.URI_INTENT_SCHEME);
            return this;
        }

        public Builder enabled(boolean enabled) {
            extensionData.enabled = enabled;
            return this;
        }

        /**
         * Hands out the builder's own instance rather than a copy, so later setter calls on this
         * Builder also change it.
         */
        public ExtensionData build() {
            return extensionData;
        }
    }
}

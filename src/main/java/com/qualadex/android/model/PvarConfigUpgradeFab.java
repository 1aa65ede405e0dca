package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * Model for the upgrade FAB configuration.
 */
public class PvarConfigUpgradeFab extends Asset {
    public static final Parcelable.Creator<PvarConfigUpgradeFab> CREATOR = new Parcelable.Creator<PvarConfigUpgradeFab>() {
        @Override
        public PvarConfigUpgradeFab createFromParcel(Parcel in) {
            return new PvarConfigUpgradeFab(in);
        }

        @Override
        public PvarConfigUpgradeFab[] newArray(int size) {
            return new PvarConfigUpgradeFab[size];
        }
    };

    @Expose
    public String text;
    @Expose
    public String icon;
    @Expose
    public String color;
    @Expose
    public String position;
    @Expose
    public boolean sizeMini;

    public PvarConfigUpgradeFab() {}

    @Override
    public int hashCode() {
        // The hash covers all five exposed fields. equals is not overridden, so two equal hashes
        // do not make two objects equal.
        return Objects.hash(this.text, this.icon, this.color, this.position, this.sizeMini);
    }

    @Override
    public int describeContents() {
        // Returns an empty flag bitmask.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // fields are not written to the parcel
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PvarConfigUpgradeFab{");
        sb.append("text='").append(this.text).append('\'');
        sb.append(", icon='").append(this.icon).append('\'');
        sb.append(", color='").append(this.color).append('\'');
        sb.append(", position='").append(this.position).append('\'');
        sb.append(", sizeMini=").append(this.sizeMini);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Creates a new instance of {@link PvarConfigUpgradeFab} from the {@link Parcel} provided.
     *
     * @param in {@link Parcel} to instantiate a new {@link PvarConfigUpgradeFab} instance from.
     */
    private PvarConfigUpgradeFab(Parcel in) {
        // fields are not read from the parcel
    }
}

/*
 * A deal as Gson reads it from the server, with its snake_case keys mapped by SerializedName. It
 * is also passed between screens through Parcelable, with its Place written inside the same
 * parcel. Equality and hashing use only the id, so two copies of one deal compare equal whatever
 * their other fields hold.
 */
package nz.co.cyvirix.plate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A deal offered by a place. Deal types 2 and 4 are available only between the from and to times
 * ("HH:mm:ss").
 */
public class Deal implements Parcelable {
    private long id;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("deal_type")
    private int dealType;
    @SerializedName("from_time")
    private String fromTime;
    @SerializedName("to_time")
    private String toTime;
    @SerializedName("image_url")
    private String imageUrl;
    private String description;
    private String conditions;
    private Place place;

    /**
     * Gson builds the object through this no-argument constructor and then sets the fields
     * directly; JSON keys that are missing leave their fields at defaults.
     */
    public Deal() {
    }

    public long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public int getDealType() {
        return dealType;
    }

    public String getFromTime() {
        return fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getConditions() {
        return conditions;
    }

    public Place getPlace() {
        return place;
    }

    @Override
    public boolean equals(Object other) {
        // Two deals are equal exactly when their ids match, as coupons are.
        return other instanceof Deal && ((Deal) other).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, as Long.hashCode
        // does, so equal ids give equal hashes; for example, id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor below.
        dest.writeLong(id);
        dest.writeString(fullName);
        dest.writeInt(dealType);
        dest.writeString(fromTime);
        dest.writeString(toTime);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeString(conditions);
        // writeValue records a type marker before the value, so a null place is written as null
        // and read back as null.
        dest.writeValue(place);
    }

    /**
     * Android looks up this public static field, by the name CREATOR, to rebuild Deals and Deal
     * arrays from parcels.
     */
    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    private Deal(Parcel in) {
        id = in.readLong();
        fullName = in.readString();
        dealType = in.readInt();
        fromTime = in.readString();
        toTime = in.readString();
        imageUrl = in.readString();
        description = in.readString();
        conditions = in.readString();
        // readValue needs Place's own class loader to find its CREATOR; the default loader may not
        // see app classes.
        place = (Place) in.readValue(Place.class.getClassLoader());
    }
}

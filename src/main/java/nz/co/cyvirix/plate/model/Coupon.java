/*
 * Holds one coupon as loaded from JSON by Gson, with its dates kept as raw strings and its deal
 * attached, and lets it be passed between Android components through a Parcel. The date getters
 * turn those strings into Joda DateTime values on demand. Equality and hashing use the id alone.
 * The Parcel constructor reads the fields back in the same order that writeToParcel wrote them.
 */
package nz.co.cyvirix.plate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Represents a coupon for a particular deal
 */
public class Coupon implements Parcelable {
    private long id;
    private boolean used;
    /**
     * The date fields stay as the JSON strings, and each getter builds a new DateTime from them on
     * every call, so no parsed value is cached.
     */
    @SerializedName("date_time_used")
    private String dateTimeUsedString;
    @SerializedName("start_date")
    private String startDateString;
    @SerializedName("expiry_date")
    private String expiryDateString;
    private Deal deal;

    public Coupon() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Deal getDeal() {
        return deal;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public DateTime getDateTimeUsed() {
        return new DateTime(dateTimeUsedString);
    }

    /**
     * Stores the ISO form that DateTime.toString gives, which getDateTimeUsed can parse back.
     */
    public void setDateTimeUsed(DateTime dateTime) {
        this.dateTimeUsedString = dateTime.toString();
    }

    public DateTime getStartDate() {
        return new DateTime(startDateString);
    }

    public DateTime getExpiryDate() {
        return new DateTime(expiryDateString);
    }

    @Override
    public boolean equals(Object other) {
        // Only the id is compared, so two coupons with the same id are equal even if their used
        // flag or dates differ.
        boolean result = false;
        if (other != null) {
            if (other == this) {
                result = true;
            }
            else if (other instanceof Coupon){
                Coupon otherCoupon = (Coupon) other;
                result = this.id == otherCoupon.id;
            }
        }
        return result;
    }

    /**
     * Folds the 64-bit id into 32 bits; for example, id 0x100000002 gives 2 XOR 1 = 3.
     */
    @Override
    public int hashCode() {
        // Follows equals: the id alone.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match, field by field, the read order in the Parcel
        // constructor; if they differ, later fields read the wrong bytes.
        dest.writeLong(id);
        dest.writeValue(used);
        dest.writeString(dateTimeUsedString);
        dest.writeString(startDateString);
        dest.writeString(expiryDateString);
        dest.writeValue(deal);
    }

    /**
     * Android uses this static CREATOR to rebuild coupons and arrays of coupons from a Parcel.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    private Coupon(Parcel in) {
        id = in.readLong();
        // readValue returns an Object, so the cast unboxes the Boolean that writeValue stored.
        used = (boolean) in.readValue(Boolean.class.getClassLoader());
        dateTimeUsedString = in.readString();
        startDateString = in.readString();
        expiryDateString = in.readString();
        deal = (Deal) in.readValue(Deal.class.getClassLoader());
    }
}

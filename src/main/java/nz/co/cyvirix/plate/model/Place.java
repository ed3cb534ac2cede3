/*
 * A place as Gson reads it from the server, with image_url and phone_number mapped by
 * SerializedName. It is also parcelled, including inside a Deal. Latitude and longitude are kept
 * as plain doubles and combined into a LatLng only when getLatLng is called, so the map type is
 * never parcelled or parsed. The id travels through the parcel but has no getter.
 */
package nz.co.cyvirix.plate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * The place that offers a deal. The phone number may be null.
 */
public class Place implements Parcelable {
    private long id;
    private String name;
    @SerializedName("image_url")
    private String imageUrl;
    private String cuisine;
    private String address;
    private String description;
    @SerializedName("phone_number")
    private String phoneNumber;
    /**
     * Coordinates missing from the JSON leave these at 0.0.
     */
    private double latitude;
    private double longitude;

    public Place() {
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Each call builds a new LatLng from the two stored doubles.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor below.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(cuisine);
        dest.writeString(address);
        dest.writeString(description);
        // writeString accepts null, so a missing phone number round-trips as null.
        dest.writeString(phoneNumber);
        // The doubles are written last, so the constructor must read them last, latitude before
        // longitude.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    private Place(Parcel in) {
        id = in.readLong();
        name = in.readString();
        imageUrl = in.readString();
        cuisine = in.readString();
        address = in.readString();
        description = in.readString();
        phoneNumber = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}

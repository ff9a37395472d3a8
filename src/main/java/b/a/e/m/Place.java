/*
 * Holds a named location whose name, coordinates and address are fixed at construction and only
 * readable afterwards. The constructor does no range checks, so any double, NaN included, is kept
 * as given.
 */
package b.a.e.m;

import java.io.Serializable;

public class Place
        implements Serializable {
    public final String address;
    public final double latitude;
    public final double longitude;
    public final String name;

    public Place(String name, double latitude, double longitude, String address) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}

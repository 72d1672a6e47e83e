// Stand-in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder
// (registered in robolectric.properties) that answers both directions from gazetteer.tsv.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GazetteerGeocoder {

    private static final float MAX_REVERSE_DISTANCE_M = 2000;

    private static List<Address> places;

    @Implementation
    protected static boolean isPresent() {
        // Always reports a geocoder, unlike the real Geocoder, whose answer depends on the device
        // having a geocoding backend.
        return true;
    }

    /** The places whose address line holds every word of the name. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> result = new ArrayList<>();
        String[] words = locationName.toLowerCase(Locale.ROOT).trim().split("[^\\p{L}\\p{N}]+");
        for (Address place : places()) {
            boolean matches = !locationName.trim().isEmpty();
            for (String word : words) {
                matches &= place.getAddressLine(0).toLowerCase(Locale.ROOT).contains(word);
            }
            if (matches && result.size() < maxResults) {
                result.add(place);
            }
        }
        return result;
    }

    /** The nearest place, if it lies within 2 km. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Returns at most one place, the nearest within 2 km, whatever maxResults is, and never
        // range-checks the coordinates; the real Geocoder returns up to maxResults addresses and
        // throws IllegalArgumentException for an out-of-range latitude or longitude.
        List<Address> result = new ArrayList<>();
        float nearest = MAX_REVERSE_DISTANCE_M;
        float[] distance = new float[1];
        for (Address place : places()) {
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
            if (distance[0] <= nearest) {
                nearest = distance[0];
                result.clear();
                result.add(place);
            }
        }
        return result;
    }

    private static synchronized List<Address> places() throws IOException {
        if (places == null) {
            places = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    GazetteerGeocoder.class.getResourceAsStream("gazetteer.tsv"), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    // feature name, postal code, locality, latitude, longitude
                    String[] field = line.split("\t");
                    Address address = new Address(Locale.GERMANY);
                    address.setAddressLine(0, field[0] + ", " + field[1] + " " + field[2]);
                    address.setFeatureName(field[0]);
                    address.setPostalCode(field[1]);
                    address.setLocality(field[2]);
                    address.setCountryCode("DE");
                    address.setLatitude(Double.parseDouble(field[3]));
                    address.setLongitude(Double.parseDouble(field[4]));
                    places.add(address);
                }
            }
        }
        return places;
    }
}

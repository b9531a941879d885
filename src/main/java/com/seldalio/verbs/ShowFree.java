/*
 * Asks for vehicles around a point within a radius under the verb "showfree". The reply is read
 * through GetObject as a list of FreeVehicle entries, a list of vehicle type names and a list of
 * eta integers, each starting empty. FreeVehicle compares by value, so equal entries collapse in
 * hash-based collections.
 */
package com.seldalio.verbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ShowFree extends Verb {

    public class FreeVehicle {
        public double lat, lng;
        public int dir;
        public int vel;
        public String desc;
        public int mask;

        @Override
        public int hashCode() {
            // Hashes the same six fields that equals compares, so equal vehicles always get equal
            // hashes.
            return Objects.hash(lat, lng, dir, vel, desc, mask);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FreeVehicle)) return false;
            FreeVehicle other = (FreeVehicle) obj;
            // Objects.equals boxes the doubles, so Double.equals applies: NaN matches NaN while
            // 0.0 and -0.0 differ, which agrees with the boxed hashes above.
            return Objects.equals(lat, other.lat) &&
                    Objects.equals(lng, other.lng) &&
                    Objects.equals(dir, other.dir) &&
                    Objects.equals(vel, other.vel) &&
                    Objects.equals(desc, other.desc) &&
                    Objects.equals(mask, other.mask);
        }

        @Override
        public String toString() {
            return "FreeVehicle [lat=" + lat + ", lng=" + lng + ", dir=" + dir
                    + ", vel=" + vel + ", desc=" + desc + ", mask=" + mask
                    + "]";
        }
    }

    public class FreeVehicleRequest {
        public double latitude, longitude;
        public int radius;
    }

    public class FreeVehicleResponse {
        public List<FreeVehicle> vehicle = new ArrayList<FreeVehicle>();
        public List<String> vehicleType = new ArrayList<String>();
        public List<Integer> eta = new ArrayList<Integer>();
    }

    public FreeVehicleRequest req = new FreeVehicleRequest();
    public FreeVehicleResponse resp = new FreeVehicleResponse();

    public ShowFree() {
        super("showfree");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, FreeVehicleResponse.class);
    }
}

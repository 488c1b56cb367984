/*
 * Holds a power reading at a latitude and longitude, and gives it and its nested GeoKey an
 * identity based on position alone. Both scale degrees by PREC_FACTOR and truncate to int, so
 * readings in the same 1e-5 degree cell compare and test as equal whatever their power. GeoKey
 * carries only the two truncated ints and serves as a sorted-map key.
 */
package com.telvovan.mobile.sa.map;

public class PowerLocationSample implements Comparable<PowerLocationSample>
{
    public final static int PREC_FACTOR = 100000; // 5 digits of precision

    public static class GeoKey implements Comparable<GeoKey> {
        public final int comparableLat;
        public final int comparableLon;

        public GeoKey(double lat, double lon)
        {
            // The int cast truncates toward zero, so 37.123459 and 37.123451 both become 3712345;
            // negative values move toward zero the same way.
            comparableLat= (int) (lat*PREC_FACTOR);
            comparableLon= (int) (lon*PREC_FACTOR);
        }

        @Override
        public int compareTo(GeoKey that) {
            // Orders by latitude first, then by longitude, and returns zero exactly when equals
            // would return true.
            return (comparableLat!= that.comparableLat ?
                    comparableLat- that.comparableLat
                    : comparableLon- that.comparableLon);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GeoKey))
                return false;
            else
                return (comparableLat==((GeoKey)o).comparableLat
                        && comparableLon==((GeoKey)o).comparableLon);
        }
    }

    protected int comparableLat= 0;
    protected int comparableLon= 0;

    public PowerLocationSample(double lat, double lon, float power)
    {
        this.lat= lat;
        this.lon= lon;
        this.power= power;


        // Same truncation as GeoKey, so a sample and a GeoKey built from the same coordinates hold
        // identical ints.
        comparableLat= (int) (lat*PREC_FACTOR);
        comparableLon= (int) (lon*PREC_FACTOR);
    }

    @Override
    public int compareTo(PowerLocationSample that) {
        return (comparableLat!= that.comparableLat ?
                comparableLat- that.comparableLat
                : comparableLon- that.comparableLon);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PowerLocationSample))
            return false;
        else
            return (comparableLat==((PowerLocationSample)o).comparableLat
                    && comparableLon==((PowerLocationSample)o).comparableLon);
    }

    protected double lat = 0;
    protected double lon = 0;
    protected float power = 0;
}

/*
 * Carries a Map through an Android Parcel. writeToParcel writes a count followed by alternating
 * keys and values. The Parcel constructor, reached through CREATOR, reads them back in the same
 * order into a new HashMap. A null map is sent as count -1 and comes back as null.
 */
package com.torbera.NY511.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Packages a Map into a parcel
 */
public class ParcelableMap implements Parcelable {
    private Map map;
    
    public ParcelableMap(Map map) {
        this.map = map;
    }
    
    /**
     * Must mirror writeToParcel exactly: read the count, then N key/value pairs. Keys and values
     * must be types that Parcel.writeValue can write.
     */
    public ParcelableMap(Parcel p) {
        final int N = p.readInt();
        if (N < 0) {
            map = null;
            return;
        }
        // The rebuilt map is always a HashMap, whatever Map type was written, so its iteration
        // order may differ from the original.
        map = new HashMap(N);
        for (int i = N; i > 0; i--) {
            Object key = p.readValue(null);
            Object value = p.readValue(null);
            map.put(key, value);
        }
    }
    
    public Map getMap() { return map; }
    
    public int describeContents() { return 0; }
    
    public void writeToParcel(Parcel p, int parcelableFlags) {
        if (map == null) {
            p.writeInt(-1);
            return;
        }
        // The size goes first so the reader knows how many pairs follow; an empty map writes 0 and
        // no pairs.
        Set<Map.Entry> entries = map.entrySet();
        p.writeInt(entries.size());
        for (Map.Entry e: entries) {
            p.writeValue(e.getKey());
            p.writeValue(e.getValue());
        }
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ParcelableMap createFromParcel(Parcel p) {
            return new ParcelableMap(p);
        }

        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };
    
}

/*
 * Carries a POI id and a name between Android components as a Parcelable and, when asked, records
 * the pair in RecentHistory.INSTANCE.
 */
package se.pridatra.android.client.util;

import android.os.Parcel;
import android.os.Parcelable;

import se.pridatra.model.RecentHistory;

public class AddCacheContainer implements Parcelable {

	private int poiId;
	private String name;

	public AddCacheContainer(int poiId, String name) {
		this.poiId = poiId;
		this.name = name;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, int first and then string;
	 * changing one side without the other mixes up the values.
	 */
	private AddCacheContainer(Parcel in) {
		this.poiId = in.readInt();
		this.name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.poiId);
		dest.writeString(this.name);		
	}
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	 public static final Parcelable.Creator<AddCacheContainer> CREATOR = new Parcelable.Creator<AddCacheContainer>() {
	        public AddCacheContainer createFromParcel(Parcel in) {
	            return new AddCacheContainer(in);
	        }

	        public AddCacheContainer[] newArray(int size) {
	            return new AddCacheContainer[size];
	        }
	    };
	    
	/**
	 * Valid when poiId is zero or more and name has at least one non-whitespace character; for
	 * example, poiId -1 or a name of only spaces fails.
	 */
	private boolean isValid() {
		return (poiId > -1 && name != null && name.trim().length() > 0); 
	}
	
	/**
	 * Returns whether the pair was handed to RecentHistory; an invalid pair is dropped without any
	 * other effect.
	 */
	public boolean addToCache() {
		if(isValid()) {
			RecentHistory.INSTANCE.addValue(poiId, name);
            return true;
		}  
		return false;
	}
	

}

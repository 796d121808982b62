/*
 * Holds one KNX entry, an ID plus function, group address and datapoint-type strings, and lets
 * Android pass it in a Parcel. writeToParcel and the Parcel constructor must keep the same order:
 * int, then func, GA and DPT. Otherwise the fields read back shifted.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

class KNXItem implements Parcelable {

	public final static Parcelable.Creator<KNXItem> CREATOR = new Parcelable.Creator<KNXItem>() {
		public KNXItem createFromParcel(Parcel source) {
			return new KNXItem(source);
		}

		public KNXItem[] newArray(int size) {
			return new KNXItem[size];
		}
	};

	public int ID;
	public String func = "";
	public String GA = "";
	public String DPT = "";

	KNXItem() {

	}

	public KNXItem(int id, String func, String GA, String DPT) {
		this.ID = id;
		this.func = func;
		this.GA = GA;
		this.DPT = DPT;
	}

	private KNXItem(Parcel in) {
		ID = in.readInt();
		func = in.readString();
		GA = in.readString();
		DPT = in.readString();
	}

	public int describeContents() {
		
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(ID);
		dest.writeString(func);
		dest.writeString(GA);
		dest.writeString(DPT);
	}

}

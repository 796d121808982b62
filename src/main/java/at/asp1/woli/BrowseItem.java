/*
 * Holds an ID and a URL and implements Parcelable, so an instance can be written into and rebuilt
 * from a Parcel.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
class BrowseItem implements Parcelable {
    public int ID;
    public String url = "";

    public BrowseItem(int ID, String URL){
        this.ID=ID;
        this.url=URL;
    }

    /**
     * Leaves ID at 0 and url as the empty string.
     */
    BrowseItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Writes ID, then url; the Parcel constructor reads them back in this same order.
        dest.writeInt(this.ID);
        dest.writeString(this.url);
    }

    public static final Parcelable.Creator<BrowseItem> CREATOR = new Parcelable.Creator<BrowseItem>() {
        public BrowseItem createFromParcel(Parcel in) {
            return new BrowseItem(in);
        }

        public BrowseItem[] newArray(int size) {
            return new BrowseItem[size];
        }
    };

    private BrowseItem(Parcel in) {
        this.ID = in.readInt();
        this.url = in.readString();
    }
}

package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A record of ID, func and txt that can be passed through a Bundle.
 */
class UDPItem implements Parcelable {

    public int ID;
    public String func;
    public String txt;

    /**
     * Starts with empty strings so a new item can be shown before it is filled in. ID stays 0.
     */
    UDPItem() {
        func = "";
        txt = "";
    }

    public UDPItem(int ID,String func, String txt) {
        this.ID = ID;
        this.func = func;
        this.txt = txt;
    }

    //----------------------------------
    // required methods for the Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    // called when writing to the Bundle
    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The write order (int, string, string) must match the read order in the Parcel
        // constructor.
        p.writeInt(this.ID);
        p.writeString(this.func);
        p.writeString(this.txt);
    }

    // This part is used for regenerating your class when you receive the
    // data bundle. You receive a Parcelable object, but in your class you
    // have an array of <UDPItem>.

    // constructor used to re-create the object
    private UDPItem(Parcel p) {
        this.ID = p.readInt();
        this.func = p.readString();
        this.txt = p.readString();
    }

    public static final Parcelable.Creator<UDPItem> CREATOR =
            new Parcelable.Creator<UDPItem>() {
                public UDPItem createFromParcel(Parcel p) {
                    return new UDPItem(p);
                }

                public UDPItem[] newArray(int size) {
                    return new UDPItem[size];
                }
            };
}

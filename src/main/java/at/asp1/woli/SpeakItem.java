package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A speech entry of ID and text that can be passed through a Bundle.
 */
class SpeakItem implements Parcelable{

    public int ID;
    public String text;

    /**
     * Leaves ID at 0 and text empty. Speak_Settings appends one of these as a placeholder row for
     * a new entry.
     */
    SpeakItem() {
        this.text = "";
    }

    public SpeakItem(int ID,String text) {
        this.ID = ID;
        this.text = text;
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
        // The write order (int, then string) must match the read order in the Parcel constructor.
        p.writeInt(this.ID);
        p.writeString(this.text);
    }

    // This part is used for regenerating your class when you receive the
    // data bundle. You receive a Parcelable object, but in your class you
    // have an array of <SpeakItem>.

    // constructor used to re-create the object
    private SpeakItem(Parcel p) {
        this.ID = p.readInt();
        this.text = p.readString();
    }

    public static final Parcelable.Creator<SpeakItem> CREATOR =
            new Parcelable.Creator<SpeakItem>() {
                public SpeakItem createFromParcel(Parcel p) {
                    return new SpeakItem(p);
                }

                public SpeakItem[] newArray(int size) {
                    return new SpeakItem[size];
                }
            };
}

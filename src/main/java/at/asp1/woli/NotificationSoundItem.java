/*
 * Parcelable pair of a sound slot number and a sound file path, so it can be carried in intents or
 * bundles. writeToParcel and the private Parcel constructor must keep the same field order, the
 * int first and then the string, or the values read back would not match.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

class NotificationSoundItem implements Parcelable {

    public int ID;
    /**
     * Empty by default; a parcel written with a null sound reads back as null.
     */
    public String sound = "";

    NotificationSoundItem(){
    }

    public NotificationSoundItem (int ID,String sound){
        this.ID = ID;
        this.sound = sound;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(sound);
    }

    public static final Parcelable.Creator<NotificationSoundItem> CREATOR
            = new Parcelable.Creator<NotificationSoundItem>() {
        public NotificationSoundItem createFromParcel(Parcel in) {
            return new NotificationSoundItem(in);
        }

        public NotificationSoundItem[] newArray(int size) {
            return new NotificationSoundItem[size];
        }
    };

    private NotificationSoundItem(Parcel in) {
        ID = in.readInt();
        sound = in.readString();
    }

}

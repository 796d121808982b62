/*
 * A record for one alert (id, title, message, icon index, sound, feedback and action strings)
 * passed to AlertActivity as a Parcelable intent extra. The parcel constructor reads the seven
 * fields in the same order writeToParcel writes them.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
class AlertItem implements Parcelable {
    public static final Parcelable.Creator<AlertItem> CREATOR = new Parcelable.Creator<AlertItem>()
    {

        @Override
        public AlertItem createFromParcel(Parcel arg0)
        {
            return new AlertItem(arg0);
        }

        @Override
        public AlertItem[] newArray(int arg0)
        {
            return new AlertItem[arg0];
        }
    };

    public int ID;
    public String title = "";
    public String message = "";
    /**
     * Index into WolisService.iconset, used as the dialog icon.
     */
    public int icon;
    public int sound;
    /**
     * AlertActivity adds an OK button only when this is longer than three characters.
     */
    public String feedback = "";
    /**
     * Likewise gates the Action button in AlertActivity.
     */
    public String action = "";

    /**
     * Strings start empty and ints start at zero.
     */
    AlertItem() {}

    public AlertItem(int id, String title, String message, int icon, int sound, String feedback, String action) {
        super();
        this.ID = id;
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.sound = sound;
        this.feedback = feedback;
        this.action = action;
    }

    /**
     * Read order must mirror writeToParcel: int, string, string, int, int, string, string.
     */
    private AlertItem(Parcel arg0) {
        super();
        this.ID = arg0.readInt();
        this.title = arg0.readString();
        this.message = arg0.readString();
        this.icon = arg0.readInt();
        this.sound = arg0.readInt();
        this.feedback = arg0.readString();
        this.action = arg0.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
        arg0.writeInt(ID);
        arg0.writeString(title);
        arg0.writeString(message);
        arg0.writeInt(icon);
        arg0.writeInt(sound);
        arg0.writeString(feedback);
        arg0.writeString(action);

    }

}

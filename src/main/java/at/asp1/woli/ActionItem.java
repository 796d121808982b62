/*
 * A record for one configured action (id, display text, icon index, action index and option
 * string) that can travel between components as a Parcelable. The parcel constructor reads the
 * fields in the exact order writeToParcel writes them: int, string, int, int, string.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
class ActionItem implements Parcelable {
    /**
     * The action field indexes this array to get the display name, so ACTIONS[3] is "LaunchApp".
     */
    static final String[] ACTIONS = {"none","Alert","BrowseTo","LaunchApp","SendKNX","SendUDP","SendIntent"};
    public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>()
    {

        @Override
        public ActionItem createFromParcel(Parcel arg0)
        {
            return new ActionItem(arg0);
        }

        @Override
        public ActionItem[] newArray(int arg0)
        {
            return new ActionItem[arg0];
        }
    };
    public int ID;
    public String text = "";
    /**
     * Index into WolisService.iconset, looked up when a row is drawn.
     */
    public int icon;
    public int action;
    public String option = "";

    /**
     * Leaves text and option empty and the ints at zero.
     */
    ActionItem() {}

    public ActionItem(int id, String text, int icon, int action, String option) {
        super();
        this.ID = id;
        this.text = text;
        this.icon = icon;
        this.action = action;
        this.option = option;
    }

    /**
     * Must read in the same order writeToParcel writes, or fields come back swapped.
     */
    private ActionItem(Parcel arg0) {
        super();
        this.ID = arg0.readInt();
        this.text = arg0.readString();
        this.icon = arg0.readInt();
        this.action = arg0.readInt();
        this.option = arg0.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
        arg0.writeInt(ID);
        arg0.writeString(text);
        arg0.writeInt(icon);
        arg0.writeInt(action);
        arg0.writeString(option);

    }

}

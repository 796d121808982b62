/*
 * Pairs a numeric ID with an app package name and carries the pair through a Parcel via CREATOR.
 */
package at.asp1.woli;

import android.os.Parcel;
import android.os.Parcelable;

class LauncherItem implements Parcelable {
    public int ID;
    public String APP="";

    /**
     * Yields ID 0 and APP "", the blank placeholder Launcher_Settings appends before opening its
     * add dialog.
     */
    LauncherItem(){}

    public LauncherItem(int ID,String APP){
        this.ID = ID;
        this.APP = APP;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: the int first, then the string.
     */
    private LauncherItem(Parcel in) {
        ID = in.readInt();
        APP = in.readString();
    }

    public static final Creator<LauncherItem> CREATOR = new Creator<LauncherItem>() {
        @Override

        public LauncherItem createFromParcel(Parcel in) {
            return new LauncherItem(in);
        }

        @Override
        public LauncherItem[] newArray(int size) {
            return new LauncherItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(APP);
    }
}

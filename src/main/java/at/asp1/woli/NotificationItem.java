package at.asp1.woli;

/**
 * One notification: icon is an index into WolisService.iconset, sound the ID of a
 * NotificationSoundItem, feedback what a click on the notification sends.
 */
class NotificationItem {

    public int ID;
    public String title = "";
    public String message = "";
    public int icon;
    public String feedback = "";
    public int sound;

    NotificationItem() {}
}

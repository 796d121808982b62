/*
 * Keeps the app's configuration lists in a local SQLite database, with one table per kind of item:
 * notifications, notification sounds, alerts, speech texts, browse URLs, KNX entries, UDP entries,
 * launcher entries and actions. SQLiteOpenHelper calls onCreate on a fresh database and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. Each get method reads every row of one
 * table with SELECT * into a new list of item objects. Each matching set method drops that table,
 * recreates it and inserts the whole list, so a set call replaces what was stored rather than
 * merging with it. The state shared between calls is the database file and the helper's cached
 * connection, which each method closes before it returns.
 */
package at.asp1.woli;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Every public-facing method opens its own connection through getWritableDatabase and closes it
 * again, so callers never hold a database handle and need not call anything first.
 */
class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 15;
    // Database Name
    private static final String DATABASE_NAME = "WOLiDB";

    // Table names
    private static final String NOTIFICATIONS = "Notifications";
    /**
     * The same table names are used by onCreate, onUpgrade and the set methods, so renaming one
     * here leaves rows under the old name unread.
     */
    private static final String SOUNDS = "Notificationsounds";
    private static final String ALERTS = "Alerts";
    private static final String SPEECH = "Speech";
    private static final String BROWSE = "Browse";
    private static final String KNX = "KNXData";
    private static final String UDP = "UDPData";
    private static final String LAUNCHER = "Launcher";
    private static final String ACTIONS = "Actions";

    // table column names
    private static final String KEY_NOTIFICATION_ID = "NotificationID";
    /**
     * These names are used only when creating tables and inserting rows; the getters read columns
     * by position from SELECT *, so the order of columns in each CREATE statement is what the
     * getters depend on.
     */
    private static final String KEY_NOTIFICATION_TITLE = "NotificationTitle";
    private static final String KEY_NOTIFICATION_MESSAGE = "NotificationMessage";
    private static final String KEY_NOTIFICATION_ICON = "NotificationIcon";
    private static final String KEY_NOTIFICATION_FEEDBACK = "NotificationFeedback";
    private static final String KEY_NOTIFICATION_SOUND = "Notificationsound";
    private static final String KEY_SOUND_ID = "NotificationSoundID";
    private static final String KEY_SOUND_FILE = "NotificationSoundFile";
    private static final String KEY_ALERT_ID = "AlertID";
    private static final String KEY_ALERT_TITLE = "AlertTitle";
    private static final String KEY_ALERT_MESSAGE = "AlertMessage";
    private static final String KEY_ALERT_ICON = "AlertIcon";
    private static final String KEY_ALERT_SOUND = "AlertSound";
    private static final String KEY_ALERT_FEEDBACK = "AlertFeedback";
    private static final String KEY_ALERT_ACTION = "AlertAction";
    private static final String KEY_SPEAK_ID = "SpeakID";
    private static final String KEY_SPEAK_TEXT = "SpeakText";
    private static final String KEY_BROWSE_ID = "BrowseID";
    private static final String KEY_BROWSE_URL = "BrowseUrl";
    private static final String KEY_KNX_ID = "KNXID";
    private static final String KEY_KNX_FUNC = "KNXFunc";
    private static final String KEY_KNX_GA = "KNXGA";
    private static final String KEY_KNX_DPT = "KNXDPT";
    private static final String KEY_UDP_ID = "UDPID";
    private static final String KEY_UDP_FUNC = "UDPFunc";
    private static final String KEY_UDP_TXT = "UDPTXT";
    private static final String KEY_LAUNCHER_ID = "LauncherID";
    private static final String KEY_LAUNCHER_APP = "LauncherAPP";
    private static final String KEY_ACTIONS_ID = "ActionsID";
    private static final String KEY_ACTIONS_TEXT = "ActionsText";
    private static final String KEY_ACTIONS_ICON = "ActionsIcon";
    private static final String KEY_ACTIONS_ACTION = "ActionsActiontoPerform";
    private static final String KEY_ACTIONS_OPTION = "ActionOption";

    /**
     * No CursorFactory is passed, so cursors come from the default factory; the database file is
     * opened lazily on the first getWritableDatabase call, not here.
     */
    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so onUpgrade can call this method after dropping
        // only some tables and any table still present keeps its rows.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS + "(" + KEY_NOTIFICATION_ID +
                " INTEGER PRIMARY KEY," + KEY_NOTIFICATION_TITLE + " TEXT," +
                KEY_NOTIFICATION_MESSAGE + " TEXT," + KEY_NOTIFICATION_ICON + " TEXT," +
                KEY_NOTIFICATION_FEEDBACK + " TEXT," + KEY_NOTIFICATION_SOUND + " INTEGER)";
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);

        String CREATE_SOUNDS_TABLE = "CREATE TABLE IF NOT EXISTS " + SOUNDS + "(" + KEY_SOUND_ID + " INTEGER PRIMARY KEY," + KEY_SOUND_FILE + " TEXT)";
        db.execSQL(CREATE_SOUNDS_TABLE);

        String CREATE_ALERTS_TABLE = "CREATE TABLE IF NOT EXISTS " + ALERTS + "(" + KEY_ALERT_ID +
                " INTEGER PRIMARY KEY," + KEY_ALERT_TITLE + " TEXT," +
                KEY_ALERT_MESSAGE + " TEXT," + KEY_ALERT_ICON + " TEXT," + KEY_ALERT_SOUND + " TEXT," +
                KEY_ALERT_FEEDBACK + " TEXT," + KEY_ALERT_ACTION + " TEXT)";
        db.execSQL(CREATE_ALERTS_TABLE);

        String CREATE_SPEECH_TABLE = "CREATE TABLE IF NOT EXISTS " + SPEECH + "(" + KEY_SPEAK_ID + " INTEGER PRIMARY KEY," + KEY_SPEAK_TEXT + " TEXT)";
        db.execSQL(CREATE_SPEECH_TABLE);

        String CREATE_BROWSE_TABLE = "CREATE TABLE IF NOT EXISTS " + BROWSE + "(" + KEY_BROWSE_ID + " INTEGER PRIMARY KEY," + KEY_BROWSE_URL + " TEXT)";
        db.execSQL(CREATE_BROWSE_TABLE);

        String CREATE_KNX_TABLE = "CREATE TABLE IF NOT EXISTS " + KNX + "(" + KEY_KNX_ID + " INTEGER PRIMARY KEY," + KEY_KNX_FUNC + " TEXT," +
                KEY_KNX_GA + " TEXT," + KEY_KNX_DPT + " TEXT" + ")";
        db.execSQL(CREATE_KNX_TABLE);

        // With AUTOINCREMENT, SQLite assigns UDPID itself when an insert leaves it out, which is
        // what setUDP relies on.
        String CREATE_UDP_TABLE = "CREATE TABLE IF NOT EXISTS " + UDP + "(" + KEY_UDP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_UDP_FUNC + " TEXT," +
                KEY_UDP_TXT + " TEXT" + ")";
        db.execSQL(CREATE_UDP_TABLE);

        String CREATE_LAUNCHER_TABLE = "CREATE TABLE IF NOT EXISTS " + LAUNCHER + "(" + KEY_LAUNCHER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LAUNCHER_APP + " TEXT" + ")";
        db.execSQL(CREATE_LAUNCHER_TABLE);

        // Icon and action are stored as integers and read back with getInt in getActions; option
        // stays free text.
        String CREATE_ACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + ACTIONS + "(" + KEY_ACTIONS_ID +
                " INTEGER PRIMARY KEY," + KEY_ACTIONS_TEXT + " TEXT," + KEY_ACTIONS_ICON + " INTEGER," + KEY_ACTIONS_ACTION + " INTEGER," + KEY_ACTIONS_OPTION + " TEXT" + ")";
        db.execSQL(CREATE_ACTIONS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database at version 7 is migrated in place: the sound column is added to
        // notifications, the sounds table is rebuilt, and each table added since then is created.
        // This branch alone handles version 7, and the stepwise loop further down is not reached
        // for it.
        if (oldVersion == 7) {
            String temp = "Temp";
            db.execSQL("ALTER TABLE " + NOTIFICATIONS + " ADD COLUMN " + KEY_NOTIFICATION_SOUND + " INTEGER");
            // The old sounds table is moved aside to Temp so a table with the current schema can
            // be created under the original name, filled by the INSERT ... SELECT from Temp, and
            // then Temp is dropped.
            db.execSQL("ALTER TABLE " + SOUNDS + " RENAME TO " + temp);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SOUNDS + "(" + KEY_SOUND_ID + " INTEGER PRIMARY KEY," + KEY_SOUND_FILE + " TEXT)");
            db.execSQL("INSERT INTO " + SOUNDS + "(" + KEY_SOUND_ID + "," + KEY_SOUND_FILE + ") SELECT " + KEY_NOTIFICATION_ID
                    + ", " + KEY_NOTIFICATION_SOUND + " FROM " + temp);
            db.execSQL("DROP TABLE IF EXISTS " + temp);

            // These tables did not exist at version 7; IF NOT EXISTS makes each statement a no-op
            // if the table is already there.
            String CREATE_ALERTS_TABLE = "CREATE TABLE IF NOT EXISTS " + ALERTS + "(" + KEY_ALERT_ID +
                    " INTEGER PRIMARY KEY," + KEY_ALERT_TITLE + " TEXT," +
                    KEY_ALERT_MESSAGE + " TEXT," + KEY_ALERT_ICON + " TEXT," + KEY_ALERT_SOUND + " TEXT," +
                    KEY_ALERT_FEEDBACK + " TEXT," + KEY_ALERT_ACTION + " TEXT)";
            db.execSQL(CREATE_ALERTS_TABLE);

            String CREATE_BROWSE_TABLE = "CREATE TABLE IF NOT EXISTS " + BROWSE + "(" + KEY_BROWSE_ID + " INTEGER PRIMARY KEY," + KEY_BROWSE_URL + " TEXT)";
            db.execSQL(CREATE_BROWSE_TABLE);

            String CREATE_KNX_TABLE = "CREATE TABLE IF NOT EXISTS " + KNX + "(" + KEY_KNX_ID + " INTEGER PRIMARY KEY," + KEY_KNX_FUNC + " TEXT," +
                    KEY_KNX_GA + " TEXT," + KEY_KNX_DPT + " TEXT" + ")";
            db.execSQL(CREATE_KNX_TABLE);

            String CREATE_UDP_TABLE = "CREATE TABLE IF NOT EXISTS " + UDP + "(" + KEY_UDP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_UDP_FUNC + " TEXT," +
                    KEY_UDP_TXT + " TEXT" + ")";
            db.execSQL(CREATE_UDP_TABLE);

            String CREATE_LAUNCHER_TABLE = "CREATE TABLE IF NOT EXISTS " + LAUNCHER + "(" + KEY_LAUNCHER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LAUNCHER_APP + " TEXT" + ")";
            db.execSQL(CREATE_LAUNCHER_TABLE);

            String CREATE_ACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + ACTIONS + "(" + KEY_ACTIONS_ID +
                    " INTEGER PRIMARY KEY," + KEY_ACTIONS_TEXT + " TEXT," + KEY_ACTIONS_ICON + " INTEGER," + KEY_ACTIONS_ACTION + " INTEGER," + KEY_ACTIONS_OPTION + " TEXT" + ")";
            db.execSQL(CREATE_ACTIONS_TABLE);

        } else if (oldVersion < 12) {
            // Drop older tables and recreate them
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);
            // Any other version below 12 (for example 10) loses all stored rows in these tables,
            // which onCreate then recreates empty. Actions is not in this drop list, so an
            // existing Actions table is left as it is by onCreate's IF NOT EXISTS.
            db.execSQL("DROP TABLE IF EXISTS " + SOUNDS);
            db.execSQL("DROP TABLE IF EXISTS " + ALERTS);
            db.execSQL("DROP TABLE IF EXISTS " + SPEECH);
            db.execSQL("DROP TABLE IF EXISTS " + BROWSE);
            db.execSQL("DROP TABLE IF EXISTS " + KNX);
            db.execSQL("DROP TABLE IF EXISTS " + UDP);
            db.execSQL("DROP TABLE IF EXISTS " + LAUNCHER);
            // Rebuilds the dropped tables with the current schema, so afterwards the layout
            // matches a fresh install.
            onCreate(db);
        } else {
            // Versions 12 and up are migrated one step at a time. For example, oldVersion 12 and
            // newVersion 15 run cases 12, 13 and 14 in that order, while oldVersion 14 runs only
            // case 14.
            int version = oldVersion;
            while (version < newVersion) {
                // Each case moves the schema from version N to N+1; a version with no case falls
                // through the switch and only increments the counter.
                switch (version) {
                    case 12:
                        // Recreate the sounds table and add the DPT column
                        db.execSQL("DROP TABLE IF EXISTS " + SOUNDS);
                        // Dropping before creating discards any stored sounds and gives the table
                        // the current two-column layout.
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + SOUNDS + "(" + KEY_SOUND_ID + " INTEGER PRIMARY KEY," + KEY_SOUND_FILE + " TEXT)");
                        // ADD COLUMN appends at the end, so DPT becomes column index 3, the
                        // position getKNX reads it from.
                        db.execSQL("ALTER TABLE " + KNX + " ADD COLUMN " + KEY_KNX_DPT + " TEXT");
                        break;
                    case 13:
                        // Actions appears at version 14, so databases upgraded from 13 or earlier
                        // within this loop get an empty Actions table here.
                        String CREATE_ACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + ACTIONS + "(" + KEY_ACTIONS_ID +
                                " INTEGER PRIMARY KEY," + KEY_ACTIONS_TEXT + " TEXT," + KEY_ACTIONS_ICON + " INTEGER," + KEY_ACTIONS_ACTION + " INTEGER," + KEY_ACTIONS_OPTION + " TEXT" + ")";
                        db.execSQL(CREATE_ACTIONS_TABLE);
                        break;
                    case 14:
                        // The appended sound column lands at index 5, matching the
                        // cursor.getInt(5) in getNotifications.
                        db.execSQL("ALTER TABLE " + NOTIFICATIONS + " ADD COLUMN " + KEY_NOTIFICATION_SOUND + " INTEGER");
                        break;
                }
                // Incrementing after the switch is what moves the loop to the next step; the loop
                // ends once version reaches newVersion.
                version++;
            }
        }
    }

    // **** NOTIFICATIONS ****
    ArrayList<NotificationItem> getNotifications() {
        // Returns all stored notifications in the order SQLite returns them; an empty table, or a
        // null database handle, gives an empty list.
        ArrayList<NotificationItem> notificationList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        if (db != null) {
            // Unlike the sounds, speech, browse, KNX, UDP and launcher getters, this query has no
            // CREATE TABLE IF NOT EXISTS before it, so it depends on onCreate or onUpgrade having
            // made the table.
            cursor = db.rawQuery("SELECT  * FROM " + NOTIFICATIONS, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    NotificationItem notification = new NotificationItem();
                    // Reading the integer key as a string and parsing it gives the same number as
                    // getInt for the stored primary key.
                    notification.ID = Integer.parseInt(cursor.getString(0));
                    notification.title = cursor.getString(1);
                    notification.message = cursor.getString(2);
                    // The icon column is declared TEXT but holds the int written by
                    // setNotifications; each row must hold a numeric string here, since
                    // Integer.parseInt throws NumberFormatException otherwise.
                    notification.icon = Integer.parseInt(cursor.getString(3));
                    notification.feedback = cursor.getString(4);
                    notification.sound = cursor.getInt(5);
                    notificationList.add(notification);
                } while (cursor.moveToNext());
            }
            // Closing here means the next call to any method reopens the database through the
            // helper.
            db.close();
            cursor.close();
        }
        return notificationList;
    }

    /**
     * Replaces all stored notifications with the given list; an empty list leaves an empty table.
     */
    void setNotifications(ArrayList<NotificationItem> notificationList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // Dropping and recreating the table is how the old rows are removed; the CREATE
            // statement must stay identical to the one in onCreate so column positions match
            // getNotifications.
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);
            String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS + "(" + KEY_NOTIFICATION_ID +
                    " INTEGER PRIMARY KEY," + KEY_NOTIFICATION_TITLE + " TEXT," +
                    KEY_NOTIFICATION_MESSAGE + " TEXT," + KEY_NOTIFICATION_ICON + " TEXT," +
                    KEY_NOTIFICATION_FEEDBACK + " TEXT," + KEY_NOTIFICATION_SOUND + " INTEGER)";
            db.execSQL(CREATE_NOTIFICATIONS_TABLE);

            // One ContentValues is reused for every item; each pass puts all six keys again, so no
            // value carries over from the previous item.
            ContentValues values = new ContentValues();
            for (NotificationItem notification : notificationList) {
                values.put(KEY_NOTIFICATION_ID, notification.ID);
                values.put(KEY_NOTIFICATION_TITLE, notification.title);
                values.put(KEY_NOTIFICATION_MESSAGE, notification.message);
                values.put(KEY_NOTIFICATION_ICON, notification.icon);
                values.put(KEY_NOTIFICATION_FEEDBACK, notification.feedback);
                values.put(KEY_NOTIFICATION_SOUND, notification.sound);
                // IDs come from the items; if two items share an ID, the second insert fails the
                // primary key, insert returns -1, and only the first one is stored.
                db.insert(NOTIFICATIONS, null, values);
            }
            db.close();
        }
    }

    // **** SOUNDS ****
    ArrayList<NotificationSoundItem> getNotificationsounds() {
        // Returns all stored notification sounds; the table is created on demand first, so a
        // database without it yields an empty list instead of a query error.
        ArrayList<NotificationSoundItem> soundList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // This must match the schema in onCreate and setNotificationsounds, because the loop
            // below reads the ID from index 0 and the file from index 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SOUNDS + "(" + KEY_SOUND_ID + " INTEGER PRIMARY KEY," + KEY_SOUND_FILE + " TEXT)");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + SOUNDS, null);

            if (cursor.moveToFirst()) {
                do {
                    NotificationSoundItem sound = new NotificationSoundItem();
                    sound.ID = Integer.parseInt(cursor.getString(0));
                    sound.sound = cursor.getString(1);
                    soundList.add(sound);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return soundList;
    }

    /**
     * Replaces all stored sounds with the given list, keeping each item's own ID as the primary
     * key.
     */
    void setNotificationsounds(ArrayList<NotificationSoundItem> soundList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + SOUNDS);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SOUNDS + "(" + KEY_SOUND_ID + " INTEGER PRIMARY KEY," + KEY_SOUND_FILE + " TEXT)");
            ContentValues values = new ContentValues();
            for (NotificationSoundItem sound : soundList) {
                values.put(KEY_SOUND_ID, sound.ID);
                values.put(KEY_SOUND_FILE, sound.sound);
                db.insert(SOUNDS, null, values);
            }
            db.close();
        }
    }

    // **** ALERTS ****
    ArrayList<AlertItem> getAlerts() {
        // Returns all stored alerts; like getNotifications, it queries without creating the table
        // first.
        ArrayList<AlertItem> alertList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery("SELECT  * FROM " + ALERTS, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    AlertItem alert = new AlertItem();
                    alert.ID = Integer.parseInt(cursor.getString(0));
                    alert.title = cursor.getString(1);
                    alert.message = cursor.getString(2);
                    // Icon and sound columns are TEXT holding numbers written by setAlerts, so
                    // both must parse as integers or parseInt throws NumberFormatException.
                    alert.icon = Integer.parseInt(cursor.getString(3));
                    alert.sound = Integer.parseInt(cursor.getString(4));
                    alert.feedback = cursor.getString(5);
                    alert.action = cursor.getString(6);
                    alertList.add(alert);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return alertList;
    }

    /**
     * Replaces all stored alerts; the CREATE statement must keep the seven columns in the order
     * getAlerts reads them.
     */
    void setAlerts(ArrayList<AlertItem> alertList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + ALERTS);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ALERTS + "(" + KEY_ALERT_ID +
                    " INTEGER PRIMARY KEY," + KEY_ALERT_TITLE + " TEXT," +
                    KEY_ALERT_MESSAGE + " TEXT," + KEY_ALERT_ICON + " TEXT," + KEY_ALERT_SOUND + " TEXT," +
                    KEY_ALERT_FEEDBACK + " TEXT," + KEY_ALERT_ACTION + " TEXT)");
            // Reused across items; all seven keys are overwritten on each pass, so no value
            // carries over from the previous alert.
            ContentValues values = new ContentValues();
            for (AlertItem alert : alertList) {
                values.put(KEY_ALERT_ID, alert.ID);
                values.put(KEY_ALERT_TITLE, alert.title);
                values.put(KEY_ALERT_MESSAGE, alert.message);
                values.put(KEY_ALERT_ICON, alert.icon);
                values.put(KEY_ALERT_SOUND, alert.sound);
                values.put(KEY_ALERT_FEEDBACK, alert.feedback);
                values.put(KEY_ALERT_ACTION, alert.action);
                db.insert(ALERTS, null, values);
            }
            db.close();
        }
    }

    // **** SPEECH ****
    ArrayList<SpeakItem> getSpeech() {
        // Returns all stored speech texts, creating the table first if it is missing.
        ArrayList<SpeakItem> speakList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SPEECH + "(" + KEY_SPEAK_ID + " INTEGER PRIMARY KEY," + KEY_SPEAK_TEXT + " TEXT)");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + SPEECH, null);

            if (cursor.moveToFirst()) {
                do {
                    SpeakItem speak = new SpeakItem();
                    speak.ID = Integer.parseInt(cursor.getString(0));
                    speak.text = cursor.getString(1);
                    speakList.add(speak);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return speakList;
    }

    /**
     * Replaces all stored speech texts with the given list, each under its own ID.
     */
    void setSpeech(ArrayList<SpeakItem> speakList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + SPEECH);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SPEECH + "(" + KEY_SPEAK_ID + " INTEGER PRIMARY KEY," + KEY_SPEAK_TEXT + " TEXT)");
            ContentValues values = new ContentValues();
            for (SpeakItem speak : speakList) {
                values.put(KEY_SPEAK_ID, speak.ID);
                values.put(KEY_SPEAK_TEXT, speak.text);
                db.insert(SPEECH, null, values);
            }
            db.close();
        }
    }

    // **** BROWSE ****
    ArrayList<BrowseItem> getBrowse() {
        // Returns all stored browse URLs, creating the table first if it is missing.
        ArrayList<BrowseItem> browseList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BROWSE + "(" + KEY_BROWSE_ID + " INTEGER PRIMARY KEY," + KEY_BROWSE_URL + " TEXT)");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + BROWSE, null);

            if (cursor.moveToFirst()) {
                do {
                    BrowseItem browse = new BrowseItem();
                    browse.ID = Integer.parseInt(cursor.getString(0));
                    browse.url = cursor.getString(1);
                    browseList.add(browse);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return browseList;
    }

    /**
     * Replaces all stored browse URLs; duplicate IDs in the list keep only the first item, because
     * a later insert with the same key returns -1.
     */
    void setBrowse(ArrayList<BrowseItem> browseList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + BROWSE);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BROWSE + "(" + KEY_BROWSE_ID + " INTEGER PRIMARY KEY," + KEY_BROWSE_URL + " TEXT)");
            ContentValues values = new ContentValues();
            for (BrowseItem browse : browseList) {
                values.put(KEY_BROWSE_ID, browse.ID);
                values.put(KEY_BROWSE_URL, browse.url);
                db.insert(BROWSE, null, values);
            }
            db.close();
        }
    }

    // **** KNX ****
    public ArrayList<KNXItem> getKNX() {
        // Returns all stored KNX entries with the IDs SQLite assigned to them, not the IDs the
        // items had when setKNX was called.
        ArrayList<KNXItem> knxList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // When the table is created here, ID, function, group address and DPT sit at indexes 0
            // to 3, matching the reads below.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + KNX + "(" + KEY_KNX_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_KNX_FUNC + " TEXT," + KEY_KNX_GA + " TEXT," + KEY_KNX_DPT + " TEXT" + ")");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + KNX, null);
            if (cursor.moveToFirst()) {
                do {
                    KNXItem knx = new KNXItem();
                    knx.ID = Integer.parseInt(cursor.getString(0));
                    knx.func = cursor.getString(1);
                    knx.GA = cursor.getString(2);
                    knx.DPT = cursor.getString(3);
                    knxList.add(knx);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return knxList;
    }

    /**
     * Replaces all stored KNX entries with the given list, numbering them afresh.
     */
    void setKNX(ArrayList<KNXItem> knxList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // Dropping an AUTOINCREMENT table also removes its sqlite_sequence entry, so numbering
            // starts again at 1 after the table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + KNX);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + KNX + "(" + KEY_KNX_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_KNX_FUNC + " TEXT," + KEY_KNX_GA + " TEXT," + KEY_KNX_DPT + " TEXT" + ")");
            ContentValues values = new ContentValues();
            // Each item's own ID is ignored. For example, items with IDs 7, 3 and 9 are stored as
            // 1, 2 and 3 in list order.
            for (KNXItem knx : knxList) {
                // the ID is assigned by AUTOINCREMENT
                values.put(KEY_KNX_FUNC, knx.func);
                values.put(KEY_KNX_GA, knx.GA);
                values.put(KEY_KNX_DPT, knx.DPT);
                db.insert(KNX, null, values);
            }
            db.close();
        }
    }

    // **** UDP ****
    ArrayList<UDPItem> getUDP() {
        // Returns all stored UDP entries, creating the table first if it is missing; IDs are the
        // ones SQLite assigned when setUDP ran.
        ArrayList<UDPItem> udpList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UDP + "(" + KEY_UDP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_UDP_FUNC + " TEXT," +
                    KEY_UDP_TXT + " TEXT" + ")");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + UDP, null);

            if (cursor.moveToFirst()) {
                do {
                    UDPItem udp = new UDPItem();
                    udp.ID = Integer.parseInt(cursor.getString(0));
                    udp.func = cursor.getString(1);
                    udp.txt = cursor.getString(2);
                    udpList.add(udp);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return udpList;
    }

    /**
     * Replaces all stored UDP entries; because the table is dropped first, the new rows are
     * numbered from 1 in list order.
     */
    void setUDP(ArrayList<UDPItem> udpList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + UDP);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UDP + "(" + KEY_UDP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_UDP_FUNC + " TEXT," +
                    KEY_UDP_TXT + " TEXT" + ")");
            ContentValues values = new ContentValues();
            // Only the function and text keys are put, so the same ContentValues never holds an ID
            // and SQLite assigns one to each row.
            for (UDPItem udp : udpList) {
                // the ID is assigned by AUTOINCREMENT
                values.put(KEY_UDP_FUNC, udp.func);
                values.put(KEY_UDP_TXT, udp.txt);
                db.insert(UDP, null, values);
            }
            db.close();
        }
    }

    // **** LAUNCHER ****
    ArrayList<LauncherItem> getLauncher() {
        // Returns all stored launcher entries, creating the table first if it is missing.
        ArrayList<LauncherItem> launcherList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // A table created here has a plain INTEGER PRIMARY KEY without AUTOINCREMENT; IDs
            // still come from the items, since setLauncher supplies them.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LAUNCHER + "(" + KEY_LAUNCHER_ID + " INTEGER PRIMARY KEY," + KEY_LAUNCHER_APP + " TEXT" + ")");
            Cursor cursor = db.rawQuery("SELECT  * FROM " + LAUNCHER, null);

            if (cursor.moveToFirst()) {
                do {
                    LauncherItem launcher = new LauncherItem();
                    launcher.ID = Integer.parseInt(cursor.getString(0));
                    launcher.APP = cursor.getString(1);
                    launcherList.add(launcher);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return launcherList;
    }

    /**
     * Replaces all stored launcher entries with the given list, keeping each item's ID.
     */
    void setLauncher(ArrayList<LauncherItem> launcherList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + LAUNCHER);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LAUNCHER + "(" + KEY_LAUNCHER_ID + " INTEGER PRIMARY KEY," + KEY_LAUNCHER_APP + " TEXT" + ")");
            ContentValues values = new ContentValues();
            for (LauncherItem launcher : launcherList) {
                values.put(KEY_LAUNCHER_ID, launcher.ID);
                values.put(KEY_LAUNCHER_APP, launcher.APP);
                db.insert(LAUNCHER, null, values);
            }
            db.close();
        }
    }

    // **** ACTIONS ****
    ArrayList<ActionItem> getActions() {
        // Returns all stored actions; like getNotifications and getAlerts, it queries without
        // creating the table first.
        ArrayList<ActionItem> actionList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery("SELECT  * FROM " + ACTIONS, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ActionItem action = new ActionItem();
                    action.ID = Integer.parseInt(cursor.getString(0));
                    action.text = cursor.getString(1);
                    // Icon and action are INTEGER columns, so they are read directly with getInt
                    // rather than parsed from strings.
                    action.icon = cursor.getInt(2);
                    action.action = cursor.getInt(3);
                    action.option = cursor.getString(4);
                    actionList.add(action);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
        }
        return actionList;
    }

    /**
     * Replaces all stored actions; the CREATE statement must match onCreate and the upgrade step
     * so getActions finds text, icon, action and option at indexes 1 to 4.
     */
    void setActions(ArrayList<ActionItem> actionList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + ACTIONS);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ACTIONS + "(" + KEY_ACTIONS_ID +
                    " INTEGER PRIMARY KEY," + KEY_ACTIONS_TEXT + " TEXT," + KEY_ACTIONS_ICON + " INTEGER," + KEY_ACTIONS_ACTION + " INTEGER," + KEY_ACTIONS_OPTION + " TEXT" + ")");
            ContentValues values = new ContentValues();
            for (ActionItem action : actionList) {
                values.put(KEY_ACTIONS_ID, action.ID);
                values.put(KEY_ACTIONS_TEXT, action.text);
                values.put(KEY_ACTIONS_ICON, action.icon);
                values.put(KEY_ACTIONS_ACTION, action.action);
                values.put(KEY_ACTIONS_OPTION, action.option);
                // Each item keeps its own ID as the key; an ID already inserted earlier in the
                // same list makes this insert return -1, so that item is not stored.
                db.insert(ACTIONS, null, values);
            }
            db.close();
        }
    }
}

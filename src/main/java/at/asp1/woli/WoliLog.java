/*
 * Keeps an in-memory list of at most 1000 timestamped log lines while enabled is true, dropping
 * the oldest line once the list is full. A log call made while disabled throws the whole list
 * away.
 */
package at.asp1.woli;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class WoliLog {
    private static final int MAXENTRIES = 1000;
    boolean enabled;

    private ArrayList<String> LOG = null;
    /**
     * Counts up to MAXENTRIES. After that, each new entry pushes out the one at index 0.
     */
    private int MsgCounter = 0;

    public void clear() {
        if (null != LOG)
            LOG.clear();
        MsgCounter = 0;
    }

    /**
     * Returns the live list itself, not a copy. It is null until the first log call made while
     * enabled.
     */
    public ArrayList<String> getLog() {
        return LOG;
    }

    void log(String tag, String text, int id) {
        if (enabled) {
            if (LOG == null) {
                LOG = new ArrayList<>(MAXENTRIES);
            }

            StringBuilder txt = new StringBuilder();
            // With id 7, an entry reads as the timestamp, then "  > 7 < ", then "\n\r", then "tag
            // -- text".
            txt.append(new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss .SSS").
                    format(new Date())).append("  > ")
                    .append(id).append(" < ").append("\n\r")
                    .append(tag).append(" -- ").append(text);

            if (MsgCounter < MAXENTRIES) {
                MsgCounter++;
                LOG.add(txt.toString());
            } else {
                LOG.remove(0);
                LOG.add(txt.toString());
            }
        }
        else
        {
            // A log call while disabled discards everything, and getLog returns null until an
            // enabled call creates a new list, which fills to 1000 entries again.
            if (LOG != null) {
                LOG.clear();
            }
            LOG = null;
            MsgCounter = 0;
        }

    }
}

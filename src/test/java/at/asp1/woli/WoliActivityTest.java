/*
 * Drives the main screen against stored preferences. The test seeds two switch keys and starts the
 * activity with its service, then checks that the switches and the service flag follow the stored
 * values. It then clicks the notify switch and checks that the change reaches both the preferences
 * and the service.
 */
package at.asp1.woli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WoliActivityTest {

    /** The main screen opens bound to the service, shows the stored switches and stores a toggle. */
    @Test
    public void mainScreenShowsAndStoresSwitches() {
        // commit writes synchronously, so the values are stored before the activity reads them on
        // start.
        AppHost.prefs().edit().putBoolean("isallowToast", true).putBoolean("isAutostart", false).commit();
        AppHost host = new AppHost().start();
        WoliActivity main = host.activity();

        assertEquals("WOLi ... OFF", main.getTitle().toString());
        assertTrue(((Switch) main.findViewById(R.id.switchmakeToast)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switchAutostart)).isChecked());
        // isallowNotify is not seeded, so this expects the switch's default to be off.
        assertFalse(((Switch) main.findViewById(R.id.switchmakeNotify)).isChecked());
        assertTrue(host.service().makeToast);

        main.findViewById(R.id.switchmakeNotify).performClick();
        // Runs any work pending on the main looper before the stored value and the service flag
        // are read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.prefs().getBoolean("isallowNotify", false));
        assertTrue(host.service().makeNotify);
    }
}

package at.asp1.woli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Does what Android does for the app: creates WolisService and binds the main screen to it. */
class AppHost {
    ServiceController<WolisService> service;
    ActivityController<WoliActivity> main;

    AppHost start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(WolisService.class).create();
        Intent intent = new Intent(app, WolisService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WolisService.class), service.get().onBind(intent));
        main = Robolectric.buildActivity(WoliActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return this;
    }

    WolisService service() {
        return service.get();
    }

    WoliActivity activity() {
        return main.get();
    }
}

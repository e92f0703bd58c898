package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendStandIn;

/**
 * Base of the job tests: the backend stand-in runs on the address res/values names, and the app is driven from
 * its launcher SplashScreen, the way a user runs it. Activities the app starts are built by next(...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /** Seeded contact (status YES) with members CCX 5466 (W2015 watch) and CCX 5474 (W03 GPS tracker). */
    protected static final String CONTACT = "00919999900001";

    protected Application app;
    protected BackendStandIn server;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CcxGlobals.clearInstance();
        CcxGlobals.INVOKE_FRAGMENT = null;
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        server = BackendStandIn.start(app.getString(R.string.AssertainUser), app.getString(R.string.CcxRealTimeService),
                dataFile());
    }

    /** The screens are closed while the backend still runs, so their tasks, timers and sockets end with the test. */
    @After
    public void stopBackend() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                if (!started.get(i).get().isDestroyed()) started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        idle();
        server.stop();
    }

    /** The backend's seed file; a test may name its own. */
    protected String dataFile() {
        return null;
    }

    /** SplashScreen, then (after its 1.5 s) the activity it starts. */
    protected <T extends Activity> T launch(Class<T> expected) {
        build(SplashScreen.class, new Intent(app, SplashScreen.class));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        return next(expected);
    }

    /** Signs in with a stored, confirmed number and returns the members dashboard. */
    protected ContactMembersActivity signIn(String number) {
        Utilities.storeAppData(app, "mn:" + number + "||mns:YES");
        launch(CcxLoginActivity.class);
        return next(ContactMembersActivity.class);
    }

    /** Waits for the app to start an activity of the given class and builds it. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent intent = nextIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return build(expected, intent);
    }

    /** Waits for the app to start an activity and returns its intent without building it. */
    protected Intent nextIntent() {
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    protected <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        T activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: AsyncTasks and HTTP calls run on real threads. */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the backend has answered a call of the named service (its last path segment). */
    protected BackendStandIn.Received awaitCall(final String service) {
        final BackendStandIn.Received[] found = new BackendStandIn.Received[1];
        waitUntil(() -> (found[0] = lastCall(service)) != null);
        return found[0];
    }

    protected BackendStandIn.Received lastCall(String service) {
        List<BackendStandIn.Received> all = server.requests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).name.equalsIgnoreCase(service)) return all.get(i);
        return null;
    }

    protected int calls(String service) {
        int n = 0;
        for (BackendStandIn.Received r : server.requests()) if (r.name.equalsIgnoreCase(service)) n++;
        return n;
    }

    /** Waits until the view's text is the expected one. */
    protected void awaitText(final TextView view, final String text) {
        waitUntil(() -> text.equals(view.getText().toString()));
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void click(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /**
     * Long-presses a view that opens the activity's bottom sheet (cocosw BottomSheet, through showDialog) and picks the
     * item with this menu id; the sheet's listener gets the id. Robolectric's showDialog calls only onCreateDialog(int),
     * where Android calls onCreateDialog(int, Bundle), the one the app overrides; so that call is made here.
     */
    protected void pickFromSheet(Activity activity, View longPressed, int menuItemId) {
        assertTrue(longPressed.performLongClick());
        Integer id = shadowOf(activity).getLastShownDialogId();
        if (id != null && shadowOf(activity).getDialogById(id) == null) ReflectionHelpers.callInstanceMethod(Activity.class,
                activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
        idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == menuItemId) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no such item in the bottom sheet");
    }

    /** The row that a list shows for a position, with its listeners, as the list builds it. */
    protected View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}

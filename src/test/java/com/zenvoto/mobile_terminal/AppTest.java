/*
 * Base class for the screen tests. Before each test it starts a stub backend with seeded data,
 * stores its address as the backend_url setting that NetworkUtils reads, and clears static state
 * left over from earlier tests. Answers arrive on background threads and are posted to the main
 * looper, so tests use waitFor to run that looper until the screen reaches the expected state. The
 * dialog helpers read the latest AlertDialog by the ids of the app's dialog layout.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.SelectStationFragment;
import com.zenvoto.mobile_terminal.activities.stations.view.map.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import shared.core.app.utils.Preferences;

/**
 * Starts the backend's replacement on a free port for each test and points the app at it; starts
 * the app as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubBackend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the stub pick the free port, which is read back with port().
        backend = StubBackend.start(0, "stubs/server/seed.json");
        app = RuntimeEnvironment.getApplication();
        // The trailing slash is needed because request appends paths such as "stations" directly.
        Preferences.putString(app, "backend_url", "http://127.0.0.1:" + backend.port() + "/");
        // Robolectric keeps static fields between tests in one JVM, so every non-final static of
        // these classes is reset: booleans to false, ints to 0 and everything else to null.
        for (Class<?> type : new Class<?>[]{SelectStationFragment.class, MapFragment.class, MainActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
            }
        }
        // This is set after the reset, which would otherwise leave it false.
        MainActivity.reloadStations = true;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume, and the idle then runs the
        // work those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper now, including callbacks posted by
        // NetworkUtils.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the backend answers. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each round idles the looper and then sleeps 10 ms, so
        // background requests have time to finish and post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogTitle() {
        AlertDialog dialog = dialog();
        // Returns null when no dialog exists or the latest one has been dismissed, which lets
        // waitFor poll for a title.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    protected static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    protected static void click(int buttonId) {
        ((Button) dialog().findViewById(buttonId)).performClick();
        idle();
    }

    /** Waits for the dialog with this title and clicks one of its buttons. */
    protected static void answer(String title, int buttonId) {
        waitFor(() -> title.equals(dialogTitle()));
        click(buttonId);
    }

    /** The texts of the first TextView of each row. */
    protected static List<String> rows(RecyclerView list, int textId) {
        List<String> rows = new ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 1000 by 4000 pixels makes the RecyclerView create its rows;
        // only rows that fit become children, so longer lists are cut off.
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }
}

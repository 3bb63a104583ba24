/*
 * Drives the station list through the paths a tap can take: pump selection, a QR code after
 * reservation, the Pace screen, and the range, GPS, reservation and e-wallet dialogs. Each test
 * seeds preferences and the stub backend and builds MainActivity with open(). It then taps rows by
 * name and checks the resulting screen through screen() or the dialog through shownDialog(). The
 * fragment singleton is shared state: field() reads or overwrites its private fields by
 * reflection, to inject a last location or a fake location client, or to watch pendingNavigation.
 * open() must run first, since every other helper reads the activity and fragment it creates.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.SelectStationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import shared.core.app.utils.Preferences;

public class StationSelectionTest extends AppTest {
    /**
     * Full address lines shown under a screen's heading; assertions compare the heading, a newline
     * and this string.
     */
    private static final String ALEX = "Alexanderplatz, Alexanderplatz 1, 10178 Berlin";
    private static final String TOR = "Brandenburger Tor, Pariser Platz 1, 10117 Berlin";
    /**
     * Kept so a test can drive the lifecycle (pause, stop, restart) after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app (default fleet card, Play services' last fix if any), refuses location, opens the list tab. */
    private void open(Location last, String paymentType, String... flags) {
        // The backend handles requests on its own threads and routes them while synchronized on
        // itself, so its lists are edited under the same lock.
        synchronized (backend) {
            // The backend's e-wallet route answers with the first fleet card marked selected;
            // noEWalletMatchOffersNavigationOrToast clears this flag again.
            backend.fleetCards.get(0).addProperty("selected", true);
        }
        Preferences.putString(app, "payment_type_value", paymentType);
        Preferences.putBoolean(app, "user_has_alias", true);
        // Each extra name is stored as true; for example, open(null, "FLEET_PAYMENT",
        // "is_distance_check_on") stores is_distance_check_on = true.
        for (String flag : flags) {
            Preferences.putBoolean(app, flag, true);
        }
        // setup() runs create, start and resume, so the fragment singleton exists once this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // A null last leaves the field as startup set it, because field() writes only non-null
        // values.
        field("lastLocation", last);
        SelectStationFragment.getInstance().onRequestPermissionsResult(131,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ((TabLayout) activity.findViewById(R.id.view_type_tabs)).getTabAt(1).select();
        list(false);
    }

    /** Lets 2 s pass (device uptime, screen animations), goes back if asked, waits for the list. */
    private RecyclerView list(boolean back) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (back) {
            activity.onBackPressed();
        }
        // The view is looked up again on every poll rather than kept, since it can be null while
        // another screen is up.
        waitFor(() -> activity.findViewById(R.id.opts_list_rv) != null
                && !rows(activity.findViewById(R.id.opts_list_rv), R.id.station_name_tv).isEmpty());
        return activity.findViewById(R.id.opts_list_rv);
    }

    private void tap(String name) {
        RecyclerView list = activity.findViewById(R.id.opts_list_rv);
        // A name not among the attached children gives index -1. getChildAt then returns null, and
        // the tap fails with a NullPointerException.
        list.getChildAt(rows(list, R.id.station_name_tv).indexOf(name)).performClick();
    }

    private Fragment fragment(String tag) {
        // Null until the activity's fragment manager holds a fragment with this tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the screen with this tag and returns its title and text. */
    private String screen(String tag) {
        // isResumed rules out a fragment that is added but not yet on screen, or one whose
        // activity is stopped, so the text views read below belong to that screen.
        waitFor(() -> fragment(tag) != null && fragment(tag).isResumed());
        return ((TextView) activity.findViewById(R.id.station_title_tv)).getText() + "\n"
                + ((TextView) activity.findViewById(R.id.station_info_tv)).getText();
    }

    /**
     * Joins title and text as "Title: text", the form the assertions compare.
     */
    private static String shownDialog() {
        waitFor(() -> dialogTitle() != null);
        return dialogTitle() + ": " + dialogText();
    }

    /** Reads a field of the list, set first if a value is given (what Play services would hand in). */
    private static Object field(String name, Object value) {
        try {
            // getDeclaredField sees only fields declared by SelectStationFragment itself. A wrong
            // name throws, and the catch below turns that into an AssertionError.
            Field field = SelectStationFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            if (value != null) {
                // The value lands on the current singleton only; a fragment created later would
                // not carry it.
                field.set(SelectStationFragment.getInstance(), value);
            }
            return field.get(SelectStationFragment.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void outdoorStationIsCheckedAndOpensPumpSelection() {
        // With fleet payment, Brandenburger Tor goes straight to pump selection. Alexanderplatz is
        // instead reserved and shows a QR code in indoorStationIsReservedAndShowsQrCode.
        open(null, "FLEET_PAYMENT");
        tap("Brandenburger Tor");
        assertEquals("Select a pump\n" + TOR, screen("SELECT_PUMP_FRAGMENT"));
    }

    @Test
    public void paceStationOpensPaceScreenAndOtherPaymentSkipsReservation() {
        // Set before open() so it is in place when the list loads. The backend's pace route
        // returns pace stations within the given radius, or within 5000 m when none is sent,
        // around the last location 52.52, 13.405.
        Preferences.putBoolean(app, "pace_stations", true);
        open(location(52.52, 13.405), "OTHER_PAYMENT");
        RecyclerView list = list(false);
        // The ordinary station route leaves pace stations out and a separate route serves them.
        // The test therefore waits for this row rather than trusting list()'s first non-empty
        // result.
        waitFor(() -> rows(list, R.id.station_name_tv).contains("Pace Mitte"));
        tap("Pace Mitte");
        assertEquals("Pace station\nPace Mitte, Rosenthaler Str. 40, 10178 Berlin", screen("PACE_STATION_FRAGMENT"));
        // Back on the list, Alexanderplatz with OTHER_PAYMENT opens pump selection, where
        // FLEET_PAYMENT would reserve it.
        list(true);
        tap("Alexanderplatz");
        assertEquals("Select a pump\n" + ALEX, screen("SELECT_PUMP_FRAGMENT"));
    }

    @Test
    public void distanceCheckDecidesByLastLocation() {
        Preferences.putInt(app, "reserve_station_distance", 500);
        open(null, "FLEET_PAYMENT", "is_distance_check_on");
        // Every call on the proxy returns an already finished Task holding 52.5163, 13.3777, the
        // point that StationsScreenTest detects as Brandenburger Tor.
        field("locationClient", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
                FusedLocationProviderClient.class}, (proxy, method, args) -> Tasks.forResult(location(52.5163, 13.3777))));
        // From that point, Charlottenburg gives the out-of-range dialog and Brandenburger Tor
        // passes the 500 limit.
        tap("Charlottenburg");
        assertEquals("Out Of Range: The station you are trying to access is out of range.", shownDialog());
        assertEquals("Navigate", ((TextView) dialog().findViewById(R.id.dialog_positive_button)).getText());
        click(R.id.dialog_negative_button);
        tap("Brandenburger Tor");
        assertEquals("Select a pump\n" + TOR, screen("SELECT_PUMP_FRAGMENT"));
        list(true);
        // Switching location off makes the same station that passed before give the GPS dialog, so
        // the location setting is checked on each tap.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        tap("Brandenburger Tor");
        assertEquals("GPS is off: Please enable location services to access station", shownDialog());
    }

    @Test
    public void indoorStationIsReservedAndShowsQrCode() {
        open(null, "FLEET_PAYMENT");
        tap("Alexanderplatz");
        // The regex accepts any 8-character code from A–Z and 0–9, which is what the backend draws
        // at random per reservation.
        assertTrue(screen("QRCODE_FRAGMENT").matches("Show this code at the station\n" + ALEX + "\n[A-Z0-9]{8}"));
        assertEquals(300, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_iv)).getDrawable()).getBitmap().getWidth());
        // Index 1 because row 0 is the "Stations" row.
        assertEquals("Alexanderplatz", rows(list(true), R.id.station_name_tv).get(1));
    }

    @Test
    public void reservationAnsweredWhileAwayOrRefused() {
        open(null, "FLEET_PAYMENT");
        tap("Alexanderplatz");
        // The reservation answer arrives while the activity is stopped. The QR screen must not
        // appear until the activity is resumed.
        controller.pause().stop(); // the answer comes while the user is away
        // A null value makes field() only read, so this polls the flag.
        waitFor(() -> (boolean) field("pendingNavigation", null));
        assertNull(fragment("QRCODE_FRAGMENT"));
        controller.restart().resume();
        assertTrue(screen("QRCODE_FRAGMENT").matches("Show this code at the station\n" + ALEX + "\n[A-Z0-9]{8}"));
        list(true);
        // The backend's reserved set only ever grows, so a second reservation of Alexanderplatz is
        // refused with 409.
        tap("Alexanderplatz");
        assertEquals("Reservation failed: The station is already reserved.", shownDialog());
        click(R.id.dialog_positive_button);
        list(false);
        // Clears the record of shown dialogs, so the count below sees only Spandau's.
        ShadowDialog.reset();
        tap("Spandau");
        tap("Spandau"); // within a second: ignored
        // The text matches the backend's 409 error for a station whose open flag is false.
        assertEquals("Reservation failed: Station is closed", shownDialog());
        long end = System.currentTimeMillis() + 300;
        // 300 ms of wall time lets a dialog from the second tap show up before counting.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eWalletMatchOpensPumpSelectionWithFleetCard() {
        // The e-wallet route returns the selected fleet card's number and mileage for a station
        // with eWalletInfo; the pump screen is expected to show both.
        open(null, "OTHER_PAYMENT", "is_car_e_wallet_user");
        tap("Alexanderplatz");
        assertEquals("Select a pump\n" + ALEX + "\nFleet card 7001000000000001, mileage 12000", screen("SELECT_PUMP_FRAGMENT"));
    }

    @Test
    public void noEWalletMatchOffersNavigationOrToast() {
        open(null, "OTHER_PAYMENT", "is_car_e_wallet_user");
        synchronized (backend) {
            // Clears the first card's selected flag, so the backend, which picks the first
            // selected card, is expected to find none and answer with an empty object.
            backend.fleetCards.get(0).addProperty("selected", false);
        }
        tap("Alexanderplatz");
        assertEquals("No match: No fleet card matches this station.", shownDialog());
        click(R.id.dialog_positive_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI repeats Alexanderplatz's coordinates, 52.5219 and 13.4132, as the position,
        // the query and its label.
        assertEquals("geo:52.5219,13.4132?q=52.5219,13.4132 (52.5219 13.4132)", intent.getDataString());
        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. The app is expected to catch it and show the Maps toast.
        shadowOf(app).checkActivities(true);
        tap("Alexanderplatz");
        answer("No match", R.id.dialog_positive_button);
        assertEquals("This feature requires the Maps app", ShadowToast.getTextOfLatestToast());
    }
}

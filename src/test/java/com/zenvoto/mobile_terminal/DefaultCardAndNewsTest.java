/*
 * Checks what MainActivity does at start for fleet and other payment users: taking a default fleet
 * card from the stub, prompting for one, confirming a single card, handling failures and missing
 * cards, and sending users without a card alias to the cards screen. It also checks the news
 * banner that opens NewsActivity. Each test sets the stub's data and starts the activity with a
 * payment type. It usually loads the stations list by refusing the location permission, then waits
 * on stored flags, dialogs or the cards fragment.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.SelectStationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import shared.core.app.utils.Preferences;
import shared.core.app.viewmodels.StationsViewModel;

public class DefaultCardAndNewsTest extends AppTest {
    /**
     * The fragment tag that cardsShown looks up to tell whether the cards screen is open.
     */
    private static final String CARDS = "CARDS_FRAGMENT";

    private MainActivity startAs(String paymentType) {
        Preferences.putString(app, "payment_type_value", paymentType);
        return start();
    }

    /** Refuses the location permission, as the user would, and waits for the station rows. */
    private static void loadList(MainActivity activity) {
        // Robolectric shows no permission prompt, so the fragment's result method is called
        // directly with a denial, using 131 as the request code.
        SelectStationFragment.getInstance().onRequestPermissionsResult(131,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        RecyclerView list = activity.findViewById(R.id.opts_list_rv);
        // At least one row must exist, and the name is read from index 1 rather than 0.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("Alexanderplatz", rows(list, R.id.station_name_tv).get(1));
    }

    private boolean stored(String key) {
        return Preferences.getBoolean(app, key);
    }

    private static boolean cardsShown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(CARDS) != null;
    }

    @Test
    public void selectedFleetCardIsStored() {
        synchronized (backend) {
            // The second fleet card is marked selected with mileage requested, so the test expects
            // all three flags stored without the cards screen opening.
            backend.fleetCards.get(1).addProperty("selected", true);
            backend.fleetCards.get(1).addProperty("mileageRequested", true);
        }
        MainActivity activity = startAs("FLEET_PAYMENT");
        loadList(activity);
        waitFor(() -> stored("default_fleet_card_set"));
        assertTrue(stored("ignore_pin_flag"));
        assertTrue(stored("request_mileage"));
        assertFalse(cardsShown(activity));
    }

    @Test
    public void twoCardsOpenCardsScreenToPickDefault() {
        MainActivity activity = startAs("FLEET_PAYMENT");
        loadList(activity);
        // Two cards with none selected must bring up the Default Card prompt. Accepting it must
        // open the cards screen with a back button and the cards tab selected.
        answer("Default Card", R.id.dialog_positive_button);
        assertTrue(cardsShown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
        assertTrue(activity.findViewById(R.id.nav_cards).isSelected());
        RecyclerView cards = activity.findViewById(R.id.cards_alias_rv);
        assertEquals(Arrays.asList("7001000000000001", "7001000000000002"), rows(cards, R.id.card_number_tv));
        cards.getChildAt(1).performClick();
        // Clicking row 1 must move the mark to the second card, while the first card's mark
        // becomes INVISIBLE rather than GONE.
        waitFor(() -> rows(cards, R.id.card_number_tv).size() == 2
                && cards.getChildAt(1).findViewById(R.id.card_selected_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, cards.getChildAt(0).findViewById(R.id.card_selected_tv).getVisibility());
        assertTrue(stored("ignore_pin_flag"));
    }

    @Test
    public void singleCardIsAssertedAsDefault() {
        synchronized (backend) {
            // With one card left, the test expects it to be confirmed on the stub without any
            // prompt.
            backend.fleetCards.remove(1);
        }
        MainActivity activity = startAs("FLEET_PAYMENT");
        loadList(activity);
        // the next fetch finds the asserted card selected and stores its needs
        waitFor(() -> stored("request_mileage"));
        assertTrue(stored("default_fleet_card_set"));
        // The test expects request_mileage stored but ignore_pin_flag left false, and the stub's
        // card marked selected.
        assertFalse(stored("ignore_pin_flag"));
        synchronized (backend) {
            assertTrue(backend.fleetCards.get(0).get("selected").getAsBoolean());
        }
        assertFalse(cardsShown(activity));
        assertNull(dialogTitle());
    }

    @Test
    public void failedAssertShowsDialogAndStoresFlag() {
        synchronized (backend) {
            backend.fleetCards.remove(1);
            // Removing the only card's number must make the confirmation fail with a dialog, and
            // default_fleet_card_set is still expected to be stored.
            backend.fleetCards.get(0).remove("number");
        }
        MainActivity activity = startAs("FLEET_PAYMENT");
        loadList(activity);
        waitFor(() -> "Card not selected".equals(dialogTitle()));
        assertEquals("The card could not be confirmed.", dialogText());
        assertTrue(stored("default_fleet_card_set"));
        click(R.id.dialog_positive_button);
        assertNull(dialogTitle());
    }

    @Test
    public void noFleetCardsKeepsStations() {
        synchronized (backend) {
            // An empty card list must neither open the cards screen nor show a dialog.
            backend.fleetCards.clear();
        }
        MainActivity activity = startAs("FLEET_PAYMENT");
        loadList(activity);
        // the cards answer hides the progress again
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertFalse(cardsShown(activity));
        assertNull(dialogTitle());
    }

    @Test
    public void noCardAliasGoesToCardsWithAddCardStarted() {
        MainActivity activity = startAs("OTHER_PAYMENT");
        // The Info dialog is already showing when start returns; its positive button must open the
        // cards screen and start InsertAliasActivity.
        assertEquals("You have no payment card yet. Add one on the cards screen.", dialogText());
        answer("Info", R.id.dialog_positive_button);
        assertTrue(cardsShown(activity));
        assertTrue(activity.findViewById(R.id.nav_cards).isSelected());
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(InsertAliasActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void noCardAliasCancelKeepsStations() {
        MainActivity activity = startAs("OTHER_PAYMENT");
        // Cancelling must keep the stations list and store user_has_alias_checked.
        answer("Info", R.id.dialog_negative_button);
        loadList(activity);
        assertFalse(cardsShown(activity));
        assertTrue(stored("user_has_alias_checked"));
    }

    @Test
    public void newsBannerOpensNews() {
        Preferences.putBoolean(app, "user_has_alias", true);
        Preferences.putString(app, "payment_type_value", "OTHER_PAYMENT");
        // The controller is kept so that the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is found by its view tag in the content view and must be gone once tapped.
        waitFor(() -> content.findViewWithTag("alerter_banner") != null);
        assertTrue(stored("has_news_flag"));
        TextView banner = content.findViewWithTag("alerter_banner");
        assertEquals("There is news for you. Tap to read it.", banner.getText().toString());
        banner.performClick();
        idle();
        assertNull(content.findViewWithTag("alerter_banner"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        // The news screen is built from the started intent, and the test expects two items, with
        // the second holding the text checked below.
        ListView news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get().findViewById(R.id.news_lv);
        waitFor(() -> news.getAdapter() != null);
        assertEquals(2, news.getAdapter().getCount());
        assertEquals("Alexanderplatz station is now open 24/7.", news.getAdapter().getItem(1));
        // back from the news, the stations screen checks the news again: no second banner
        int[] checks = {0};
        // observeForever delivers the value already held straight away, which counts once, so
        // reaching two needs exactly one more setNewsUpdate after the resume.
        new ViewModelProvider(activity).get(StationsViewModel.class).getNewsUpdate().observeForever(n -> checks[0]++);
        controller.pause().resume();
        waitFor(() -> checks[0] == 2);
        assertNull(content.findViewWithTag("alerter_banner"));
    }
}

/*
 * Drives the cards screen against the stub backend. Each test sets the payment type and flags,
 * opens the screen from the navigation bar, and reads rows, selection marks and dialogs. Adding a
 * card works by catching the InsertAliasActivity start request and building that activity from the
 * same intent. The test then fires its web view's page start with a result suffix and returns the
 * result to MainActivity. The stub's card lists are changed and read under the backend's monitor.
 */
package com.zenvoto.mobile_terminal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import shared.core.app.utils.Preferences;

public class CardsScreenTest extends AppTest {
    /**
     * The masked number that the seeded payment card shows in its row.
     */
    private static final String CARD_1 = "**** **** **** 1111";
    private MainActivity activity;

    @Before
    public void knownUser() {
        Preferences.putBoolean(app, "user_has_alias", true);
        Preferences.putBoolean(app, "default_fleet_card_set", true);
    }

    @Test
    public void fleetUserSeesFleetCardsAndDefaultCardPrompt() {
        // With no default set and the first fleet card marked selected on the stub, the test
        // expects a Default Card prompt and both cards in order with type and expiry. It also
        // expects only the first card marked and no add button. Afterwards, ignore_pin_flag must
        // be cleared and request_mileage stored.
        Preferences.putBoolean(app, "default_fleet_card_set", false);
        Preferences.putBoolean(app, "ignore_pin_flag", true);
        synchronized (backend) {
            backend.fleetCards.get(0).addProperty("selected", true);
        }
        open("FLEET_PAYMENT");
        answer("Default Card", R.id.dialog_positive_button);
        assertEquals(asList("7001000000000001", "7001000000000002"), numbers());
        assertEquals(asList("DKV", "UTA"), rows(list(), R.id.card_type_tv));
        assertEquals(asList("09/2027", "01/2028"), rows(list(), R.id.card_expiry_tv));
        assertEquals(asList("7001000000000001"), selected());
        assertEquals(View.GONE, activity.findViewById(R.id.add_new_card_fb).getVisibility());
        assertFalse(Preferences.getBoolean(app, "ignore_pin_flag"));
        assertTrue(Preferences.getBoolean(app, "request_mileage"));
    }

    @Test
    public void addedCardShowsInList() {
        Preferences.putBoolean(app, "default_fleet_card_set", false);
        open("OTHER_PAYMENT");
        answer("Default Card", R.id.dialog_positive_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_new_card_fb).getVisibility());
        addCard("/success");
        // The new card arrives through a fresh request, so the test polls until two rows show.
        waitFor(() -> numbers() != null && numbers().size() == 2);
        // No dialog may remain showing, and the default card flag must now be stored.
        assertNull(dialogTitle());
        assertEquals(CARD_1, numbers().get(0));
        assertTrue(Preferences.getBoolean(app, "default_fleet_card_set"));
    }

    @Test
    public void failAbortAndBackAddNothing() {
        open("OTHER_PAYMENT");
        // Null means leaving the alias page with its back button. Each outcome must leave the
        // progress hidden and the list unchanged.
        for (String outcome : new String[]{"/fail", "/abort", null}) {
            addCard(outcome);
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
            assertEquals(asList(CARD_1), numbers());
        }
        synchronized (backend) {
            // The stub still holds only the seeded card, so none of the outcomes created one.
            assertEquals(1, backend.paymentCards.size());
        }
    }

    @Test
    public void noAliasDialogOpensAddCardOnce() {
        Preferences.putBoolean(app, "user_has_alias", false);
        // Without an alias, starting the app must show an Info dialog whose positive button opens
        // the alias page.
        Preferences.putString(app, "payment_type_value", "OTHER_PAYMENT");
        activity = start();
        answer("Info", R.id.dialog_positive_button);
        aliasPage();
        // leave the screen and come back: its view is made again
        activity.findViewById(R.id.nav_stations).performClick();
        idle();
        // After coming back, nextAliasPage returning null shows that the recreated cards view did
        // not start the alias page a second time.
        activity.onBackPressed();
        idle();
        waitFor(() -> numbers().equals(asList(CARD_1)));
        assertNull(nextAliasPage());
    }

    @Test
    public void deleteAsksAndRemovesCard() {
        open("OTHER_PAYMENT");
        list().getChildAt(0).findViewById(R.id.card_delete_bt).performClick();
        // The negative button must keep the card; the positive one then deletes it, after which
        // the empty text shows and the list is hidden.
        answer("Delete card", R.id.dialog_negative_button);
        assertEquals(asList(CARD_1), numbers());
        list().getChildAt(0).findViewById(R.id.card_delete_bt).performClick();
        answer("Delete card", R.id.dialog_positive_button);
        waitFor(() -> activity.findViewById(R.id.no_cards_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void selectedCardShowsAsSelected() {
        synchronized (backend) {
            // A second payment card with alias a2 lets the selection move from the seeded card to
            // row 1.
            backend.paymentCards.add(JsonParser.parseString("{aliasId: 'a2', cardNumber: '2222'}").getAsJsonObject());
        }
        open("OTHER_PAYMENT");
        assertEquals(asList(CARD_1), selected());
        list().getChildAt(1).performClick();
        waitFor(() -> selected().equals(asList("2222")));
    }

    @Test
    public void selectedFleetCardShowsAsSelected() {
        open("FLEET_PAYMENT");
        // The test expects no fleet card marked at first, and then only the clicked second one.
        assertTrue(selected().isEmpty());
        list().getChildAt(1).performClick();
        waitFor(() -> selected().equals(asList("7001000000000002")));
    }

    @Test
    public void pullToRefreshShowsNewCards() throws Exception {
        open("FLEET_PAYMENT");
        synchronized (backend) {
            // The card is removed on the stub after the list is shown, so only a refresh can make
            // it disappear from the screen.
            backend.fleetCards.remove(0);
        }
        refresh();
        waitFor(() -> numbers().equals(asList("7001000000000002")));
    }

    @Test
    public void failuresShowTheirDialogs() throws Exception {
        open("OTHER_PAYMENT");
        activity.findViewById(R.id.add_new_card_fb).performClick();
        IntentForResult started = aliasPage();
        // With the backend stopped, every later request fails. Finishing the page with /success
        // and each later action must each show their own failure dialog, and the final refresh
        // must leave the empty text visible.
        backend.stop();
        finish(started, "/success");
        answer("Card not selected", R.id.dialog_positive_button);
        activity.findViewById(R.id.add_new_card_fb).performClick();
        answer("Card not added", R.id.dialog_positive_button);
        list().getChildAt(0).findViewById(R.id.card_delete_bt).performClick();
        answer("Delete card", R.id.dialog_positive_button);
        answer("Card not deleted", R.id.dialog_positive_button);
        list().getChildAt(0).performClick();
        answer("Card not selected", R.id.dialog_positive_button);
        refresh();
        answer("Cards not loaded", R.id.dialog_positive_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_cards_tv).getVisibility());
    }

    /** Opens the cards screen from the navigation bar and waits for its cards. */
    private void open(String paymentType) {
        Preferences.putString(app, "payment_type_value", paymentType);
        activity = start();
        activity.findViewById(R.id.nav_cards).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.nav_cards).isSelected() && !activity.findViewById(R.id.nav_stations).isSelected());
        // Waiting for an adapter means waiting until the screen has set up its list.
        waitFor(() -> list().getAdapter() != null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.cards_alias_rv);
    }

    private List<String> numbers() {
        // Returns null while the cards screen has no list in the view tree, so waitFor can call it
        // early.
        return list() == null ? null : rows(list(), R.id.card_number_tv);
    }

    private List<String> selected() {
        List<String> selected = new ArrayList<>(numbers());
        // Walks backwards so that removing index i leaves the indices still to be checked
        // unchanged. For rows [A, B, C] with only B marked: i=2 removes C, i=1 keeps B, and i=0
        // removes A, giving [B].
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (list().getChildAt(i).findViewById(R.id.card_selected_tv).getVisibility() != View.VISIBLE) {
                selected.remove(i);
            }
        }
        return selected;
    }

    private void refresh() throws Exception {
        // No swipe gesture is simulated. Instead, the private mListener field of
        // SwipeRefreshLayout is read and its onRefresh is called directly, so the field name must
        // match the library's own.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.cards_sw_to_ref))).onRefresh();
    }

    /** Clicks add and ends the alias page with a page start of this suffix, or with back (null). */
    private void addCard(String outcome) {
        activity.findViewById(R.id.add_new_card_fb).performClick();
        finish(aliasPage(), outcome);
    }

    /** The next alias page started for a result (the stations list asks for permissions too). */
    private IntentForResult nextAliasPage() {
        IntentForResult next;
        do {
            // Each call takes the next queued start-for-result, discarding other starts until an
            // InsertAliasActivity one appears or the queue runs out.
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && !new ComponentName(activity, InsertAliasActivity.class).equals(next.intent.getComponent()));
        return next;
    }

    private IntentForResult aliasPage() {
        IntentForResult[] next = new IntentForResult[1];
        // The one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        waitFor(() -> (next[0] = nextAliasPage()) != null);
        return next[0];
    }

    /** Starts the alias page as the system would, sees it open the redirect URL, and ends it. */
    private void finish(IntentForResult started, String outcome) {
        // Building the page from the captured intent gives it the same extras the app put in,
        // including redirect_url.
        InsertAliasActivity page = Robolectric.buildActivity(InsertAliasActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.alias_web_view);
        String url = started.intent.getStringExtra("redirect_url");
        // The redirect URL must point at the stub's /alias/page/ path and must be what the web
        // view loaded.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + backend.port() + "/alias/page/"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        if (outcome == null) {
            page.findViewById(R.id.back_button).performClick();
        } else {
            // Calling the client's onPageStarted with the URL plus a suffix such as /success acts
            // as the browser reaching that page.
            shadowOf(web).getWebViewClient().onPageStarted(web, url + outcome, null);
        }
        // Either way the page must finish itself. Its result code and data are then delivered to
        // MainActivity as the system would, and idle runs what that delivery posts.
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }
}

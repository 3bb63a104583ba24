/*
 * Shows the account's saved cards and runs adding, selecting and deleting them through
 * CardsService, with this fragment passed as the CardsView whose callbacks receive each result.
 * The stored payment type picks the mode: OTHER_PAYMENT lists payment card aliases and keeps the
 * add button, while any other type lists fleet cards converted into Card rows. Each action shows
 * the host's progress indicator, and the matching callback hides it and then either reloads the
 * list or shows an error dialog. Adding a card takes two steps: insertAlias yields a redirect URL
 * that is opened in InsertAliasActivity under request code 2000, and onActivityResult asserts the
 * token that comes back.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.RefreshableActivity;
import com.zenvoto.mobile_terminal.activities.ToolbarActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.StationsTabsFragment;

import app.shared.core.adapter.CardsAdapter;
import app.shared.core.model.AliasAssertResponse;
import app.shared.core.model.AliasInsertResponse;
import app.shared.core.model.ApiError;
import app.shared.core.model.Card;
import app.shared.core.model.CardsResponse;
import app.shared.core.model.FleetCard;
import app.shared.core.network.api.CardsService;
import shared.core.app.utils.DialogUtils;
import shared.core.app.utils.PaymentConstants;
import shared.core.app.utils.Preferences;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The host activity is cast to RefreshableActivity, ToolbarActivity and FragmentHost, so it must
 * implement all three or those casts throw ClassCastException.
 */
public class CardsFragment extends Fragment implements CardsView {

    /**
     * Captured in onCreate and used as the owner of every dialog and as the target of progress,
     * toolbar and navigation calls; the progress and toolbar calls check it for null first.
     */
    private Activity activity;
    private TextView noCardsTextView;
    /**
     * Shared by the error dialogs. The OK lambdas read this field when clicked, so they dismiss
     * whichever dialog it holds at that moment.
     */
    private AlertDialog alertDialog;
    private RecyclerView cardsRecyclerView;
    private AlertDialog deleteCardDialog;
    private AlertDialog defaultCardDialog;
    private boolean setDefaultFleetCard;
    private boolean fromQrCode;
    private boolean enableBackButton;
    private String fragmentName;
    private boolean isOtherPayment;
    /**
     * Becomes true in onCreateView when the arguments ask for a default fleet card and the screen
     * was not opened from a QR code. Nothing in this class clears it; other code reads it through
     * the getter.
     */
    private boolean defaultFleetCardPending = false;

    public boolean getDefaultFleetCardPending() {
        return defaultFleetCardPending;
    }

    public boolean getFromQrCode() {
        return fromQrCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    /**
     * Dialog paths check this first, because Fragment.getResources needs an attached fragment and
     * throws otherwise.
     */
    @Override
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards, container, false);

        Bundle bundle = getArguments();
        // Arguments are optional. With none, every flag stays false and fragmentName stays null,
        // so a successful alias assert pops the back stack.
        if (bundle != null && !bundle.isEmpty()) {
            setDefaultFleetCard = bundle.getBoolean("set_default_fleet_card");
            fromQrCode = bundle.getBoolean("from_qr_code");
            fragmentName = bundle.getString("fragment_name");
            // For example, set_default_fleet_card true with from_qr_code false marks the default
            // as pending, while from_qr_code true leaves it false.
            if(setDefaultFleetCard && !fromQrCode) {
                defaultFleetCardPending = true;
            }
            enableBackButton = bundle.getBoolean("enable_back_button");

            if (bundle.getBoolean("dialog_add_card")) {
                addNewCard();
                // Only the add-card flag is removed, so the add-card dialog fires once, and a
                // recreated fragment still reads its other arguments.
                bundle.remove("dialog_add_card");
            }
        }

        // Only the OTHER_PAYMENT value lists payment card aliases and keeps the add button
        // visible. Any other stored value selects fleet cards and hides the button, although its
        // click listener is still attached below.
        isOtherPayment = Preferences.getString(getContext(), "payment_type_value").equals(PaymentConstants.PaymentType.OTHER_PAYMENT.name());
        if (!isOtherPayment) {
            view.findViewById(R.id.add_new_card_fb).setVisibility(View.GONE);
        }

        cardsRecyclerView = view.findViewById(R.id.cards_alias_rv);
        noCardsTextView = view.findViewById(R.id.no_cards_tv);
        view.findViewById(R.id.add_new_card_fb).setOnClickListener(v -> addNewCard());
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.cards_sw_to_ref);
        // The swipe spinner is stopped at once, and the host's progress indicator covers the
        // reload instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            loadCards();
        });
        // Runs on every view creation, so returning to this screen from the back stack fetches the
        // list again.
        loadCards();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar is set on every start, with the back button shown or hidden according to the
        // enable_back_button argument read in onCreateView.
        if (activity != null) {
            ((ToolbarActivity) activity).setBackButtonVisibility(enableBackButton ? View.VISIBLE : View.GONE);
            ((ToolbarActivity) activity).setToolbarTitle(getString(R.string.cards_menu_item));
            ((ToolbarActivity) activity).selectNavigationItem(3, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is the request code that onAliasInserted uses when it starts InsertAliasActivity.
        if(requestCode == 2000) {
            // Request for insert alias close
            if(activity != null) {
                ((RefreshableActivity) activity).hideProgress();
            }

            // InsertAliasActivity returns RESULT_OK for both outcomes, so only the insert_status
            // extra separates success from cancel. A cancel only hides the progress that
            // addNewCard left showing.
            if(Activity.RESULT_OK == resultCode && data != null && Objects.equals(data.getStringExtra("insert_status"), "success")) {
                // Insert was successful, assert it
                String token = data.getStringExtra("token");

                if(activity != null) {
                    ((RefreshableActivity) activity).showProgress();
                }
                // The last argument is true when no adapter exists yet or it holds no cards.
                CardsService.assertAlias(getContext(), this, token, cardsRecyclerView.getAdapter() == null || cardsRecyclerView.getAdapter().getItemCount() == 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every list refresh goes through here, and onCardsLoaded hides the progress shown here.
     */
    private void loadCards() {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.getCards(getContext(), this);
    }

    /**
     * Reached only from the Yes button of the delete confirmation. The alias id identifies the
     * card, and onCardDeleted reloads the list on success.
     */
    private void deleteCard(Card card) {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.deleteCard(getContext(), this, card.getAliasId());
    }

    /**
     * Used in OTHER_PAYMENT mode, where a card is asserted by its alias id.
     */
    private void selectOtherPaymentCard(Card card) {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.assertOtherCard(getContext(), this, card.getAliasId());
    }

    /**
     * Used in fleet mode, where a card is asserted by its fleet card id.
     */
    private void selectFleetCard(Card card) {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.assertFleetCard(getContext(), this, card.getFleetCardId());
    }

    /**
     * First half of the add flow. If the insert succeeds, the progress shown here stays visible
     * until onActivityResult.
     */
    private void addNewCard() {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.insertAlias(getContext(), this);
    }

    @Override
    public void onCardsLoaded(CardsResponse cards, ApiError error) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        // A null response counts as a load failure; the error argument itself is not inspected.
        if (cards != null) {
            // Only the list for the current mode decides emptiness. For example, in OTHER_PAYMENT
            // mode a response with fleet cards but no payment cards still shows the empty text.
            if ((isOtherPayment && cards.getPaymentCards().size() == 0) ||
                    (!isOtherPayment && cards.getFleetCards().size() == 0)) {
                noCardsTextView.setVisibility(View.VISIBLE);
                cardsRecyclerView.setVisibility(View.GONE);
            } else {
                noCardsTextView.setVisibility(View.GONE);
                cardsRecyclerView.setVisibility(View.VISIBLE);
                // Keep no recycled views of the default view type
                cardsRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

                // A layout manager and a new adapter are installed on every successful load,
                // replacing the previous ones instead of updating them.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                cardsRecyclerView.setLayoutManager(linearLayoutManager);
                cardsRecyclerView.setHasFixedSize(true);
                CardsAdapter cardsAdapter = new CardsAdapter(getContext(), new CardsAdapter.OnCardActionListener() {
                    @Override
                    public void onCardSelected(Card card) {
                        // Assert the selected card
                        if (isOtherPayment) {
                            // The mode fixed in onCreateView picks which assert call runs and
                            // therefore which callback answers.
                            selectOtherPaymentCard(card);
                        } else {
                            selectFleetCard(card);
                        }
                    }

                    @Override
                    public void onCardDeleteRequested(Card card) {
                        // Ask for confirmation before deleting the card
                        deleteCardDialog = DialogUtils.createDialog(activity,
                                getResources().getString(R.string.delete_card_confirmation_title),
                                getResources().getString(R.string.delete_card_confirmation_body),
                                getResources().getString(R.string.yes_text),
                                v -> {
                                    // The dialog is dismissed before the delete starts. The
                                    // lambdas read the deleteCardDialog field, so they close the
                                    // dialog that was created last.
                                    deleteCardDialog.dismiss();
                                    deleteCard(card);
                                }, getResources().getString(R.string.no_text),
                                v -> deleteCardDialog.dismiss());
                        deleteCardDialog.show();
                    }
                });
                // In OTHER_PAYMENT mode this empty list is replaced by the response's own list. In
                // fleet mode it receives one Card per fleet card.
                ArrayList<Card> itemList = new ArrayList<>();
                if (isOtherPayment) {
                    itemList = cards.getPaymentCards();
                } else {
                    for (FleetCard fleetCard : cards.getFleetCards()) {
                        int year;
                        String month;

                        // The expiry is read by position, with the year from characters 0 to 3 and
                        // the month from 5 to 6. For example, 2027-09-30 gives year 2027 and month
                        // "09". A missing date gives year 0 and an empty month.
                        if (fleetCard.getExpiryDate() != null) {
                            String cardExpiryDate = fleetCard.getExpiryDate();
                            year = Integer.parseInt(cardExpiryDate.substring(0, 4));
                            month = cardExpiryDate.substring(5, 7);
                        } else {
                            year = 0;
                            month = "";
                        }

                        //Reset the global values only when New Fleet card is selected
                        boolean isNewFleetCardSelected = fleetCard.isSelected();
                        if (isNewFleetCardSelected) {
                            // The stored flag is the inverse of pinRequired, so a card that needs
                            // a PIN stores ignore_pin_flag as false.
                            boolean isIgnorePinFlag = !fleetCard.isPinRequired();
                            boolean isNewFleetRequestMileage = fleetCard.isMileageRequested();
                            Preferences.putBoolean(getContext(), "ignore_pin_flag", isIgnorePinFlag);
                            Preferences.putBoolean(getContext(), "request_mileage", isNewFleetRequestMileage);
                        }

                        String cardType = fleetCard.getCardType();

                        // Fleet rows are tagged "FLEETCARD" and carry the selected state from the
                        // response, and most of the other Card fields stay null.
                        itemList.add(new Card(fleetCard.getId(), null, null, "FLEETCARD", fleetCard.getNumber(),
                                cardType, null, year, month, null, null, null, isNewFleetCardSelected));
                    }

                }
                cardsAdapter.setCards(itemList);
                cardsRecyclerView.setAdapter(cardsAdapter);

                // This prompt appears on every successful non-empty load until
                // "default_fleet_card_set" is stored. That happens in onAliasAsserted and once a
                // fleet card is asserted.
                boolean isDefaultFleetCardSet = Preferences.getBoolean(getContext(), "default_fleet_card_set");
                if (!isDefaultFleetCardSet) {
                    defaultCardDialog = DialogUtils.createDialog(activity,
                            "Default Card",
                            "Please select a default fleet card for this account.",
                            activity.getResources().getString(R.string.ok_text),
                            v -> defaultCardDialog.dismiss(),
                            null, null);
                    defaultCardDialog.show();
                }
            }
        } else {
            noCardsTextView.setVisibility(View.VISIBLE);
            alertDialog = DialogUtils.createDialog(activity,
                    getResources().getString(R.string.fail_to_get_cards_title),
                    getResources().getString(R.string.fail_to_get_cards_body),
                    activity.getResources().getString(R.string.ok_text),
                    v -> alertDialog.dismiss(),
                    null, null);
            alertDialog.show();
        }
    }

    @Override
    public void onCardDeleted(ApiError error) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        // A successful delete refreshes from the server instead of removing the row locally.
        if (error == null) {
            loadCards();
        } else {
            if (activity != null && isAttached()) {
                alertDialog = DialogUtils.createDialog(activity,
                        getResources().getString(R.string.fail_to_delete_card_title),
                        getResources().getString(R.string.fail_to_delete_card_body),
                        activity.getResources().getString(R.string.ok_text),
                        v -> alertDialog.dismiss(),
                        null, null);
                alertDialog.show();
            }
        }
    }

    /**
     * Nothing on this screen reacts to a save result.
     */
    @Override
    public void onCardsSaved(ArrayList<Card> cardList, ApiError error) {
    }

    @Override
    public void onAliasInserted(AliasInsertResponse insertResponse, ApiError error) {
        // A missing response or any status other than "success" counts as failure. This is the
        // only path in this method that hides the progress.
        if (insertResponse == null || !Objects.equals(insertResponse.getStatus(), "success")) {
            if (activity != null) {
                ((RefreshableActivity) activity).hideProgress();
                if (isAttached()) {
                    alertDialog = DialogUtils.createDialog(activity,
                            getResources().getString(R.string.fail_alias_insert_header),
                            getResources().getString(R.string.fail_alias_insert_body),
                            activity.getResources().getString(R.string.ok_text),
                            v -> alertDialog.dismiss(),
                            null, null);
                    alertDialog.show();
                }
            }
        } else {
            if (Objects.equals(insertResponse.getStatus(), "success")) {
                // Navigate to the in-app activity to display the redirect url html
                Bundle bundle = new Bundle();
                bundle.putSerializable("token", insertResponse.getToken());
                bundle.putSerializable("redirect_url", insertResponse.getRedirectUrl());
                Intent intent = new Intent(activity, InsertAliasActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2000);
            }
        }
    }

    @Override
    public void onAliasAsserted(AliasAssertResponse assertInfo, ApiError error) {
        // Progress is hidden before the status check so that it ends on both outcomes.
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        if (assertInfo == null || !Objects.equals(assertInfo.getStatus(), "success")) {
            if (activity != null && isAttached()) {
                alertDialog = DialogUtils.createDialog(activity,
                        getResources().getString(R.string.fail_alias_assert_insert_header),
                        getResources().getString(R.string.fail_alias_assert_insert_body),
                        activity.getResources().getString(R.string.ok_text),
                        v -> alertDialog.dismiss(),
                        null, null);
                alertDialog.show();
            }
        } else {
            if (Objects.equals(assertInfo.getStatus(), "success")) {
                // The list reloads before the fragment navigates away, while it is still added.
                loadCards();
                // After a successful assert, the stations tabs open only when this screen was
                // reached from "SELECT_STATION_FRAGMENT". Otherwise the back stack is popped.
                if (fragmentName != null && fragmentName.equals("SELECT_STATION_FRAGMENT")) {
                    ((FragmentHost) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        }
        Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
        setDefaultFleetCard = false;
    }

    @Override
    public void onFleetCardAsserted(AliasAssertResponse assertInfo, ApiError error) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        // Failure here shows the same dialog as alias assertion. Success stores the default-card
        // flag and reloads the list, with no navigation.
        if (assertInfo == null || !Objects.equals(assertInfo.getStatus(), "success")) {
            if (activity != null && isAttached()) {
                alertDialog = DialogUtils.createDialog(activity,
                        getResources().getString(R.string.fail_alias_assert_insert_header),
                        getResources().getString(R.string.fail_alias_assert_insert_body),
                        activity.getResources().getString(R.string.ok_text),
                        v -> alertDialog.dismiss(),
                        null, null);
                alertDialog.show();
            }
        } else {
            if (Objects.equals(assertInfo.getStatus(), "success")) {
                Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
                loadCards();
            }
        }
    }

    @Override
    public void onOtherCardAsserted(AliasAssertResponse assertInfo, ApiError error) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        if (assertInfo == null || !Objects.equals(assertInfo.getStatus(), "success")) {
            if (activity != null && isAttached()) {
                alertDialog = DialogUtils.createDialog(activity,
                        getResources().getString(R.string.fail_alias_assert_insert_header),
                        getResources().getString(R.string.fail_alias_assert_insert_body),
                        activity.getResources().getString(R.string.ok_text),
                        v -> alertDialog.dismiss(),
                        null, null);
                alertDialog.show();
            }
        } else {
            // Success only reloads the list. Unlike fleet assertion, it does not store
            // default_fleet_card_set.
            if (Objects.equals(assertInfo.getStatus(), "success")) {
                loadCards();
            }
        }
    }
}

/*
 * Both lists start empty, so readers get an empty list rather than null unless the fields are
 * replaced when the answer is read.
 */
package app.shared.core.model;

import java.util.ArrayList;

/**
 * The user's payment cards and fleet cards.
 */
public class CardsResponse {
    private ArrayList<Card> paymentCards = new ArrayList<>();
    private ArrayList<FleetCard> fleetCards = new ArrayList<>();

    public ArrayList<Card> getPaymentCards() {
        return paymentCards;
    }

    public ArrayList<FleetCard> getFleetCards() {
        return fleetCards;
    }
}

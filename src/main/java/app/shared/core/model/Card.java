/*
 * Holds one card as the cards screen shows it. All values are fixed by the single constructor and
 * there are no setters, so a changed selection needs a new Card. aliasId and fleetCardId mirror
 * the two keys CardsService can send to cards/select.
 */
package app.shared.core.model;

/**
 * A payment card alias, or a fleet card wrapped as one (type "FLEETCARD").
 */
public class Card {
    private String fleetCardId;
    private String aliasId;
    private String holderName;
    private String type;
    private String cardNumber;
    private String cardType;
    private String bankName;
    /**
     * The year is an int while the month is a String; CardsAdapter passes both unchanged to the
     * card_expiry format.
     */
    private int expiryYear;
    private String expiryMonth;
    private String token;
    private String createdAt;
    private String updatedAt;
    /**
     * Decides only whether CardsAdapter shows the row's selection marker.
     */
    private boolean selected;

    public Card(String fleetCardId, String aliasId, String holderName, String type, String cardNumber,
                String cardType, String bankName, int expiryYear, String expiryMonth, String token,
                String createdAt, String updatedAt, boolean selected) {
        this.fleetCardId = fleetCardId;
        this.aliasId = aliasId;
        this.holderName = holderName;
        this.type = type;
        this.cardNumber = cardNumber;
        this.cardType = cardType;
        this.bankName = bankName;
        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
        this.token = token;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.selected = selected;
    }

    public String getFleetCardId() {
        return fleetCardId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public boolean isSelected() {
        return selected;
    }
}

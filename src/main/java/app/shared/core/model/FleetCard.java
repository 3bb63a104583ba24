/*
 * Read-only fleet card: the shown code sets none of its fields and only reads them through
 * getters. Unlike Card, its expiry is a single string, and the flags pinRequired and
 * mileageRequested travel with it.
 */
package app.shared.core.model;

/**
 * A fleet card of the user's account.
 */
public class FleetCard {
    private String id;
    private String number;
    private String cardType;
    private String expiryDate;
    private boolean selected;
    private boolean pinRequired;
    private boolean mileageRequested;

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCardType() {
        return cardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isMileageRequested() {
        return mileageRequested;
    }
}

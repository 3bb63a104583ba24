/*
 * Names the two payment types, whose names are stored as settings.
 */
package shared.core.app.utils;

/**
 * Payment settings of the user, stored under "payment_type_value" by name.
 */
public class PaymentConstants {
    public enum PaymentType {
        FLEET_PAYMENT,
        OTHER_PAYMENT
    }
}

/*
 * Holds one card number with an enabled flag and mutable counters; isValidCardNumber accepts only
 * strings of exactly 11 digits.
 */
package app.tickets;

public class AccessCard {
    public final String cardNumber;
    public final boolean enabled;
    public int failedAttempts;
    public long lastUsed;

    public AccessCard(String cardNumber, boolean enabled) {
        this.failedAttempts = 0;
        this.lastUsed = 0;
        this.cardNumber = cardNumber;
        this.enabled = enabled;
    }

    public static boolean isValidCardNumber(String cardNumber) {
        return cardNumber.length() == 11 && cardNumber.matches("\\d+");
    }
}

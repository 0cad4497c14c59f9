/*
 * Stand-in for Stripe's card model (Stripe's SDK is a billing service that can't be had here).
 * Holds a card's number, expiry and CVC, checks them and gives the brand and last four digits.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** Luhn-valid number of 12 to 19 digits, an expiry not past and a CVC of 3 or 4 digits. */
    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && cvc != null && cvc.matches("\\d{3,4}");
    }

    private boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? number : number.substring(number.length() - 4);
    }

    /** The brand by the number's prefix, as card networks assign them. */
    public String getBrand() {
        if (number == null) {
            return "Unknown";
        }
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("^(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        }
        if (number.matches("^3[47].*")) {
            return "American Express";
        }
        if (number.matches("^(6011|65|64[4-9]).*")) {
            return "Discover";
        }
        return "Unknown";
    }

}

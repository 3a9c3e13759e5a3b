// Stand-in for the Stripe Android SDK's Card (com.stripe:stripe-android): the card's details and
// their local validation.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String name;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getLast4() {
        String digits = number.replace(" ", "").replace("-", "");
        // A number with fewer than 4 digits throws in this stub, unlike the Stripe SDK, whose
        // getLast4 returns null.
        return digits.substring(digits.length() - 4);
    }

    /** The brand from the number's first digit: 4 Visa, 5 MasterCard, 3 American Express. */
    public String getBrand() {
        // This stub reads only the first digit, unlike the Stripe SDK, which reads longer
        // prefixes: a number starting 35 or 36 is American Express here, but JCB or Diners Club
        // there.
        switch (number.trim().charAt(0)) {
            case '4': return "Visa";
            case '5': return "MasterCard";
            case '3': return "American Express";
            default: return "Unknown";
        }
    }

    /**
     * The number passes the Luhn check, the expiry month is not past (a two-digit year is taken
     * in this century) and the CVC has 3 or 4 digits.
     */
    public boolean validateCard() {
        return validNumber() && validExpiry() && cvc != null && cvc.trim().matches("[0-9]{3,4}");
    }

    private boolean validNumber() {
        if (number == null) {
            return false;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (!digits.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validExpiry() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? now.get(Calendar.YEAR) / 100 * 100 + expYear : expYear;
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }
}

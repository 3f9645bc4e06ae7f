/*
 * Checks that CheckoutUrl.allowed accepts only https URLs on exactly the two payment hosts, and
 * refuses plain http, a longer host that merely starts with an allowed one, an explicit port, user
 * info and a fragment.
 */
package com.elradex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckoutUrlTest {
    @Test public void allowsOnlyHttpsOnTheTwoPaymentHosts() {
        assertTrue(CheckoutUrl.allowed("https://yoomoney.ru/checkout/payments/v2/contract?orderId=1"));
        assertTrue(CheckoutUrl.allowed("https://yookassa.ru/pay"));
        assertFalse(CheckoutUrl.allowed("http://yoomoney.ru/checkout"));
        assertFalse(CheckoutUrl.allowed("https://yoomoney.ru.example/checkout"));
        assertFalse(CheckoutUrl.allowed("https://yoomoney.ru:8443/checkout"));
        assertFalse(CheckoutUrl.allowed("https://user@yoomoney.ru/checkout"));
        assertFalse(CheckoutUrl.allowed("https://yoomoney.ru/checkout#pay"));
    }
}

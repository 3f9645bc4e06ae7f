/*
 * Every purchase and restore reports failure with code NOT_CONFIGURED through the Result callback.
 * The constructor and proceedIntent do nothing.
 */
package com.elradex.app;

import android.content.Intent;

import java.util.List;

final class PaymentGateway {
    interface Result { void success(java.util.List<String> productIds); void failure(String message, String code); }

    PaymentGateway(MainActivity activity) {
    }

    void purchase(String productId, Result result) {
        result.failure("Оплата RuStore ещё настраивается", "NOT_CONFIGURED");
    }

    void restore(Result result) {
        result.failure("Оплата RuStore ещё настраивается", "NOT_CONFIGURED");
    }

    void proceedIntent(Intent intent) {
    }
}

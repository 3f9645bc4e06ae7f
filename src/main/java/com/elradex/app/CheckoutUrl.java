/*
 * Accepts only an https URL whose host is exactly one of two payment domains, with no user info,
 * explicit port or fragment; unparsable input returns false.
 */
package com.elradex.app;

import java.net.URI;

final class CheckoutUrl {
    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                    && ("yoomoney.ru".equals(uri.getHost()) || "yookassa.ru".equals(uri.getHost()))
                    && uri.getRawUserInfo() == null && uri.getPort() == -1 && uri.getRawFragment() == null;
        } catch (Exception e) { return false; }
    }
}

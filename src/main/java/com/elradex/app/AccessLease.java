/*
 * Checks an RSA signature over raw JSON bytes, and decides from timestamps and an epoch whether a
 * lease still grants access. Both methods are static and keep no state.
 */
package com.elradex.app;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

final class AccessLease {

    /**
     * Any failure, such as a malformed key or an unknown algorithm, yields false rather than an
     * exception.
     */
    static boolean verify(byte[] signedJson, byte[] signature, byte[] publicKeyDer) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKeyDer)));
            verifier.update(signedJson);
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean allows(long issuedAt, long unlockedAt, long expireAt,
                          long lastSeenAt, long now, int leaseEpoch, int currentEpoch) {
        // A negative epoch, or any epoch change, revokes the lease whatever its times say.
        if (leaseEpoch < 0 || currentEpoch != leaseEpoch) {
            return false;
        }
        if (now < lastSeenAt || expireAt < issuedAt) {
            return false;
        }
        // Example: issuedAt 0 and expireAt 3,600,000 give a one-hour grace, which passes the
        // 24-hour cap. With unlockedAt at 7,200,000, access holds while now minus lastSeenAt stays
        // under 3,600,000.
        long grace = expireAt - issuedAt;
        if (grace > 24L * 60L * 60L * 1000L) {
            return false;
        }
        return unlockedAt >= expireAt
                && now - lastSeenAt < grace
                && now - lastSeenAt < unlockedAt - issuedAt;
    }
}

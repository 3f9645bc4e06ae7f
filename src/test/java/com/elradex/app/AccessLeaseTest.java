/*
 * Checks the two pure checks behind an access lease, calling AccessLease statics directly with no
 * Android runtime. A signature must verify with the matching public key for the signed payload and
 * for no other payload. A lease must be allowed only inside its time window, for the current
 * epoch, and never when the clock reads earlier than the last time it was seen.
 */
package com.elradex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class AccessLeaseTest {
    /**
     * One hour in milliseconds, the unit of every time argument passed to allows.
     */
    static final long HOUR = 60L * 60L * 1000L;

    @Test public void verifiesOnlyTheSignedPayload() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] payload = "{\"accountId\":\"acc1\"}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        byte[] signature = signer.sign();
        // The public key goes in as its standard encoded bytes, the form verify takes.
        byte[] key = keys.getPublic().getEncoded();
        assertTrue(AccessLease.verify(payload, signature, key));
        // The same signature over a different payload must be refused.
        assertFalse(AccessLease.verify("{\"accountId\":\"acc2\"}".getBytes(StandardCharsets.UTF_8), signature, key));
    }

    @Test public void allowsOnlyAFreshLeaseOfThisEpoch() {
        // issued at 0, access until 2 h, lease until 1 h, seen at 1000, checked 10 min later.
        assertTrue(AccessLease.allows(0, 2 * HOUR, HOUR, 1000, 1000 + HOUR / 6, 3, 3));
        assertFalse("another epoch", AccessLease.allows(0, 2 * HOUR, HOUR, 1000, 1000 + HOUR / 6, 3, 4));
        // The clock reads 999, one millisecond before lastSeenAt (1000), so the lease is refused.
        assertFalse("clock behind lastSeenAt", AccessLease.allows(0, 2 * HOUR, HOUR, 1000, 999, 3, 3));
        assertFalse("grace over a day", AccessLease.allows(0, 50 * HOUR, 25 * HOUR, 1000, 1000 + HOUR / 6, 3, 3));
        // Here now is 1000 + 3,600,000 = 3,601,000 ms, which is already past the one-hour lease
        // end of 3,600,000.
        assertFalse("gap past the grace", AccessLease.allows(0, 2 * HOUR, HOUR, 1000, 1000 + HOUR, 3, 3));
    }
}

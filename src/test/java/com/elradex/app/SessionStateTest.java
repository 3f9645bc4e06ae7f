/*
 * Checks that logout blocks access before clearing storage, still runs the revoke step after
 * clearing returns false and revoking throws, and then reports the failed clear as a
 * StorageFailure.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SessionStateTest {
    @Test public void logoutBlocksFirstRevokesEvenWhenClearingFailsThenReportsIt() {
        SessionState state = new SessionState();
        List<String> steps = new ArrayList<>();
        try {
            state.logout(() -> {
                // Records whether access was already blocked when clearing ran, so the list shows
                // the order of the two steps.
                steps.add(state.blocksAccess() ? "clear while blocked" : "clear while open");
                return false;
            }, () -> {
                steps.add("revoke");
                throw new Exception("offline");
            });
            fail("a failed clear is reported");
        } catch (SessionState.StorageFailure expected) {
            assertEquals(List.of("clear while blocked", "revoke"), steps);
        }
        assertTrue(state.blocksAccess());
    }
}

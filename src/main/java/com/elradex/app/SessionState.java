/*
 * Tracks whether access is blocked. logout sets the block first, clears storage, tries revocation
 * while ignoring its errors, and then throws StorageFailure if clearing failed. loginSaved lifts
 * the block.
 */
package com.elradex.app;

final class SessionState {
    private volatile boolean blocked;

    boolean blocksAccess() { return blocked; }

    void loginSaved() { blocked = false; }

    void logout(Clear clear, Revoke revoke) throws StorageFailure {
        blocked = true;
        boolean removed = clear.run();
        try { revoke.run(); } catch (Exception ignored) { }
        if (!removed) throw new StorageFailure();
    }

    interface Clear { boolean run(); }
    interface Revoke { void run() throws Exception; }
    static final class StorageFailure extends Exception { }
}

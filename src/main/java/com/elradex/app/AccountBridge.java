/*
 * Receives JSON requests from the web page, checks them and runs each one in turn on a single
 * worker thread. The worker calls the HTTPS account API and answers by evaluating a script in the
 * activity's WebView. Shared preferences hold the session token, the cached signed status with the
 * elapsed time and boot count at which it arrived, and the set of deleted account ids. A
 * generation counter goes up on logout, deletion and rejected sessions, so work started under an
 * older generation ends with ACCOUNT_CHANGED. Steps that need the UI thread (opening links,
 * attachments, contacts, purchases) run there, and their callbacks check access again before
 * replying.
 */
package com.elradex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountBridge {
    /**
     * Default cap on a response body. api() picks this one or SYNC_API_RESPONSE_LIMIT by path
     * prefix.
     */
    private static final int API_RESPONSE_LIMIT = 64 * 1024;
    /**
     * Larger cap, used only for paths under /v1/reminders/.
     */
    private static final int SYNC_API_RESPONSE_LIMIT = 256 * 1024;
    private static final String ACCOUNT_API_URL = "https://api.accounts.example";
    private static final String ACCOUNT_WORKER_KIND = "yookassa";
    private static final String BILLING_ENVIRONMENT = "production";
    /**
     * Encoded public key handed to AccessLease.verify for every lease. ready() only checks that it
     * is non-empty.
     */
    private static final String SERVICE_RESPONSE_PUBLIC_KEY_X509_B64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsURuJIKNQKY6xpV6e8ksQT6b91xXmxurbfbxuKgbg5oYsRM1AYoQt23elqg9eb4pnywxyhHImIFYx4w7L3d2mf17zGpjPCsKQm8wIbisgSCkc8uxpvuVCt8iKbTjcQXh+OZ0uIV0vFicTRFJaZP5muQi4LY2oY5NLWVXvx9b/aKo6Qe0YmN40TKzQEddmxtB5dAWVtueAA5s18fZxkFIgt73i9e4+jkAlEhtYnfVceiZhoeOP7C7EFAbauLqYgRLVdBxkZTy7q62nLhG0s15Hg7EaWg66uplPCuf8Pr8WM37qkeev5dsh7z9r6a+rPGnFk/Z54+XCOZwRdutdNzh0dRmR47UydFrgpkDZyIYQtlbXiJiTHl65JRdrYidJe1nEd3OGpTXCRWjX1oGm/HsqXKSn4llIzcdn9iIueflxOB7kD6yo4GlgS9FYY6xeLdz+MUBz2Nlad5R4Wl3+nGrVoLmpnlvl3atMpyw2GlZJ8cJjheY00qOsQSIFB85ZmILAgMBAAE=";
    final MainActivity activity;
    final PaymentGateway payments;
    final SharedPreferences prefs;
    /**
     * One thread runs all queued work in arrival order, so reads and writes of prefs by different
     * requests never interleave. Contact and purchase callbacks are posted back onto this same
     * queue.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Snapshotted by handle() when a request arrives and compared again after slow steps. Any
     * increment in between makes the request fail instead of acting on a different session.
     */
    final AtomicInteger generation = new AtomicInteger();
    final SessionState sessionState = new SessionState();
    /**
     * Read from both the worker and the UI thread. Once set, replies and callbacks stop doing
     * anything.
     */
    volatile boolean closed;
    AccountBridge(MainActivity activity, PaymentGateway paymentGateway) {
        this.activity = activity;
        payments = paymentGateway;
        // Private preferences file holding session, status, receivedElapsed, receivedBoot and
        // deletedAccounts.
        prefs = activity.getSharedPreferences("elradex_private_account", Context.MODE_PRIVATE);
    }
    /**
     * elapsedRealtime restarts at every reboot, so the boot count is stored and passed next to
     * each elapsed reading. The value is -1 when the setting cannot be read.
     */
    int boot() { return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
    /**
     * closed is set before shutdownNow, so a task still running sees it and its replies are
     * dropped. Queued tasks are discarded.
     */
    void close() { closed = true; queue.shutdownNow(); }
    /**
     * The URL must be HTTPS and a key must be present. Otherwise most actions answer
     * NOT_CONFIGURED.
     */
    boolean ready() { return ACCOUNT_API_URL.startsWith("https://") && !SERVICE_RESPONSE_PUBLIC_KEY_X509_B64.isEmpty(); }
    boolean yookassa() { return "yookassa".equals(ACCOUNT_WORKER_KIND); }
    /**
     * Input over 512,000 characters is dropped, and so is any action but reminderSync over 2,000
     * characters. Unparsable input, or input without a requestId or action, gets no reply at all.
     */
    void handle(String raw) {
        if (closed || raw == null || raw.length() > 512_000) return;
        String requestId;
        String action;
        JSONObject request;
        try {
            request = new JSONObject(raw);
            requestId = request.getString("requestId");
            // The id is echoed back inside the reply script, so it is limited to 1 to 80 letters,
            // digits, underscores or hyphens.
            if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) return;
            action = request.getString("action");
            // Only reminder sync may carry a large body; other oversized requests are dropped.
            if (!action.equals("reminderSync") && raw.length() > 2_000) return;
        } catch (Exception ignored) {
            return;
        }
        // A missing data object becomes empty, so every optString lookup below yields an empty
        // string.
        JSONObject data = request.optJSONObject("data");
        if (data == null) data = new JSONObject();
        final JSONObject captured = data;
        // Generation at arrival time. If the queue has been shut down, execute throws and the
        // request is silently ignored.
        final int expectedGeneration = generation.get();
        // The queue rejects new work once the bridge has been closed.
        try { queue.execute(() -> {
            try {
                // config runs even when the service is not ready and needs no session.
                if (action.equals("config")) {
                    // deletedAccounts survives every prefs clear; an id leaves it when that account
                    // signs in again. Each config request purges local attachments for those ids
                    // again, so an interrupted purge is retried.
                    Set<String> deleted = prefs.getStringSet("deletedAccounts", Collections.emptySet());
                    // Purges run again on every config request, so an earlier purge that was
                    // interrupted gets finished.
                    for (String id : deleted) activity.attachments.purgeAccount(id);
                    // Defaults sent when payments are not configured or the server config cannot
                    // be reached.
                    JSONObject result = new JSONObject().put("paymentsEnabled", false).put("environment", BILLING_ENVIRONMENT);
                    if (yookassa() && ready()) {
                        try {
                            // A successful server config replaces the defaults entirely, and the
                            // fields below are added to it.
                            result = api("GET", "/v1/billing/config", null, "");
                        } catch (BridgeError configError) {
                            // Only a network failure falls back to the defaults. Any other code
                            // goes to the outer catch and is sent as an error reply.
                            if (!configError.code.equals("NETWORK_ERROR")) throw configError;
                            result.put("paymentsEnabled", false).put("configUnavailable", true);
                        }
                    }
                    // The deleted ids are returned so the page can drop its own data for those
                    // accounts.
                    reply(requestId, result.put("ready", ready()).put("provider", "yookassa").put("deletedAccounts", new JSONArray(deleted)), null);
                    return;
                }
                // Logout is allowed without ready(), so a session can always be ended locally.
                if (action.equals("logout")) {
                    // The token is read before the clear, so the server logout can still
                    // authenticate with it.
                    String token = prefs.getString("session", "");
                    // Incremented before logging out, so UI callbacks from earlier requests fail
                    // their generation checks.
                    generation.incrementAndGet();
                    try {
                        // SessionState receives the local clear and the server logout as
                        // callbacks. A StorageFailure it throws is reported as STORAGE_ERROR.
                        sessionState.logout(
                                this::clearKeepingDeletedAccounts,
                                () -> api("POST", "/v1/auth/logout", new JSONObject(), token));
                    } catch (SessionState.StorageFailure storageFailure) {
                        throw new BridgeError("Не удалось сохранить выход. Освободите место и повторите выход", "STORAGE_ERROR");
                    }
                    reply(requestId, new JSONObject().put("ok", true), null);
                    return;
                }
                if (!ready()) throw new BridgeError("Сервис входа ещё настраивается", "NOT_CONFIGURED");
                if (action.equals("requestCode")) {
                    // The empty token means no Authorization header is sent for code requests.
                    reply(requestId, api("POST", "/v1/auth/request", new JSONObject()
                            .put("phone", captured.optString("phone"))
                            .put("consentVersion", captured.optString("consentVersion")), ""), null);
                } else if (action.equals("verifyCode")) {
                    // Taken before the request, so the elapsed time since this moment is later
                    // added to the server time.
                    long observed = SystemClock.elapsedRealtime();
                    JSONObject session = api("POST", yookassa() ? "/v1/billing/auth/verify" : "/v1/auth/verify", new JSONObject()
                            .put("challengeId", captured.optString("challengeId"))
                            .put("code", captured.optString("code")), "");
                    // The session response must carry a valid lease for its own account, otherwise
                    // login stops here and nothing is stored.
                    JSONObject status = checkedStatus(session, observed, boot());
                    // A logout handled while the request was in flight wins, and the new session
                    // is discarded.
                    if (expectedGeneration != generation.get()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                    // A deleted account that signs in again has its purge finished and leaves the
                    // list, so later config requests keep its new attachments.
                    String signedIn = status.getJSONObject("account").getString("id");
                    Set<String> deleted = new HashSet<>(prefs.getStringSet("deletedAccounts", Collections.emptySet()));
                    // Only an id that was on the list is purged and removed. If the commit fails,
                    // the id stays listed and the next config purges it again.
                    if (deleted.remove(signedIn)) {
                        activity.attachments.purgeAccount(signedIn);
                        if (!prefs.edit().putStringSet("deletedAccounts", deleted).commit()) throw new BridgeError("Не удалось сохранить аккаунт. Освободите место на устройстве", "STORAGE_ERROR");
                    }
                    // Status, timing and the new token are written in one commit, so a saved
                    // session always has a matching status.
                    cache(status, observed, session.getString("sessionToken"));
                    sessionState.loginSaved();
                    reply(requestId, status, null);
                } else {
                    // Every action below needs a stored session token.
                    String token = prefs.getString("session", "");
                    if (token.isEmpty()) throw new BridgeError("Войдите по номеру телефона", "UNAUTHORIZED");
                    if (action.equals("status")) {
                        // Offline is allowed, so a network failure may return the cached,
                        // re-verified status.
                        reply(requestId, status(token, true), null);
                    } else if (action.equals("deleteAccount")) {
                        if (!prefs.getString("session", "").equals(token)) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        // Online only: deletion needs the server to confirm which account the
                        // token belongs to.
                        String confirmedAccount = status(token, false).getJSONObject("account").getString("id");
                        // The page must name the same account the server confirms, or nothing is
                        // deleted.
                        if (!confirmedAccount.equals(captured.optString("accountId")) || expectedGeneration != generation.get()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        JSONObject deletion = api("POST", "/v1/account/delete", new JSONObject(), token);
                        // Order matters: delete on the server, invalidate in-flight work, clear
                        // prefs while listing the id, then purge attachments. A purge that fails
                        // is finished by a later config request.
                        generation.incrementAndGet();
                        Set<String> deleted = new HashSet<>(prefs.getStringSet("deletedAccounts", Collections.emptySet()));
                        deleted.add(confirmedAccount);
                        // On commit, SharedPreferences applies clear() before the puts in the same
                        // editor, so the updated deleted list survives the clear.
                        if (!prefs.edit().clear().putStringSet("deletedAccounts", deleted).commit()) {
                            throw new BridgeError("Аккаунт удалён, но не удалось сохранить очистку. Перезапустите приложение", "STORAGE_ERROR");
                        }
                        activity.attachments.purgeAccount(confirmedAccount);
                        reply(requestId, deletion, null);
                    } else if (yookassa() && (action.equals("checkout") || action.equals("cancelRenewal") || action.equals("restore"))) {
                        JSONObject currentStatus = status(token, false);
                        String currentAccount = currentStatus.getJSONObject("account").getString("id");
                        // restore only re-reads the status and skips the page's accountId check.
                        // checkout and cancelRenewal require it to match the account the server
                        // confirms.
                        if (expectedGeneration != generation.get() || sessionState.blocksAccess() || (!action.equals("restore") && !currentAccount.equals(captured.optString("accountId")))) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        if (action.equals("restore")) {
                            reply(requestId, currentStatus, null);
                        } else if (action.equals("cancelRenewal")) {
                            // The cancel response carries a fresh lease, which is verified and
                            // cached without replacing the session token.
                            long observed = SystemClock.elapsedRealtime();
                            JSONObject canceled = api("POST", "/v1/billing/cancel", new JSONObject(), token);
                            JSONObject updated = checkedStatus(canceled, observed, boot());
                            if (expectedGeneration != generation.get()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                            cache(updated, observed);
                            reply(requestId, updated, null);
                        } else {
                            // The page's data, including its accountId, is sent unchanged as the
                            // checkout request body.
                            JSONObject link = api("POST", "/v1/billing/checkout", captured, token);
                            String url = link.optString("checkoutUrl");
                            // The link must belong to the confirmed account and pass
                            // CheckoutUrl.allowed before it is opened.
                            if (!currentAccount.equals(link.optString("accountId")) || !CheckoutUrl.allowed(url)) throw new BridgeError("Некорректная ссылка оплаты", "INVALID_PAYMENT_URL");
                            activity.runOnUiThread(() -> {
                                try {
                                    // Checked again on the UI thread, since a logout, deletion or
                                    // token change may have happened after the link arrived.
                                    if (closed || expectedGeneration != generation.get() || sessionState.blocksAccess() || !token.equals(prefs.getString("session", ""))) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    reply(requestId, new JSONObject().put("accountId", currentAccount).put("opened", true), null);
                                } catch (Exception openError) {
                                    reply(requestId, null, openError);
                                }
                            });
                        }
                    } else if (action.equals("importAttachment") || action.equals("openAttachment") || action.equals("discardAttachment")) {
                        // Cheap local check before a network status fetch.
                        if (expectedGeneration != generation.get() || sessionState.blocksAccess()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        // Offline is allowed, so attachments keep working on a cached lease that
                        // still allows writing.
                        JSONObject current = status(token, true);
                        String accountId = current.getJSONObject("account").getString("id");
                        if (!accountId.equals(captured.optString("accountId"))) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        if (action.equals("discardAttachment")) {
                            // Discarding needs only a matching account, not write access.
                            activity.attachments.store.remove(accountId, captured.optString("id"));
                            reply(requestId, new JSONObject().put("accountId", accountId).put("ok", true), null);
                        } else if (!current.getJSONObject("entitlement").getBoolean("canWrite")) {
                            throw new BridgeError("Подтвердите доступ к Elradex", "ACCESS_EXPIRED");
                        } else {
                            activity.runOnUiThread(() -> {
                                // Runs on the UI thread against the cached status, because the
                                // worker's check may be stale by now.
                                if (!attachmentAccessAllowed(accountId, expectedGeneration)) {
                                    reply(requestId, null, new BridgeError("Аккаунт или доступ изменился", "ACCOUNT_CHANGED"));
                                    return;
                                }
                                AttachmentAccess.Callback callback = new AttachmentAccess.Callback() {
                                    @Override public void success(JSONObject attachment) {
                                        try {
                                            // If access ended while the picker or viewer was open,
                                            // the newly stored attachment is removed again before
                                            // the error is sent.
                                            if (!attachmentAccessAllowed(accountId, expectedGeneration)) {
                                                JSONObject stored = attachment.optJSONObject("attachment");
                                                if (stored != null) activity.attachments.store.remove(accountId, stored.optString("id"));
                                                throw new BridgeError("Аккаунт или доступ изменился", "ACCOUNT_CHANGED");
                                            }
                                            reply(requestId, attachment.put("accountId", accountId), null);
                                        } catch (Exception e) { reply(requestId, null, e); }
                                    }
                                    @Override public void failure(Exception e) { reply(requestId, null, e); }
                                };
                                if (action.equals("importAttachment")) {
                                    activity.attachments.request(accountId, callback);
                                } else {
                                    // The viewer gets a check it can run again itself, using the
                                    // same account and generation.
                                    activity.attachments.open(accountId, captured.optString("id"), () -> attachmentAccessAllowed(accountId, expectedGeneration), callback);
                                }
                            });
                        }
                    } else if (action.equals("reminderConfig") || action.equals("reminderSync") || action.equals("reminderState") || action.equals("reminderLink")) {
                        // Reminder actions need a matching account and write access. The accountId
                        // is stripped before the body goes to the server.
                        if (expectedGeneration != generation.get() || sessionState.blocksAccess()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        JSONObject currentStatus = status(token, true);
                        String confirmedAccount = currentStatus.getJSONObject("account").getString("id");
                        if (!confirmedAccount.equals(captured.optString("accountId")) || !currentStatus.getJSONObject("entitlement").getBoolean("canWrite")) throw new BridgeError("Подтвердите доступ текущего аккаунта", "ACCOUNT_CHANGED");
                        // The body is copied through its JSON text, so removing accountId leaves
                        // the captured data untouched.
                        JSONObject body = new JSONObject(captured.toString());
                        body.remove("accountId");
                        // Maps each action to its path. For example, reminderState goes to
                        // /v1/reminders/state.
                        String path = action.equals("reminderConfig") ? "/v1/reminders/config"
                                : (action.equals("reminderSync") ? "/v1/reminders/sync"
                                : (action.equals("reminderState") ? "/v1/reminders/state" : "/v1/reminders/link"));
                        // reminderConfig is a GET with no body. The others POST the copied body
                        // and may receive up to 256 KiB.
                        JSONObject reminderResponse = api(action.equals("reminderConfig") ? "GET" : "POST", path, action.equals("reminderConfig") ? null : body, token);
                        if (expectedGeneration != generation.get()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                        reply(requestId, reminderResponse.put("accountId", confirmedAccount), null);
                    } else if (action.equals("importContacts")) {
                        // Offline is allowed. Unlike the other branches, there is no generation
                        // check before this fetch.
                        JSONObject current = status(token, true);
                        if (!current.getJSONObject("entitlement").getBoolean("canWrite")) throw new BridgeError("Обновите доступ к Elradex перед импортом контактов", "ACCESS_EXPIRED");
                        String accountId = current.getJSONObject("account").getString("id");
                        activity.runOnUiThread(() -> {
                            // The generation is checked again once on the UI thread, before the
                            // contact picker opens.
                            if (closed || expectedGeneration != generation.get()) {
                                reply(requestId, null, new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED"));
                                return;
                            }
                            activity.contacts.request(new ContactAccess.Callback() {
                                @Override public void success(JSONArray contacts) {
                                    // After close, picked contacts are dropped without a reply.
                                    if (closed) return;
                                    // Back on the worker queue, so the prefs reads are ordered
                                    // with other requests.
                                    queue.execute(() -> {
                                        try {
                                            if (expectedGeneration != generation.get() || sessionState.blocksAccess()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                                            // The cached status is verified again with its stored
                                            // timing. An empty cached status fails to parse and
                                            // produces an error reply.
                                            JSONObject fresh = checkedStatus(new JSONObject(prefs.getString("status", "")),
                                                    prefs.getLong("receivedElapsed", -1), prefs.getInt("receivedBoot", -1));
                                            if (!fresh.getJSONObject("account").getString("id").equals(accountId)
                                                    || !fresh.getJSONObject("entitlement").getBoolean("canWrite")) {
                                                throw new BridgeError("Аккаунт или доступ изменился", "ACCOUNT_CHANGED");
                                            }
                                            reply(requestId, new JSONObject()
                                                    .put("accountId", accountId)
                                                    .put("contacts", contacts), null);
                                        } catch (Exception e) { reply(requestId, null, e); }
                                    });
                                }
                                @Override public void failure(Exception e) { reply(requestId, null, e); }
                            });
                        });
                    } else if (action.equals("buy") || action.equals("restore")) {
                        // Online status is required, so the account id used for the purchase is
                        // confirmed by the server.
                        JSONObject current = status(token, false);
                        String accountId = current.getJSONObject("account").getString("id");
                        activity.runOnUiThread(() -> {
                            PaymentGateway.Result callback = new PaymentGateway.Result() {
                                @Override public void success(List<String> purchaseIds) {
                                    if (closed) return;
                                    queue.execute(() -> {
                                        try {
                                            if (expectedGeneration != generation.get()) throw new BridgeError("Аккаунт изменился", "ACCOUNT_CHANGED");
                                            // Verification succeeds if any purchase id verifies.
                                            // For example, with ids A, B and C where only B
                                            // succeeds, errors from A and C are ignored. With an
                                            // empty list, buy still replies with a fresh status,
                                            // while restore fails with NO_PURCHASES.
                                            boolean verified = false;
                                            BridgeError lastError = null;
                                            for (String purchaseId : purchaseIds) {
                                                try {
                                                    api("POST", "/v1/subscriptions/verify", new JSONObject()
                                                            .put("purchaseId", purchaseId), token);
                                                    verified = true;
                                                } catch (BridgeError verificationError) {
                                                    lastError = verificationError;
                                                }
                                            }
                                            if (!verified && lastError != null) throw lastError;
                                            if (!verified && action.equals("restore")) throw new BridgeError("Действующая подписка не найдена", "NO_PURCHASES");
                                            JSONObject fresh = status(token, false);
                                            reply(requestId, fresh, null);
                                        } catch (Exception e) { reply(requestId, null, e); }
                                    });
                                }
                                @Override public void failure(String message, String code) {
                                    reply(requestId, null, new BridgeError(message, code));
                                }
                            };
                            // A generation change before the payment flow starts is reported
                            // through the same failure path as a payment error.
                            if (expectedGeneration != generation.get()) { callback.failure("Аккаунт изменился", "ACCOUNT_CHANGED"); return; }
                            if (action.equals("buy")) payments.purchase(accountId, callback); else payments.restore(callback);
                        });
                    } else {
                        throw new BridgeError("Неизвестный запрос", "INVALID_REQUEST");
                    }
                }
            } catch (Exception e) { reply(requestId, null, e); }
        }); } catch (Exception ignored) { }
    }
    /**
     * Recomputes access from the cached status with the current clock, with no network call. Any
     * missing or unparsable field means no access.
     */
    boolean attachmentAccessAllowed(String accountId, int expectedGeneration) {
        if (closed || expectedGeneration != generation.get() || sessionState.blocksAccess()) return false;
        try {
            JSONObject current = checkedStatus(new JSONObject(prefs.getString("status", "")), prefs.getLong("receivedElapsed", -1), prefs.getInt("receivedBoot", -1));
            return current.getJSONObject("account").getString("id").equals(accountId)
                    && current.getJSONObject("entitlement").getBoolean("canWrite");
        } catch (Exception ignored) {
            return false;
        }
    }
    // Trusts the entitlement only after the server-signed lease verifies against the bundled key.
    JSONObject checkedStatus(JSONObject response, long observed, int startedBoot) throws Exception {
        JSONObject lease = response.getJSONObject("signedLease");
        byte[] payload = Base64.decode(lease.getString("payload"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (!AccessLease.verify(payload, Base64.decode(lease.getString("signature"), Base64.DEFAULT),
                Base64.decode(SERVICE_RESPONSE_PUBLIC_KEY_X509_B64, Base64.DEFAULT))) throw new BridgeError("Не удалось подтвердить доступ", "INVALID_SIGNATURE");
        JSONObject decoded = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        JSONObject account = response.getJSONObject("account");
        // The lease must name this account, this environment and the elradex_monthly product. A
        // valid lease for anything else is rejected.
        if (!decoded.getString("accountId").equals(account.getString("id")) || !BILLING_ENVIRONMENT.equals(decoded.getString("environment")) || !"elradex_monthly".equals(decoded.getString("productId"))) throw new BridgeError("Подтверждение относится к другому аккаунту", "ACCOUNT_MISMATCH");
        // The caller's response is left unchanged, and the copy, which is what gets cached and
        // replied, never holds sessionToken.
        JSONObject safe = new JSONObject(response.toString());
        safe.remove("sessionToken");
        // canWrite is worked out on the device from the signed times, the reception time and boot,
        // and the current time and boot. It overrides any canWrite the server sent.
        safe.getJSONObject("entitlement").put("canWrite", AccessLease.allows(decoded.getLong("serverTime"), decoded.getLong("accessUntil"), decoded.getLong("leaseUntil"), observed, SystemClock.elapsedRealtime(), startedBoot, boot())).put("accessUntil", decoded.getLong("accessUntil"));
        // Adds the elapsed time since reception. For example, serverTime 1,000,000 with observed
        // 5,000 and now 8,000 gives 1,003,000. After a reboot, now can be below observed, and the
        // clamp adds 0.
        safe.put("serverTime", decoded.getLong("serverTime") + Math.max(0L, SystemClock.elapsedRealtime() - observed));
        safe.put("leaseUntil", decoded.getLong("leaseUntil"));
        return safe;
    }
    /**
     * Keeps the stored session token as it is.
     */
    void cache(JSONObject status, long observed) throws BridgeError { cache(status, observed, null); }
    /**
     * receivedBoot is read at the time of caching and saved together with the elapsed reading. A
     * failed commit is reported as STORAGE_ERROR.
     */
    void cache(JSONObject status, long observed, String replacementSessionToken) throws BridgeError {
        SharedPreferences.Editor editor = prefs.edit()
                .putString("status", status.toString())
                .putLong("receivedElapsed", observed).putInt("receivedBoot", boot());
        if (replacementSessionToken != null) editor.putString("session", replacementSessionToken);
        if (!editor.commit()) throw new BridgeError("Не удалось сохранить аккаунт. Освободите место на устройстве", "STORAGE_ERROR");
    }
    /**
     * The deleted set is copied before the clear and written back in the same commit. Returns
     * false if the commit fails.
     */
    boolean clearKeepingDeletedAccounts() {
        Set<String> deletedWithPendingPurge = new HashSet<>(prefs.getStringSet("deletedAccounts", Collections.emptySet()));
        return prefs.edit().clear().putStringSet("deletedAccounts", deletedWithPendingPurge).commit();
    }
    /**
     * With allowOffline, a network failure returns the cached status. Without it, the network
     * error propagates.
     */
    JSONObject status(String token, boolean allowOffline) throws Exception {
        // Refuses while SessionState reports a pending logout.
        if (sessionState.blocksAccess()) throw new BridgeError("Завершите выход или войдите снова", "UNAUTHORIZED");
        long observed = SystemClock.elapsedRealtime();
        try {
            JSONObject status = checkedStatus(api("GET", yookassa() ? "/v1/billing/me" : "/v1/me", null, token), observed, boot());
            cache(status, observed);
            return status;
        } catch (BridgeError e) {
            // A rejected session clears local state but deletedAccounts, and bumps the generation
            // without calling the server. The original UNAUTHORIZED error is rethrown after a
            // successful clear.
            if (e.code.equals("UNAUTHORIZED")) {
                // The server has already rejected the session, so the server-logout callback does
                // nothing and only local state is cleared.
                generation.incrementAndGet();
                try {
                    sessionState.logout(this::clearKeepingDeletedAccounts, () -> {});
                } catch (SessionState.StorageFailure storageFailure) {
                    throw new BridgeError("Сессия завершена. Не удалось сохранить выход; освободите место", "UNAUTHORIZED");
                }
                throw e;
            }
            // Only network failures may fall back. Codes from the server, signature or parse
            // errors are always rethrown.
            if (allowOffline && e.code.equals("NETWORK_ERROR")) {
                String cached = prefs.getString("status", "");
                if (!cached.isEmpty()) {
                    // The cached status is verified again, so an expired lease is not treated as
                    // allowing writes offline.
                    JSONObject value = checkedStatus(new JSONObject(cached), prefs.getLong("receivedElapsed", -1), prefs.getInt("receivedBoot", -1));
                    value.put("offline", true);
                    // Paid access still runs past the server time, but the lease no longer allows
                    // writing. For example, accessUntil 2,000 against serverTime 1,500 shows
                    // verification_required instead of the server's status.
                    if (!value.getJSONObject("entitlement").getBoolean("canWrite") && value.getJSONObject("entitlement").getLong("accessUntil") > value.getLong("serverTime")) {
                        value.getJSONObject("entitlement").put("status", "verification_required");
                    }
                    return value;
                }
            }
            throw e;
        }
    }
    JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
        // Trailing slashes are removed before the path is added, so a base ending in "//" still
        // yields a single slash.
        String base = ACCOUNT_API_URL.replaceAll("/+$", "");
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(base + path);
            if (!url.getProtocol().equals("https")) throw new BridgeError("Сервис входа ещё настраивается", "NOT_CONFIGURED");
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed. A 3xx is read as a body and then rejected below as a
            // non-2xx status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // An empty token sends no Authorization header.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error bodies come from the error stream, which may be null.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new BridgeError("Сервис временно недоступен", "NETWORK_ERROR");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            int responseLimit = path.startsWith("/v1/reminders/") ? SYNC_API_RESPONSE_LIMIT : API_RESPONSE_LIMIT;
            try (InputStream input = stream) {
                byte[] chunk = new byte[4_096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before writing. For example, with the 65,536 limit, 63,488 bytes
                    // held and a 4,096-byte read, 67,584 exceeds the limit and fails with
                    // INVALID_RESPONSE.
                    if (response.size() + read > responseLimit) {
                        throw new BridgeError("Некорректный ответ сервера", "INVALID_RESPONSE");
                    }
                    response.write(chunk, 0, read);
                }
            }
            JSONObject payload;
            try {
                payload = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException malformedResponse) {
                // A non-JSON 5xx counts as a network failure, so status() can fall back to the
                // cache. A non-JSON body with any other status propagates as a JSONException and
                // is reported as SERVICE_ERROR.
                if (status >= 500) throw new BridgeError("Сервис временно недоступен", "NETWORK_ERROR");
                throw malformedResponse;
            }
            // A 5xx or a missing error object maps to NETWORK_ERROR. Otherwise the server's
            // message and code are used, with NETWORK_ERROR as the default code.
            if (status < 200 || status >= 300) {
                JSONObject error = payload.optJSONObject("error");
                throw new BridgeError(error == null ? "Сервис временно недоступен" : error.optString("message", "Сервис временно недоступен"), status >= 500 || error == null ? "NETWORK_ERROR" : error.optString("code", "NETWORK_ERROR"));
            }
            return payload;
        } catch (IOException networkError) {
            throw new BridgeError("Нет связи с сервером. Проверьте интернет", "NETWORK_ERROR");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Sends either a result or an error for the request. Anything thrown while building the reply
     * is ignored.
     */
    void reply(String requestId, JSONObject result, Exception error) {
        if (closed) return;
        try {
            JSONObject response = new JSONObject().put("requestId", requestId);
            if (error != null) {
                response.put("error", new JSONObject()
                        .put("message", error instanceof BridgeError ? error.getMessage() : "Не удалось выполнить запрос")
                        .put("code", error instanceof BridgeError ? ((BridgeError) error).code : "SERVICE_ERROR"));
            } else {
                response.put("result", result);
            }
            // JSONObject.quote makes the response a quoted JavaScript string for JSON.parse. The
            // page receiver is called only if it exists.
            String script = "window.ElradexAccount && window.ElradexAccount.receive(JSON.parse(" + JSONObject.quote(response.toString()) + "));";
            activity.runOnUiThread(() -> {
                // Evaluated only while the WebView shows APP_URL exactly. Otherwise the reply is
                // dropped.
                if (!closed && activity.web != null && MainActivity.APP_URL.equals(activity.web.getUrl())) {
                    activity.web.evaluateJavascript(script, null);
                }
            });
        } catch (Exception ignored) { }
    }
    /**
     * Carries the machine-readable code beside the user-facing message. reply() sends both to the
     * page.
     */
    static final class BridgeError extends Exception {
        final String code;
        BridgeError(String message, String code) { super(message); this.code = code; }
    }
}

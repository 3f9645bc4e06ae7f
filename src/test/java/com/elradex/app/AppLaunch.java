/*
 * Runs the app as a scripted session. It boots MainActivity under Robolectric with AccountServer
 * running, then replays each line of the -Dprompts file as a page prompt, skipping blank lines and
 * lines that start with #. For every line it prints the prompt's answer, any newly evaluated
 * script and every activity started. Page.settle runs between a prompt and the reading of its
 * effects so that queued work and posted replies are done first. The server is stopped in finally
 * even when a line throws.
 */
package com.elradex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.elradex.stubs.AccountServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, beside the stand-in account server, and plays
 * the page's part: each line of the file named by -Dprompts, MESSAGE&lt;TAB&gt;PAYLOAD, is sent as
 * the page's prompt(). Run: mvn test -Dtest=AppLaunch -Dprompts=examples/prompts.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test public void run() throws Exception {
        AccountServer server = AccountServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("loaded: " + shadowOf(activity.web).getLastLoadedUrl());
            // Remembered so that a script is printed only when a prompt changed it; a script
            // identical to the previous one is not printed again.
            String lastScript = shadowOf(activity.web).getLastEvaluatedJavascript();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("prompts")), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Only the first tab splits, so later tabs stay in the payload; a line with no tab
                // becomes a message with an empty payload.
                int tab = line.indexOf('\t');
                String message = tab < 0 ? line : line.substring(0, tab);
                String payload = tab < 0 ? "" : line.substring(tab + 1);
                // The log shows at most the first 100 characters of a payload followed by an
                // ellipsis; the full payload is still sent.
                System.out.println("> " + message + " " + (payload.length() > 100 ? payload.substring(0, 100) + "…" : payload));
                String answer = Page.prompt(activity, message, payload);
                Page.settle(activity);
                System.out.println("  answer: " + answer);
                String script = shadowOf(activity.web).getLastEvaluatedJavascript();
                if (!Objects.equals(script, lastScript)) System.out.println("  page: " + script);
                lastScript = script;
                // Drains every intent started by this prompt, so none of them is reported again
                // under the next line.
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("  started: " + describe(started));
                    // A chooser carries the intent it offers in EXTRA_INTENT, which is printed on
                    // its own line.
                    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (inner != null) System.out.println("    chooser of: " + describe(inner));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Puts action, type, data and every extra except EXTRA_INTENT on one line; String.valueOf
     * turns a null action into "null".
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()))
                .append(" type=").append(intent.getType()).append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.equals(Intent.EXTRA_INTENT)) text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}

/*
 * Runs the bundled web page in a full-screen WebView and connects it to native helpers for
 * payments, accounts, contacts and attachments. A prompt client turns JavaScript prompts into
 * native actions. onCreate removes old shared PDFs and builds the helpers before the WebView, then
 * loads the page. Pause and resume are passed to the page's account object, new intents go to the
 * payment gateway and permission results go to contact access. onDestroy closes the helpers and
 * destroys the WebView.
 */
package com.elradex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * Both the prompt handling and the lifecycle calls compare the current URL with this exact
     * value before acting.
     */
    static final String APP_URL = "file:///android_asset/index.html";
    WebView web;
    ContactAccess contacts;
    AttachmentAccess attachments;

    PaymentGateway payments;
    AccountBridge accounts;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PdfShare.prune(this);
        payments = new PaymentGateway(this);
        accounts = new AccountBridge(this, payments);
        contacts = new ContactAccess(this);
        attachments = new AttachmentAccess(this);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With both settings off, scripts on file: pages cannot read other local files or content
        // from other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        web.setWebViewClient(new LinkClient(this));
        web.setWebChromeClient(new PromptClient(this));
        // The window now draws edge-to-edge, so the insets listener below must supply all the
        // padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF4F7FB);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Pad the WebView clear of system bars, cutouts and the keyboard.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the bar and keyboard insets. For example, a 48px
            // navigation bar with an 800px keyboard gives 800, so the two are not added together.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Consuming the insets stops the WebView from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // This asks for an inset pass right away, so the padding is in place on the first layout.
        ViewCompat.requestApplyInsets(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { BackNavigation.handle(MainActivity.this, web); }
        });
        web.loadUrl(APP_URL);
        // A recreated activity has saved state, so this skips handing the same launch intent to
        // payments again.
        if (savedInstanceState == null) payments.proceedIntent(getIntent());
    }

    void handleAccountPrompt(String message) { accounts.handle(message); }

    void accountLifecycle(String name) {
        // The call only runs while the app page is showing. The guard inside the script makes it
        // do nothing if the page has not defined ElradexAccount.
        if (web != null && APP_URL.equals(web.getUrl())) {
            web.evaluateJavascript("window.ElradexAccount && window.ElradexAccount." + name + "();", null);
        }
    }
    /**
     * The page is suspended before the framework pause and resumed after the framework resume.
     */
    @Override protected void onPause() { accountLifecycle("suspend"); super.onPause(); }
    @Override protected void onResume() { super.onResume(); accountLifecycle("resume"); }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        payments.proceedIntent(intent);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        contacts.permissionResult(request, results);
    }
    @Override protected void onDestroy() {
        attachments.close();
        contacts.close();
        accounts.close();
        web.destroy();
        // Setting the field to null makes accountLifecycle skip any later calls after destruction.
        web = null;
        super.onDestroy();
    }
}

/*
 * Displays the moderator guide, a language-specific HTML asset, in a WebView, and can copy a
 * matching bundled PDF into the cache for sharing. The screen opens only when a moderator token is
 * stored. onCreate swaps the page's ScrollView for the WebView, reads the HTML on the worker, adds
 * theme CSS, and posts the load back to the main thread. The WebViewClient answers every resource
 * request through asset() and keeps navigation inside ORIGIN. The scroll offset is saved with the
 * instance state and applied once, after the first page finishes loading.
 */
package org.garririx.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ModeratorGuidelinesActivity extends StudioActivity {
    static final String ORIGIN = "https://guidelines.invalid/";
    private String language;
    private WebView reader;
    private int restoredScroll;
    private boolean exporting;

    /**
     * Any app language other than Spanish maps to English, so asset paths only ever use "es" or
     * "en".
     */
    static String guideLanguage(Context context) {
        return "es".equals(I18n.language(context)) ? "es" : "en";
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a stored moderator token the screen closes before building any UI.
        if (ReviewCloud.prefs(this).getString("moderator_token", "").isEmpty()) {
            finish();
            return;
        }
        language = guideLanguage(this);
        // The saved offset waits until onPageFinished, because it can only be applied once the
        // content has loaded.
        restoredScroll = saved == null ? 0 : saved.getInt("guide_scroll", 0);
        page(t("Moderator guidelines", "Guía para moderadores"));
        // page() puts body in a ScrollView inside a LinearLayout root. Removing the ScrollView
        // lets the WebView, with weight 1 and zero height, fill the space above the share button.
        ScrollView scroll = (ScrollView) body.getParent();
        LinearLayout root = (LinearLayout) scroll.getParent();
        root.removeView(scroll);
        reader = new WebView(this);
        reader.setBackgroundColor(colors.bg);
        reader.setContentDescription(t("Moderator guidelines", "Guía para moderadores"));
        WebSettings settings = reader.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        reader.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Every subresource request gets either a whitelisted PNG or an empty body from
                // asset().
                return asset(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so only links inside ORIGIN are followed.
                return !local(Uri.parse(url));
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Resetting to 0 means a later page load does not jump back to the restored
                // offset.
                if (restoredScroll > 0) {
                    view.scrollTo(0, restoredScroll);
                    restoredScroll = 0;
                }
            }
        });
        root.addView(reader, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button share = button(t("Share PDF", "Compartir PDF"), false, this::sharePdf);
        LinearLayout.LayoutParams shareLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        shareLayout.setMargins(dp(16.0f), dp(6.0f), dp(16.0f), dp(8.0f));
        root.addView(share, shareLayout);
        worker.execute(() -> {
            try (InputStream input = getAssets().open("guidelines/" + language + ".html")) {
                String html = new String(SessionStore.read(input), StandardCharsets.UTF_8);
                String css = colors.dark
                        ? "body{background:#111a18;color:#e7f2ec}.chapter{color:#abbeb4}"
                        + "nav a,a{color:#73dcbb}"
                        : "body{background:#f4f7f5;color:#183a33}.chapter{color:#526960}"
                        + "nav a,a{color:#087568}";
                // The style is placed just before "</head>" so it sits inside the document head.
                // If the HTML has no "</head>", the page loads without theme colours.
                String page = html.replace("</head>", "<style>" + css + "</style></head>");
                // With ORIGIN as the base URL, a relative link such as "image1.png" resolves to
                // ORIGIN + "image1.png", which asset() accepts.
                post(() -> reader.loadDataWithBaseURL(
                        ORIGIN, page, "text/html", "UTF-8", null));
            } catch (IOException error) {
                post(() -> failure(error));
            }
        });
    }

    private static boolean local(Uri uri) {
        return "https".equals(uri.getScheme())
                && "guidelines.invalid".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
    }

    private WebResourceResponse asset(Uri uri) {
        String name = uri.getLastPathSegment();
        // The path must be exactly "/" plus its last segment, so "/a/image1.png" fails. Only
        // image1.png to image4.png and spreadsheet-supplied.png pass, and any query string is
        // refused.
        if (!local(uri) || uri.getQuery() != null || uri.getPath() == null
                || !uri.getPath().equals("/" + name) || name == null
                || !name.matches("(image[1-4]|spreadsheet-supplied)[.]png")) {
            // Returning an empty body rather than null means the WebView never loads the URL
            // itself.
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
        }
        try {
            return new WebResourceResponse("image/png", null,
                    getAssets().open("guidelines/" + name));
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    private void sharePdf() {
        // The flag is set and cleared on the main thread, so taps made while a copy runs are
        // ignored.
        if (exporting) return;
        exporting = true;
        worker.execute(() -> {
            File output = null;
            try {
                File cache = new File(getCacheDir(), "shares");
                // The second isDirectory check accepts a directory that appeared between the first
                // check and mkdirs.
                if (!cache.isDirectory() && !cache.mkdirs() && !cache.isDirectory()) {
                    throw new IOException("Storage unavailable");
                }
                // The random UUID gives each export a new file, so an earlier export is never
                // overwritten.
                output = new File(cache, "moderator-guide-" + language
                        + "-" + UUID.randomUUID() + ".pdf");
                try (InputStream input = getAssets()
                        .open("guidelines/moderator-guide-" + language + ".pdf");
                     OutputStream file = new FileOutputStream(output)) {
                    // The copy is capped at 12 × 1024 × 1024 = 12,582,912 bytes.
                    ReviewCloud.copy(input, file, 12L * 1024L * 1024L);
                }
                File ready = output;
                post(() -> {
                    exporting = false;
                    // A runtime error from share() is reported instead of crashing the main
                    // thread.
                    try {
                        share(ready, "application/pdf");
                    } catch (RuntimeException error) {
                        failure(error);
                    }
                });
            } catch (IOException error) {
                // A partly written file is removed when the copy fails.
                if (output != null) output.delete();
                post(() -> {
                    exporting = false;
                    failure(error);
                });
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // reader is null when onCreate returned early because no token was stored.
        if (reader != null) out.putInt("guide_scroll", reader.getScrollY());
        super.onSaveInstanceState(out);
    }

    @Override protected void onDestroy() {
        if (reader != null) {
            // The WebView is detached from its parent before destroy().
            reader.stopLoading();
            ((ViewGroup) reader.getParent()).removeView(reader);
            reader.destroy();
        }
        super.onDestroy();
    }
}

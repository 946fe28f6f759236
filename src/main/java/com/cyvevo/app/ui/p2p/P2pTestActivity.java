/*
 * Test player that loads a stream into a WebView built by a P2P factory and lays a text label over
 * it for status updates from the factory's callbacks. The stream URL comes from the intent, then
 * from the saved session through the Xtream API, then from a fixed public test stream, in that
 * order. onDestroy tears the WebView down.
 */
package com.cyvevo.app.ui.p2p;

import kotlin.text.StringsKt;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import core.ErrorCallback;

import androidx.activity.ComponentActivity;

import p2pweb.P2pWebViewFactory;

import com.cyvevo.app.data.SessionStore;
import com.cyvevo.app.data.StatusHandler;
import com.cyvevo.app.network.XtreamApi;

import textutil.TextBuilders;

import p2pui.ViewUpdater;

import java.util.Arrays;

public final class P2pTestActivity extends ComponentActivity {

    public static final int $stable = 0;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing id, and only positive ids are used for the session URL and the stream
        // name.
        int streamId = this.getIntent().getIntExtra("streamId", -1);
        String urlExtra = this.getIntent().getStringExtra("url");
        String url;
        if (urlExtra == null || StringsKt.isBlank(urlExtra)) {
            // Without an explicit URL, build one from the saved session or fall back to a public test stream
            String u1 = null;
            Integer number = streamId > 0 ? Integer.valueOf(streamId) : null;
            if (number != null) {
                SessionStore.Session session = SessionStore.INSTANCE.load(this);
                if (session != null) {
                    u1 = new XtreamApi(session.getDns(),
                            session.getUsername(),
                            session.getPassword()).liveUrl(number.intValue(), ".m3u8");
                }
            }
            url = u1 == null ? "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8" : u1;
        } else {
            url = urlExtra;
        }
        // A positive id builds the name from "live-" and the id; otherwise a fixed name is used.
        final String streamName = streamId > 0 ? TextBuilders.streamKey(streamId, "live-") : "unitv-live";
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16777216);
        TextView statusPill = new TextView(this);
        statusPill.setTextColor(-1);
        statusPill.setBackgroundColor(-1442840576);
        statusPill.setTextSize(14f);
        statusPill.setPadding(24, 16, 24, 16);
        statusPill.setText("P2P: iniciando…");

        // The same label is passed to the status handler and both view updaters, so all of them
        // write to it.
        WebView stateCallback = P2pWebViewFactory.create(this, url, streamName,
                null, new StatusHandler(statusPill, 7, this),
                new ViewUpdater(statusPill, 0),
                new ViewUpdater(statusPill, 1),
                new ErrorCallback(3));
        // Kept so onDestroy can release it.
        webView = stateCallback;
        FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(-1, -1);
        // The WebView is added first so the label is drawn on top of it.
        root.addView(stateCallback, wvParams);
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(-2, -2, 8388659);
        root.addView(statusPill, pillParams);
        this.setContentView(root);
    }

    @Override
    public final void onDestroy() {
        WebView web = webView;
        if (web != null) {
            // Navigating to a blank page first ends the loaded stream page before the view is
            // destroyed, and clearing the field drops the reference.
            web.loadUrl("about:blank");
            web.destroy();
        }
        webView = null;
        super.onDestroy();
    }

    public static final String formatMegabytes(long bytes) {
        // Divides by 1,048,576 bytes per megabyte, so 5,242,880 gives "5.0 MB"; the decimal
        // separator follows the default locale.
        double mb = (double) bytes / 1.048576E6;
        return String.format("%.1f MB", Arrays.copyOf(new Object[]{mb}, 1));
    }
}

/*
 * Offers a stream link to other apps through the system share chooser. If that fails it tries a
 * plain-text share, and if that also fails it shows a toast.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Envio de stream ({@code .m3u8} / mídia) para a TV pelo fluxo nativo Android ({@code Intent.ACTION_SEND}) —
 * Chromecast/Google Home, Samsung SmartView, etc.
 */
public final class TvStreamShareHelper {

    private TvStreamShareHelper() {}

    public static void shareViaSystem(Activity activity, String directUrl, String displayTitle) {
        if (activity == null || directUrl == null || directUrl.trim().isEmpty()) return;
        String url = directUrl.trim();
        // A null or empty title falls back to the default label. The URL was already checked to be
        // non-blank and is used trimmed.
        String title = displayTitle != null && !displayTitle.isEmpty() ? displayTitle : "Video UniTV";
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            // Only http and https links are marked as video. Any other scheme is sent as plain
            // text.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.setType("video/*");
            } else {
                intent.setType("text/plain");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(intent, "Enviar para TV (Chromecast / Smart View)");
            activity.startActivity(chooser);
        } catch (Throwable t) {
            try {
                Intent text = new Intent(Intent.ACTION_SEND);
                text.setType("text/plain");
                text.putExtra(Intent.EXTRA_TEXT, url);
                activity.startActivity(Intent.createChooser(text, "Enviar link para TV"));
            } catch (Throwable t2) {
                Toast.makeText(activity, "Nenhum app de TV encontrado. Instale Google Home.", Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Runs a renewal screen that loads gift-card plans from a remote JSON API on a worker thread,
 * shows them as focusable cards, and on a plan click either creates a PIX payment or opens a
 * WhatsApp support modal. Network calls run on plain background threads, and their results return
 * to the UI through safeUi, which posts to a main-looper handler and drops the work once the
 * activity is finishing. After a PIX payment is created, the same handler polls its status until
 * it is approved, then finishes the activity with RESULT_OK. Closing the PIX overlay, or
 * destroying the activity, stops the polling.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Portal de renovação: lista planos gift card com pagamento PIX.
 */
public class RenewalExpiredActivity extends Activity {

    private static final String API = "https://renewal-panel.example/unitv/api.php";

    /**
     * Login data from the launching intent, with null replaced by an empty string; all four are
     * sent with every PIX create and check request.
     */
    private String dns, user, pass, mac;
    /**
     * Set by loadPlans from the plan response; onPlanClick reads it to choose between creating a
     * PIX payment and showing the support modal.
     */
    private boolean pixEnabled;
    /**
     * Normalized WhatsApp digits from resolveSupportDigits; an empty string means no usable
     * number, and showSupportModal then shows a toast instead.
     */
    private String supportWaDigits = "";

    private LinearLayout plansContainer;
    private HorizontalScrollView plansScroll;
    private ProgressBar progress;
    private View pixOverlay;
    private View supportOverlay;
    private TextView pixStatus;
    /**
     * Set by createPix and read by checkPixOnce, which skips the request while it is empty.
     */
    private String currentPaymentId = "";
    private String appLogo = "";
    /**
     * Downloaded once on the loading thread, then reused for the header and every plan card.
     */
    private Bitmap logoBitmap;

    /**
     * Bound to the main looper, so it is used both to get back to the UI thread and to time the
     * payment polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting poll task; null while no poll is scheduled.
     */
    private Runnable pollRunnable;

    /**
     * Reads the intent extras, binds the views and click handlers, then starts loading plans on a
     * worker thread, because network calls are not allowed on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renewal_expired);

        Intent intent = getIntent();
        dns = intent.getStringExtra("dns");
        user = intent.getStringExtra("user");
        pass = intent.getStringExtra("pass");
        mac = intent.getStringExtra("mac");
        if (dns == null) dns = "";
        if (user == null) user = "";
        if (pass == null) pass = "";
        if (mac == null) mac = "";

        plansContainer = findViewById(R.id.plansContainer);
        plansScroll = findPlansScrollView();
        progress = findViewById(R.id.progress);
        pixOverlay = findViewById(R.id.pixOverlay);
        supportOverlay = findViewById(R.id.supportOverlay);
        pixStatus = findViewById(R.id.pixStatus);
        TextView accountBadge = findViewById(R.id.accountBadge);
        if (user.length() > 0) {
            accountBadge.setText("Conta: " + user);
        }

        View btnBack = findViewById(R.id.btnBack);
        View btnSupport = findViewById(R.id.btnSupport);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Opened from the splash gate, back goes to the user login instead.
        SplashRenewalBackBridge.wireBackFromSplash(this);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSupportModal();
            }
        });
        findViewById(R.id.btnClosePix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePix();
            }
        });
        findViewById(R.id.btnCloseSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSupportModal();
            }
        });

        // The progress bar stays visible until loadPlans posts its UI update; if loading fails,
        // only a toast is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlans();
            }
        }).start();
    }

    /**
     * Runs on a worker thread: it fetches the plans, settles the title, lead text, support number
     * and logo, then posts a single UI update that builds the cards and focuses the first one.
     */
    private void loadPlans() {
        try {
            JSONObject res =
                httpGet(API + "?action=get_renewal_plans");
            // A response without ok=true stops here, so no cards are built and the progress bar is
            // not hidden.
            if (!res.optBoolean("ok", false)) {
                uiToast("Nao foi possivel carregar os planos.");
                return;
            }
            pixEnabled = res.optBoolean("pix_enabled", false);
            appLogo = res.optString("app_logo", "");
            supportWaDigits = resolveSupportDigits(res);
            String loadedTitle = fixUtf8(res.optString("portal_title", "Renovar acesso"));
            String loadedLead = fixUtf8(res.optString("portal_lead", ""));
            if (loadedTitle.length() == 0) {
                loadedTitle = "Renovar acesso";
            }
            final String title = loadedTitle;
            // With PIX enabled, a lead that is empty or mentions whatsapp or revendedor is swapped
            // for the PIX text; with PIX off, only an empty lead gets the default.
            if (pixEnabled) {
                if (loadedLead.length() == 0
                        || loadedLead.toLowerCase().contains("whatsapp")
                        || loadedLead.toLowerCase().contains("revendedor")) {
                    loadedLead = "Escolha um Gift Card e pague com PIX. Renovacao automatica.";
                }
            } else if (loadedLead.length() == 0) {
                loadedLead = "Escolha um Gift Card para renovar.";
            }
            final String lead = loadedLead;
            final JSONArray plans = res.optJSONArray("plans");
            // The logo is fetched before the UI post so that buildPlanCards can stamp it onto each
            // card as the card is inflated.
            if (appLogo.length() > 0) {
                logoBitmap = fetchBitmap(appLogo);
            }

            safeUi(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.portalTitle)).setText(title);
                    TextView leadView = findViewById(R.id.portalLead);
                    leadView.setText(lead);
                    leadView.setVisibility(lead.length() > 0 ? View.VISIBLE : View.GONE);
                    applyHeaderLogo();
                    buildPlanCards(plans);
                    focusFirstPlanCard();
                }
            });
        } catch (Exception e) {
            uiToast("Erro ao carregar planos.");
        }
    }

    /**
     * Tries sources in order and returns the first that normalizes to a usable number: three keys
     * of the plan response, then the app-side holder, then the same three keys from a separate
     * get_config request. A failed config request is ignored, and the result falls back to an
     * empty string.
     */
    private String resolveSupportDigits(JSONObject res) {
        String digits = normalizeWaDigits(res.optString("support_whatsapp_digits", ""));
        if (!digits.isEmpty()) {
            return digits;
        }
        digits = normalizeWaDigits(res.optString("support_whatsapp", ""));
        if (!digits.isEmpty()) {
            return digits;
        }
        digits = normalizeWaDigits(res.optString("renewal_whatsapp", ""));
        if (!digits.isEmpty()) {
            return digits;
        }
        digits = normalizeWaDigits(readSupportWhatsappFromApp());
        if (!digits.isEmpty()) {
            return digits;
        }
        try {
            JSONObject cfg = httpGet(API + "?action=get_config");
            digits = normalizeWaDigits(cfg.optString("support_whatsapp_digits", ""));
            if (!digits.isEmpty()) {
                return digits;
            }
            digits = normalizeWaDigits(cfg.optString("support_whatsapp", ""));
            if (!digits.isEmpty()) {
                return digits;
            }
            digits = normalizeWaDigits(cfg.optString("renewal_whatsapp", ""));
        } catch (Exception ignored) {}
        return digits != null ? digits : "";
    }

    /**
     * Looks up DataHolder by reflection through its static INSTANCE field and getSupportWhatsapp
     * method; if any step fails, or the value is not a String, it returns an empty string.
     */
    private String readSupportWhatsappFromApp() {
        try {
            Class<?> holder = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = holder.getField("INSTANCE").get(null);
            Object val = holder.getMethod("getSupportWhatsapp").invoke(inst);
            return val instanceof String ? (String) val : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Strips every non-digit, and a bare 10- or 11-digit number gets the 55 country prefix; for
     * example "(11) 99999-9999" becomes 11999999999 and then 5511999999999, 13 digits.
     */
    private String normalizeWaDigits(String raw) {
        String digits = raw == null ? "" : raw.replaceAll("\\D+", "");
        // Fewer than 10 digits cannot hold an area code and a number, so the input is rejected as
        // empty.
        if (digits.length() < 10) {
            return "";
        }
        if (!digits.startsWith("55") && digits.length() >= 10 && digits.length() <= 11) {
            digits = "55" + digits;
        }
        // After prefixing, only 12 to 15 digits are accepted; anything longer or shorter yields an
        // empty string.
        if (digits.length() < 12 || digits.length() > 15) {
            return "";
        }
        return digits;
    }

    /**
     * Formats for display only; the raw digits are still what goes into the link. For example
     * 5511999999999 gives area code 11 and rest 999999999, shown as +55 (11) 99999-9999.
     */
    private String formatWaDisplay(String digits) {
        if (digits == null || digits.isEmpty()) {
            return "";
        }
        if (digits.startsWith("55") && digits.length() >= 12) {
            String ddd = digits.substring(2, 4);
            String rest = digits.substring(4);
            // A rest shorter than 9 digits is not split; for example 551133334444 is shown as +55
            // 1133334444.
            if (rest.length() >= 9) {
                return "+55 (" + ddd + ") " + rest.substring(0, rest.length() - 4)
                    + "-" + rest.substring(rest.length() - 4);
            }
            return "+55 " + digits.substring(2);
        }
        return "+" + digits;
    }

    /**
     * Fills in and shows the support overlay, makes the QR image open WhatsApp when tapped, and
     * loads the QR picture in the background.
     */
    private void showSupportModal() {
        if (supportWaDigits.isEmpty()) {
            uiToast("Configure o WhatsApp de suporte no painel (apenas numeros, ex: 5511999999999).");
            return;
        }
        TextView title = findViewById(R.id.supportTitle);
        TextView subtitle = findViewById(R.id.supportSubtitle);
        TextView number = findViewById(R.id.supportNumber);
        final ImageView qrView = findViewById(R.id.supportQr);
        if (title != null) {
            title.setText("Suporte WhatsApp");
        }
        if (subtitle != null) {
            subtitle.setText("Escaneie o QR Code ou toque na imagem para falar com o suporte");
        }
        if (number != null) {
            number.setText(formatWaDisplay(supportWaDigits));
        }
        if (supportOverlay != null) {
            supportOverlay.setVisibility(View.VISIBLE);
        }
        // Copied into a final local so the click listener and the thread use the number as it was
        // when the modal opened.
        final String digits = supportWaDigits;
        if (qrView != null) {
            qrView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWaLink(digits, "");
                }
            });
            // The QR image is requested from a public QR-code generator service each time the
            // modal opens; if the download fails, the image view is left as it was.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String waUrl = "https://wa.me/" + digits;
                    String qrUrl =
                        "https://api.qrserver.com/v1/create-qr-code/?size=250x250&data=" + Uri.encode(waUrl);
                    final Bitmap qr = fetchBitmap(qrUrl);
                    safeUi(new Runnable() {
                        public void run() {
                            if (qr != null && qrView != null) {
                                qrView.setImageBitmap(qr);
                            }
                        }
                    });
                }
            }).start();
        }
        // Moves focus onto the close button so that key navigation starts inside the modal.
        View btnClose = findViewById(R.id.btnCloseSupport);
        if (btnClose != null) {
            btnClose.requestFocus();
        }
    }

    private void hideSupportModal() {
        if (supportOverlay != null) {
            supportOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the WhatsApp chat link with ACTION_VIEW and adds a text query only when text is
     * non-empty; a failure such as no app to handle the link shows a toast.
     */
    private void openWaLink(String digits, String text) {
        try {
            String url = "https://wa.me/" + digits;
            if (text != null && text.length() > 0) {
                url += "?text=" + Uri.encode(text);
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            uiToast("Nao foi possivel abrir o WhatsApp.");
        }
    }

    /**
     * Repairs text whose UTF-8 bytes were read as Latin-1, which shows up as Ã or Â characters. It
     * re-encodes the text to ISO-8859-1 bytes and decodes them as UTF-8, so "Ã§" becomes "ç". Text
     * without those markers is returned unchanged.
     */
    private String fixUtf8(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        if (text.indexOf('\u00c3') < 0 && text.indexOf('\u00c2') < 0) {
            return text;
        }
        try {
            return new String(text.getBytes("ISO-8859-1"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Downloads and decodes an image with 8-second timeouts. It returns null on any exception or
     * undecodable data, and it always closes the stream and disconnects.
     */
    private Bitmap fetchBitmap(String url) {
        java.net.HttpURLConnection con = null;
        try {
            con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            SecureApiAuth.apply(con);
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            java.io.InputStream in = con.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void applyHeaderLogo() {
        if (logoBitmap == null) {
            return;
        }
        ImageView headerLogo = (ImageView) findViewById(R.id.headerLogo);
        if (headerLogo != null) {
            headerLogo.setImageBitmap(logoBitmap);
        }
    }

    private void applyLogoToCard(View card) {
        if (logoBitmap == null || card == null) {
            return;
        }
        ImageView thumb = (ImageView) card.findViewById(R.id.card_logo);
        if (thumb != null) {
            thumb.setImageBitmap(logoBitmap);
            thumb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks up the parent chain from the card row to the nearest HorizontalScrollView; returns
     * null if there is none, and card focus then simply skips the scrolling.
     */
    private HorizontalScrollView findPlansScrollView() {
        if (plansContainer == null) {
            return null;
        }
        ViewParent p = plansContainer.getParent();
        while (p != null) {
            if (p instanceof HorizontalScrollView) {
                return (HorizontalScrollView) p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * A focused card grows to 1.07 scale and rises to Z 20; on losing focus it returns to scale 1
     * and to its resting Z, which is 8 for featured cards and 2 for the rest.
     */
    private void bindPlanCardFocus(final View card, final boolean featured) {
        final float restZ = featured ? 8f : 2f;
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float scale = hasFocus ? 1.07f : 1f;
                v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(140)
                    .start();
                v.setTranslationZ(hasFocus ? 20f : restZ);
                if (hasFocus && plansScroll != null) {
                    // Scrolls so the focused card sits 24px from the left edge, clamped at 0; for
                    // example a card with left 500 scrolls to 476, and the first card, at left 10,
                    // scrolls to 0.
                    int left = v.getLeft() - 24;
                    if (left < 0) {
                        left = 0;
                    }
                    plansScroll.smoothScrollTo(left, 0);
                }
            }
        });
    }

    /**
     * Posts the focus request to the first card's queue, so it runs after the freshly added cards
     * have been attached and laid out.
     */
    private void focusFirstPlanCard() {
        if (plansContainer == null || plansContainer.getChildCount() == 0) {
            return;
        }
        final View first = plansContainer.getChildAt(0);
        if (first != null) {
            first.post(new Runnable() {
                @Override
                public void run() {
                    first.requestFocus();
                }
            });
        }
    }

    /**
     * Rebuilds the card row from scratch. Entries that are not JSON objects are skipped, and a
     * null array leaves the row empty.
     */
    private void buildPlanCards(JSONArray plans) {
        plansContainer.removeAllViews();
        if (plans == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View lastCard = null;
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan == null) {
                continue;
            }
            final JSONObject planRef = plan;
            View card = inflater.inflate(R.layout.item_gift_card_plan, plansContainer, false);
            lastCard = card;
            final int id = plan.optInt("id", 0);
            String priceLabel = fixUtf8(plan.optString("price_label", ""));
            int months = plan.optInt("months", 1);
            String badge = fixUtf8(plan.optString("badge_label", ""));

            TextView dayNumber = card.findViewById(R.id.card_day_number);
            TextView dayUnit = card.findViewById(R.id.card_day_unit);
            TextView price = card.findViewById(R.id.card_price);
            TextView badgeView = card.findViewById(R.id.card_badge);
            View badgeAccent = card.findViewById(R.id.card_badge_accent);

            // The day count is months times 30, so a 3-month plan shows 90 DIAS, and a plan
            // without months shows 30.
            int days = months * 30;
            dayNumber.setText(String.valueOf(days));
            dayUnit.setText("DIAS");
            price.setText(priceLabel);
            // A badge equal to the literal string "null" is treated as absent, since optString can
            // return that text for a JSON null.
            if (badge != null && badge.length() > 0 && !"null".equals(badge)) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(badge.toUpperCase());
            } else if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
            applyLogoToCard(card);

            boolean featured = plan.optBoolean("is_featured", false);
            if (featured) {
                badgeAccent.setBackgroundResource(R.drawable.uni_plan_badge_featured);
            } else {
                badgeAccent.setBackgroundResource(R.drawable.uni_plan_badge_default);
            }
            bindPlanCardFocus(card, featured);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlanClick(id, planRef);
                }
            });
            plansContainer.addView(card);
        }
        // Links focus from the last card to the support button and back, so pressing right at the
        // end of the row reaches support.
        View supportButton = findViewById(R.id.btnSupport);
        if (lastCard != null && supportButton != null) {
            lastCard.setNextFocusRightId(R.id.btnSupport);
            supportButton.setNextFocusLeftId(lastCard.getId());
        }
    }

    /**
     * With PIX on, the payment is created off the UI thread; otherwise every plan click opens the
     * support modal.
     */
    private void onPlanClick(final int planId, JSONObject plan) {
        if (pixEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createPix(planId);
                }
            }).start();
        } else {
            showSupportModal();
        }
    }

    /**
     * Posts the login data and plan id as a form. On ok=false it shows the server's message or a
     * default one. On success it stores the payment id, shows the QR and copy code, and starts
     * polling, which replaces any poll already running.
     */
    private void createPix(int planId) {
        try {
            JSONObject res =
                httpPost(API + "?action=create_renewal_pix",
                    "username=" + enc(user) + "&mac=" + enc(mac) + "&dns=" + enc(dns)
                        + "&password=" + enc(pass) + "&plan_id=" + planId);
            if (!res.optBoolean("ok", false)) {
                uiToast(res.optString("message", "Erro ao criar PIX"));
                return;
            }
            currentPaymentId = res.optString("payment_id", "");
            final String qrB64 = res.optString("qr_code_base64", "");
            final String pixCode = res.optString("pix_code", "");
            safeUi(new Runnable() {
                public void run() {
                    showPix(qrB64, pixCode);
                    startPoll();
                }
            });
        } catch (Exception e) {
            uiToast("Falha ao gerar PIX.");
        }
    }

    /**
     * Returns early if the activity is finishing, so the views are not touched. It hides the
     * support overlay first, so only one overlay is visible at a time.
     */
    private void showPix(String qrBase64, String pixCode) {
        if (isFinishing()) {
            return;
        }
        hideSupportModal();
        pixOverlay.setVisibility(View.VISIBLE);
        pixStatus.setText("Aguardando pagamento PIX...");
        final ImageView qrView = findViewById(R.id.qrImage);
        TextView pixCodeField = findViewById(R.id.pixCopyField);
        if (pixCodeField != null) {
            pixCodeField.setText(pixCode != null ? pixCode : "");
        }
        // The base64 QR is decoded on a worker thread; focus moves to the close button only when
        // there is a QR to show.
        if (qrBase64 != null && qrBase64.length() > 0 && qrView != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = decodeQrBitmap(qrBase64);
                    safeUi(new Runnable() {
                        public void run() {
                            if (bmp != null && qrView != null) {
                                qrView.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            }).start();
            View btnClose = findViewById(R.id.btnClosePix);
            if (btnClose != null) {
                btnClose.requestFocus();
            }
        }
    }

    /**
     * Decodes the base64 image in two passes: the first reads only its bounds, and the second
     * decodes with a power-of-two sample size as RGB_565. A 1000px QR goes 1000 to 500 to 250,
     * ending at a sample size of 4. If the bounds cannot be read they come back non-positive, and
     * the sample size stays at 1.
     */
    private Bitmap decodeQrBitmap(String qrBase64) {
        try {
            byte[] data = Base64.decode(qrBase64, Base64.DEFAULT);
            if (data == null || data.length == 0) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int size = Math.max(opts.outWidth, opts.outHeight);
            int sampleSize = 1;
            int maxPx = 400;
            while (size / sampleSize > maxPx) {
                sampleSize *= 2;
            }
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = Math.max(1, sampleSize);
            decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpts);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops the poll before hiding, so a closed overlay no longer checks the payment, and then
     * returns focus to the plan row.
     */
    private void hidePix() {
        stopPoll();
        pixOverlay.setVisibility(View.GONE);
        focusFirstPlanCard();
    }

    /**
     * The first check runs 4 seconds after start, then every 5 seconds. Each tick starts its own
     * thread for the request and reposts itself right away, without waiting for that request to
     * finish.
     */
    private void startPoll() {
        stopPoll();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkPixOnce();
                    }
                }).start();
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(pollRunnable, 4000);
    }

    /**
     * Clearing the field after removing the callbacks lets the next startPoll begin cleanly, and
     * makes repeated calls harmless.
     */
    private void stopPoll() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        pollRunnable = null;
    }

    /**
     * Runs on a worker thread. The payment counts as paid when success is true or status is
     * "approved". Network and parse errors are ignored, so the next tick simply tries again.
     */
    private void checkPixOnce() {
        if (currentPaymentId.isEmpty()) {
            return;
        }
        try {
            JSONObject res =
                httpPost(API + "?action=check_renewal_pix",
                    "username=" + enc(user) + "&mac=" + enc(mac) + "&dns=" + enc(dns)
                        + "&password=" + enc(pass) + "&payment_id=" + enc(currentPaymentId));
            if (res.optBoolean("success", false)
                || "approved".equals(res.optString("status", ""))) {
                // On the UI thread it stops polling, closes the overlay and finishes with
                // RESULT_OK, so the caller sees that the renewal went through.
                safeUi(new Runnable() {
                    public void run() {
                        stopPoll();
                        hidePix();
                        Toast.makeText(RenewalExpiredActivity.this, "Pagamento confirmado! Entrando...", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both request helpers use 20-second connect and read timeouts and hand the connection to
     * readJson, which throws if the body is not a JSON object.
     */
    private JSONObject httpGet(String urlStr) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        SecureApiAuth.apply(con);
        con.setRequestMethod("GET");
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        return readJson(con);
    }

    /**
     * The body must already be form-encoded; the enc helper escapes each value before it is joined
     * in.
     */
    private JSONObject httpPost(String urlStr, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        SecureApiAuth.apply(con);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        OutputStream os = con.getOutputStream();
        os.write(body.getBytes(StandardCharsets.UTF_8));
        os.close();
        return readJson(con);
    }

    private JSONObject readJson(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        // Reads the error stream for non-2xx codes, so that JSON error bodies, such as a message
        // field, can still be parsed by the caller.
        java.io.InputStream stream = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined without separators; JSON does not depend on the line breaks, so this is
        // fine for parsing.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        con.disconnect();
        return new JSONObject(sb.toString());
    }

    /**
     * Form-encodes one value as UTF-8; on an encoding exception the raw value is returned
     * unchanged.
     */
    private String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private void uiToast(final String message) {
        safeUi(new Runnable() {
            public void run() {
                Toast.makeText(RenewalExpiredActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every background result reaches the UI through here. The work is posted to the main looper
     * and dropped if the activity has started finishing, so late responses do not touch views
     * after finish.
     */
    private void safeUi(Runnable r) {
        handler.post(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                r.run();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the bridge returns false, the default back handling runs.
        if (!SplashRenewalBackBridge.onKeyBack(this)) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes the poll and every other pending callback on the handler, including queued
        // safeUi posts, so nothing runs after the activity is destroyed.
        stopPoll();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

/*
 * Lets the user send a media URL to a TV from the phone, either through cast routes found by
 * CastPickerHelper or, in the default mode, through DLNA devices found by UpnpAvTransportClient.
 * Intent extras pick one of three modes. Connect-only hands a tapped route to
 * CastGlobalHelper.onTvConnectedAtHome and finishes. Auto-cast casts at once to a known route and
 * is closed by the static result hooks. Normal lets the user pick a cast route or a DLNA device.
 * castRoutes and devices are refilled in the same order as the rows shown, so a tapped row
 * position indexes straight into them, and autoCastSent limits the auto-cast attempts from
 * onCreate, onResume and the scan callback to one cast.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

/** Lista TVs DLNA (celular). */
public class DlnaSendActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; the URL is required unless the CAST_CONNECT_ONLY or
     * CAST_AUTO_CAST flag is set.
     */
    public static final String EXTRA_MEDIA_URL = "DLNA_MEDIA_URL";
    public static final String EXTRA_MEDIA_TITLE = "DLNA_MEDIA_TITLE";

    /**
     * DLNA devices in the same order as the rows of list, so a row position is an index here;
     * refilled by onDiscovered.
     */
    private final List<DlnaDevice> devices = new ArrayList<>();
    /**
     * Cast routes in the same order as the names given to castAdapter; cleared at the start of
     * each scan and refilled by the scan callback.
     */
    private final List<MediaRouter.RouteInfo> castRoutes = new ArrayList<>();
    /**
     * Acquired around the DLNA discovery thread, released when it ends, and released again in
     * onDestroy.
     */
    private final DlnaMulticastHelper multicastHelper = new DlnaMulticastHelper();

    private ProgressBar progress;
    private ProgressBar castProgress;
    private TextView status;
    private TextView castSelected;
    private TextView castScanHint;
    private TextView dlnaHint;
    private ListView list;
    private ListView castList;
    private CastTvListAdapter castAdapter;
    private Button btnCastPlay;
    private String mediaUrl;
    private String mediaTitle;

    /**
     * Mode flags from the intent; autoCastSent is set once a cast has been sent so that later
     * tryAutoCastOnce calls do nothing.
     */
    private boolean connectOnly;
    private boolean autoCast;
    private boolean autoCastSent;

    /**
     * Pull-to-refresh gesture state, reset on each ACTION_DOWN.
     */
    private boolean pullTriggered;
    private float pullStartY;
    private boolean pullAtTop;

    /**
     * Route the user last tapped in the cast list; connectHomeTv and refreshSelectedTvLabel prefer
     * it over the route CastPlayHelper resolves.
     */
    private MediaRouter.RouteInfo pendingCastRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate is off, the activity finishes before any layout or listener is set up.
        if (!DlnaPhoneGate.isDlnaEnabled(this)) {
            Toast.makeText(this, "Disponivel apenas no celular", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Layout and view ids are looked up by name at runtime; getIdentifier returns 0 for a name
        // it cannot find, which is why most view fields are null-checked before use.
        setContentView(getResources().getIdentifier("activity_dlna_send", "layout", getPackageName()));
        progress = findViewById(getResources().getIdentifier("dlna_progress", "id", getPackageName()));
        castProgress = findViewById(getResources().getIdentifier("cast_progress", "id", getPackageName()));
        status = findViewById(getResources().getIdentifier("dlna_status", "id", getPackageName()));
        castSelected = findViewById(getResources().getIdentifier("cast_tv_selected", "id", getPackageName()));
        castScanHint = findViewById(getResources().getIdentifier("cast_scan_hint", "id", getPackageName()));
        dlnaHint = findViewById(getResources().getIdentifier("dlna_hint", "id", getPackageName()));
        list = findViewById(getResources().getIdentifier("dlna_list", "id", getPackageName()));
        castList = findViewById(getResources().getIdentifier("cast_list", "id", getPackageName()));
        btnCastPlay = findViewById(getResources().getIdentifier("btn_cast_play", "id", getPackageName()));
        Button btnRefresh = findViewById(getResources().getIdentifier("btn_cast_refresh", "id", getPackageName()));

        Intent src = getIntent();
        connectOnly = src != null && src.getBooleanExtra(
                "CAST_CONNECT_ONLY", false);
        autoCast = src != null && src.getBooleanExtra(
                "CAST_AUTO_CAST", false);
        mediaUrl = src != null ? src.getStringExtra(EXTRA_MEDIA_URL) : null;
        mediaTitle = src != null ? src.getStringExtra(EXTRA_MEDIA_TITLE) : null;
        // Only the normal mode needs a URL up front, and a blank or whitespace-only URL ends the
        // activity here. In auto-cast mode a missing URL just makes tryAutoCastOnce return without
        // casting.
        if (!connectOnly && !autoCast && (mediaUrl == null || mediaUrl.trim().isEmpty())) {
            Toast.makeText(this, "URL invalida", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Requests the Wi-Fi discovery permission if needed; a grant that arrives later starts a
        // fresh cast scan in onRequestPermissionsResult.
        DlnaWifiPermissionHelper.ensure(this);
        if (status != null) {
            if (connectOnly) {
                status.setText("Conectar TV (modo home)");
            } else {
                String t = mediaTitle != null && !mediaTitle.isEmpty() ? mediaTitle : "Midia";
                status.setText("Enviar: " + t);
            }
        }
        // Both special modes hide the DLNA list, hint and progress bar; connect-only also relabels
        // the play button.
        if (connectOnly) {
            hideDlnaSection();
            if (btnCastPlay != null) {
                btnCastPlay.setText("Conectar TV");
            }
        }
        if (autoCast) {
            hideDlnaSection();
            if (status != null) {
                String t = mediaTitle != null && !mediaTitle.isEmpty() ? mediaTitle : "Canal";
                status.setText("Enviando para TV: " + t);
            }
        }

        castAdapter = new CastTvListAdapter(this);
        if (castList != null) {
            castList.setAdapter(castAdapter);
            castList.setOnItemClickListener((parent, view, position, id) ->
                    onCastItemClicked(position));
            setupCastPullToRefresh(castList);
        }
        // The label is refreshed whenever CastPickerHelper reports a route selection; onDestroy
        // clears this listener.
        CastPickerHelper.setOnRouteSelectedListener(this::refreshSelectedTvLabel);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> startCastScan());
        }
        if (btnCastPlay != null) {
            // In connect-only mode the button connects the tapped route, with the fallbacks that
            // connectHomeTv applies; otherwise it casts the media through CastPlayHelper.
            btnCastPlay.setOnClickListener(v -> {
                if (connectOnly) {
                    connectHomeTv(pendingCastRoute);
                } else {
                    CastPlayHelper.castUrl(this, mediaUrl, mediaTitle);
                }
            });
        }

        setupChromecastRow();
        // Auto-cast tries a known route first and scans only if none resolves; the other modes
        // scan right away.
        if (autoCast) {
            tryAutoCastOnce();
        } else {
            startCastScan();
        }
        refreshSelectedTvLabel();

        // Connect-only and auto-cast stop here, so DLNA discovery and the DLNA list click handler
        // are set up only in the normal mode.
        if (connectOnly || autoCast) {
            return;
        }

        // The bounds check guards against a click on a row that no longer matches devices.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= devices.size()) {
                return;
            }
            sendTo(devices.get(position));
        });

        // Discovery runs off the UI thread because it waits on the network. The result is posted
        // back with runOnUiThread, and the multicast helper is released even if discover throws.
        new Thread(() -> {
            multicastHelper.acquire(this);
            try {
                List<DlnaDevice> found = UpnpAvTransportClient.discover(6000);
                runOnUiThread(() -> onDiscovered(found));
            } finally {
                multicastHelper.release();
            }
        }).start();
    }

    /**
     * Also rewrites the cast hint to steer the user toward the connect flow.
     */
    private void hideDlnaSection() {
        if (dlnaHint != null) {
            dlnaHint.setVisibility(View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (list != null) {
            list.setVisibility(View.GONE);
        }
        if (castScanHint != null) {
            castScanHint.setText("Escolha sua TV e toque Conectar TV");
        }
    }

    /**
     * Takes the route from the argument, then pendingCastRoute, then
     * CastPlayHelper.resolveCastRoute, and stops with a prompt if the result is not a valid cast
     * route. On success the route and its name ("TV" when it has none) go to CastGlobalHelper and
     * the activity finishes. Any Throwable leaves the activity open and shows an error toast.
     */
    private void connectHomeTv(MediaRouter.RouteInfo route) {
        if (route == null) {
            route = pendingCastRoute;
        }
        if (route == null) {
            route = CastPlayHelper.resolveCastRoute(this);
        }
        if (!CastPickerHelper.isValidCastRoute(route)) {
            Toast.makeText(this, "Toque na sua TV na lista", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            CharSequence n = route.getName();
            String name = n != null ? n.toString() : "TV";
            CastGlobalHelper.onTvConnectedAtHome(this, name, route);
            finish();
        } catch (Throwable ignored) {
            Toast.makeText(this, "Erro ao conectar TV", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a downward drag that starts with the list at its top into a rescan. For example, after
     * a press at y=100 the release hint appears once a move passes y=180 (dy over 80). A release
     * at y=250 (dy 150, over 120) calls startCastScan, while a release at y=200 (dy 100) only
     * restores the hint.
     */
    private void setupCastPullToRefresh(ListView listView) {
        listView.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullStartY = ev.getY();
                    pullAtTop = isCastListAtTop(listView);
                    pullTriggered = false;
                    // Returning false leaves the event to the ListView, so normal scrolling and
                    // row clicks still work.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!pullAtTop || pullTriggered) {
                        return false;
                    }
                    float dy = ev.getY() - pullStartY;
                    if (dy > 80 && castScanHint != null) {
                        castScanHint.setText("Solte para buscar TVs de novo...");
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!pullAtTop || pullTriggered) {
                        return false;
                    }
                    if (ev.getY() - pullStartY > 120) {
                        pullTriggered = true;
                        Toast.makeText(this, "Buscando TVs na rede...", Toast.LENGTH_SHORT).show();
                        startCastScan();
                        // Consuming the release that triggered the scan keeps it from also being
                        // handled by the ListView as a row click.
                        return true;
                    }
                    restoreCastScanHint();
                    return false;
                default:
                    return false;
            }
        });
    }

    /**
     * The list counts as at the top when its first visible row is position 0 and that row's top is
     * no more than 8 pixels above the list's top edge; an empty list also counts as at the top.
     */
    private boolean isCastListAtTop(ListView listView) {
        if (listView.getFirstVisiblePosition() > 0) {
            return false;
        }
        if (listView.getChildCount() == 0) {
            return true;
        }
        View first = listView.getChildAt(0);
        return first == null || first.getTop() >= -8;
    }

    /**
     * Puts back the idle hint after a pull that was too short, with text chosen by whether
     * castRoutes is empty.
     */
    private void restoreCastScanHint() {
        if (castScanHint == null) {
            return;
        }
        if (castRoutes.isEmpty()) {
            castScanHint.setText("Nenhuma TV? Arraste a lista para baixo ou toque Buscar de novo.");
        } else {
            castScanHint.setText(castRoutes.size() + " TV(s). Arraste para baixo para atualizar a lista.");
        }
    }

    /**
     * Clears the old routes and rows and disables the play button before scanning, so rows from an
     * earlier scan are gone while it runs. The callback replaces castRoutes with the routes found,
     * in the same order as names, and then gives auto-cast another try. onEmpty leaves both lists
     * empty.
     */
    private void startCastScan() {
        if (castProgress != null) {
            castProgress.setVisibility(View.VISIBLE);
        }
        if (castScanHint != null) {
            castScanHint.setText("Procurando TVs na mesma Wi-Fi...");
        }
        castRoutes.clear();
        if (castAdapter != null) {
            castAdapter.setItems(new ArrayList<>());
        }
        if (btnCastPlay != null) {
            btnCastPlay.setEnabled(false);
        }
        CastPickerHelper.scanForRoutes(this, new CastPickerHelper.RoutesCallback() {
            @Override
            public void onRoutes(List<MediaRouter.RouteInfo> routes,
                    List<String> names) {
                if (castProgress != null) {
                    castProgress.setVisibility(View.GONE);
                }
                castRoutes.clear();
                castRoutes.addAll(routes);
                if (castAdapter != null) {
                    castAdapter.setItems(names);
                }
                if (castScanHint != null) {
                    castScanHint.setText(names.size() + " TV(s) encontrada(s). Toque na sua TV:");
                }
                tryAutoCastOnce();
            }

            @Override
            public void onEmpty() {
                if (castProgress != null) {
                    castProgress.setVisibility(View.GONE);
                }
                if (castScanHint != null) {
                    castScanHint.setText("Nenhuma TV encontrada. Mesma Wi-Fi, TV ligada, sem VPN.");
                }
                Toast.makeText(DlnaSendActivity.this,
                        "Nenhuma TV na rede. Toque Buscar de novo.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ignores positions outside castRoutes. Otherwise it remembers the route, selects it in
     * CastPickerHelper, marks the row and enables the button; connect-only mode connects at once,
     * and the other modes wait for the button.
     */
    private void onCastItemClicked(int position) {
        if (position < 0 || position >= castRoutes.size()) {
            return;
        }
        MediaRouter.RouteInfo route = castRoutes.get(position);
        pendingCastRoute = route;
        CastPickerHelper.selectRoute(this, route);
        if (castAdapter != null) {
            castAdapter.setSelected(position);
        }
        if (castList != null) {
            castList.setItemChecked(position, true);
        }
        if (btnCastPlay != null) {
            btnCastPlay.setEnabled(true);
        }
        refreshSelectedTvLabel();
        if (connectOnly) {
            connectHomeTv(route);
        } else {
            Toast.makeText(this, "TV selecionada: " + route.getName() + ". Toque Transmitir.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Auto-cast is retried on each resume, and autoCastSent keeps it from casting twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSelectedTvLabel();
        if (autoCast) {
            tryAutoCastOnce();
        }
    }

    /**
     * Does nothing unless auto-cast is on, nothing has been sent yet and the URL is not blank.
     * When no route resolves, it selects the stored home route id and then the last selected route
     * id, each only if non-empty, and resolves again.
     */
    private void tryAutoCastOnce() {
        if (!autoCast || autoCastSent || mediaUrl == null || mediaUrl.trim().isEmpty()) {
            return;
        }
        MediaRouter.RouteInfo route = CastPlayHelper.resolveCastRoute(this);
        if (route == null) {
            String homeId = CastGlobalHelper.getHomeRouteId();
            if (!homeId.isEmpty()) {
                CastPickerHelper.selectRouteById(this, homeId);
            }
            String lastId = CastPickerHelper.getLastSelectedTvRouteId();
            if (!lastId.isEmpty()) {
                CastPickerHelper.selectRouteById(this, lastId);
            }
            route = CastPlayHelper.resolveCastRoute(this);
        }
        // If there is still no route, a scan starts only when castRoutes is empty. A scan that
        // finds routes calls back here; an empty scan stops the retries until the next resume or
        // manual scan.
        if (route == null) {
            if (castRoutes.isEmpty()) {
                startCastScan();
            }
            return;
        }
        // The flag is set before the cast, so later calls from onResume or a scan callback return
        // early.
        autoCastSent = true;
        CastPlayHelper.castUrl(this, mediaUrl, mediaTitle);
    }

    /**
     * Result hooks for a cast started here. Both act only on an auto-cast activity and close it
     * with no transition animation.
     */
    public static void onCastTransmitOk(DlnaSendActivity activity) {
        if (activity == null || !activity.autoCast) {
            return;
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Same as onCastTransmitOk, except that autoCastSent is cleared first.
     */
    public static void onCastTransmitFailed(DlnaSendActivity activity) {
        if (activity == null || !activity.autoCast) {
            return;
        }
        activity.autoCastSent = false;
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which for the location request is
        // ACCESS_FINE_LOCATION; a grant restarts the cast scan.
        if (requestCode == DlnaWifiPermissionHelper.REQ_WIFI_DISCOVERY
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCastScan();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the selection listener registered in onCreate, which refers to this activity, and
        // releases the multicast helper. This also runs when onCreate finished early.
        CastPickerHelper.setOnRouteSelectedListener(null);
        CastSessionHelper.onCastScreenCancelled(this);
        multicastHelper.release();
        super.onDestroy();
    }

    /**
     * Hides the whole cast row when TV sharing is off; the cast scans still run.
     */
    private void setupChromecastRow() {
        LinearLayout row = findViewById(getResources().getIdentifier("cast_row", "id", getPackageName()));
        boolean shareOn = CastPlayHelper.isTvShareEnabled(this);
        if (!shareOn && row != null) {
            row.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tapped route, or else the one CastPlayHelper resolves, and enables the button when
     * that route is a valid cast route. The button is never disabled here, so an invalid route
     * leaves it as it was. Any Throwable falls back to the prompt text without changing the
     * colour.
     */
    private void refreshSelectedTvLabel() {
        if (castSelected == null) {
            return;
        }
        try {
            MediaRouter.RouteInfo route = pendingCastRoute;
            if (route == null) {
                route = CastPlayHelper.resolveCastRoute(this);
            }
            if (CastPickerHelper.isValidCastRoute(route)) {
                CharSequence n = route.getName();
                String name = n != null ? n.toString() : "TV";
                if (connectOnly) {
                    castSelected.setText("Selecionada: " + name + " — toque Conectar TV");
                } else {
                    castSelected.setText("Selecionada: " + name + " — toque Transmitir");
                }
                castSelected.setTextColor(0xFF66FF99);
                if (btnCastPlay != null) {
                    btnCastPlay.setEnabled(true);
                }
            } else {
                castSelected.setText("Toque na TV na lista acima");
                castSelected.setTextColor(0xFFFFCC66);
            }
        } catch (Throwable ignored) {
            castSelected.setText("Toque na TV na lista acima");
        }
    }

    /**
     * Runs on the UI thread with the discovery result, and a null result is treated as empty.
     * Names are added in devices order, so a clicked position maps to the same device.
     */
    private void onDiscovered(List<DlnaDevice> found) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        devices.clear();
        if (found != null) {
            devices.addAll(found);
        }
        if (devices.isEmpty()) {
            if (dlnaHint != null) {
                dlnaHint.setText("Sem Smart TV DLNA (use Chromecast acima).");
            }
            return;
        }
        if (dlnaHint != null) {
            dlnaHint.setText("DLNA — toque na TV:");
        }
        List<String> names = new ArrayList<>();
        for (DlnaDevice d : devices) {
            names.add(d.friendlyName);
        }
        // A missing custom row layout gives 0, so the platform's simple list item is used instead.
        int item = getResources().getIdentifier("item_dlna_device", "layout", getPackageName());
        if (item == 0) {
            item = android.R.layout.simple_list_item_1;
        }
        list.setAdapter(new ArrayAdapter<>(this, item, names));
    }

    /**
     * Disables the list while one send runs on a background thread, then re-enables it on the UI
     * thread. Success finishes the activity. Failure shows a dialog only if the activity is
     * neither finishing nor destroyed, since a dialog needs a live window.
     */
    private void sendTo(DlnaDevice device) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        list.setEnabled(false);
        new Thread(() -> {
            boolean ok = UpnpAvTransportClient.playOnDevice(device, mediaUrl);
            runOnUiThread(() -> {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                list.setEnabled(true);
                if (ok) {
                    Toast.makeText(this, "Enviado para " + device.friendlyName, Toast.LENGTH_LONG).show();
                    finish();
                } else if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(this).setTitle("DLNA")
                            .setMessage("Nao foi possivel na TV. Tente Chromecast acima.")
                            .setPositiveButton("OK", null).show();
                }
            });
        }).start();
    }
}

package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Limite de aparelhos atingido: lista os aparelhos da conta e desvincula um deles no painel
 * (client_device_unlink); com um aparelho liberado, o fluxo que abriu a tela continua.
 */
public class DeviceLimitActivity extends Activity {

    /** Continues the flow that met the limit once a device has been unlinked. */
    public interface Continuation {
        void onDeviceFreed(String dns, String user, String pass);
    }

    /** A continuation cannot travel in the Intent, so the last one opened is kept here. */
    private static Continuation pendingContinuation;

    private String dns, user, pass, mac;
    private LinearLayout deviceList;

    public static void open(Activity from, String dns, String user, String pass, String mac,
                            String source, DeviceAccessHelper.AccessResult access,
                            Continuation continuation) {
        if (from == null) return;
        pendingContinuation = continuation;
        Intent i = new Intent(from, DeviceLimitActivity.class);
        i.putExtra("dns", dns);
        i.putExtra("user", user);
        i.putExtra("pass", pass);
        i.putExtra("mac", mac);
        if (access != null) {
            i.putExtra("message", access.message);
            if (access.devices != null) i.putExtra("devices", access.devices.toString());
        }
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_limit);
        Intent in = getIntent();
        dns = safe(in.getStringExtra("dns"));
        user = safe(in.getStringExtra("user"));
        pass = safe(in.getStringExtra("pass"));
        mac = safe(in.getStringExtra("mac"));
        String message = safe(in.getStringExtra("message"));
        ((TextView) findViewById(R.id.tv_device_limit_message)).setText(message.isEmpty()
                ? "Limite de aparelhos atingido. Desvincule um aparelho para continuar." : message);
        deviceList = findViewById(R.id.device_list);
        JSONArray devices = null;
        try {
            devices = new JSONArray(safe(in.getStringExtra("devices")));
        } catch (Exception ignored) {
        }
        bindDevices(devices);
    }

    private void bindDevices(JSONArray devices) {
        deviceList.removeAllViews();
        if (devices == null) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < devices.length(); i++) {
            final JSONObject d = devices.optJSONObject(i);
            if (d == null) continue;
            View row = inflater.inflate(R.layout.item_device_limit, deviceList, false);
            String label = d.optString("device_label", "");
            String lastSeen = d.optString("last_seen", "");
            ((TextView) row.findViewById(R.id.tv_device_name)).setText(
                    (label.isEmpty() ? "Aparelho" : label) + "\n" + d.optString("mac", "")
                            + (lastSeen.isEmpty() ? "" : " · " + lastSeen));
            row.findViewById(R.id.btn_device_unlink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    unlink(d.optInt("id", 0), v);
                }
            });
            deviceList.addView(row);
        }
    }

    private void unlink(final int deviceId, final View button) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DeviceAccessHelper.AccessResult result = DeviceAccessHelper.unlinkDevice(
                        DeviceLimitActivity.this, user, pass, dns, mac, deviceId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        if (!result.message.isEmpty()) {
                            Toast.makeText(DeviceLimitActivity.this, result.message, Toast.LENGTH_LONG).show();
                        }
                        if (!result.ok) {
                            button.setEnabled(true);
                            return;
                        }
                        Continuation next = pendingContinuation;
                        pendingContinuation = null;
                        finish();
                        if (next != null) next.onDeviceFreed(dns, user, pass);
                    }
                });
            }
        }, "device-unlink").start();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}

/*
 * Guards adult content with a four-digit PIN kept in APP_PREFS and a process-wide unlock flag.
 * showPinDialog inflates a layout found by resource name and binds four single-character fields.
 * On a matching PIN it sets the flag, closes the dialog and runs the confirm callback.
 * shouldBypassAdultGate then lets later checks pass through that flag or through an intent extra
 * added by putUnlockedExtra. showChangePasswordDialog verifies the current PIN before saving a new
 * one, and the bridge lets callers hand the PIN dialog Kotlin function objects instead of
 * Runnables.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Senha parental (ADULT_PASS no APP_PREFS, padrao 0000).
 */
public final class ParentalLockHelper {
    public static final String PREFS_NAME = "APP_PREFS";
    public static final String KEY_ADULT_PASS = "ADULT_PASS";
    public static final String DEFAULT_PIN = "0000";
    /** true apenas em memoria apos senha correta; some ao fechar o app. */
    private static volatile boolean sessionUnlocked = false;

    /** Extra para conteudo adulto apos senha confirmada. */
    public static final String EXTRA_PARENTAL_UNLOCKED = "unitv_parental_unlocked";

    private ParentalLockHelper() {
    }

    public static void markSessionUnlocked() {
        sessionUnlocked = true;
    }

    public static void clearSessionUnlock() {
        sessionUnlocked = false;
    }

    public static boolean isSessionUnlocked() {
        return sessionUnlocked;
    }

    /**
     * Passes when this process is unlocked or the intent carries the extra set to true. A null
     * intent in a locked session fails.
     */
    public static boolean shouldBypassAdultGate(android.content.Intent intent) {
        if (sessionUnlocked) return true;
        return intent != null && intent.getBooleanExtra(EXTRA_PARENTAL_UNLOCKED, false);
    }

    public static void putUnlockedExtra(android.content.Intent intent) {
        if (intent != null) {
            intent.putExtra(EXTRA_PARENTAL_UNLOCKED, true);
        }
    }

    /**
     * Trims the stored value and falls back to DEFAULT_PIN when it is not exactly four digits, so
     * a corrupted entry like "12a" still compares against "0000".
     */
    public static String getStoredPin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_ADULT_PASS, DEFAULT_PIN);
        if (saved != null) {
            saved = saved.trim();
        }
        return isValidPin(saved) ? saved : DEFAULT_PIN;
    }

    public static boolean savePin(Context context, String pin) {
        if (!isValidPin(pin)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously and reports success, which the change dialog uses to show
        // its save error.
        return prefs.edit().putString(KEY_ADULT_PASS, pin).commit();
    }

    public static boolean isValidPin(String pin) {
        // "0420" passes; "420", "04200" and " 0420" fail.
        return pin != null && pin.matches("\\d{4}");
    }

    /** Ponte para Kotlin: recebe funcoes sem parametros e as chama por reflexao. */
    public static void showPinDialogBridge(
            Activity activity,
            Object onConfirmKotlin,
            Object onCancelKotlin
    ) {
        showPinDialog(activity, wrapKotlin(onConfirmKotlin), wrapKotlin(onCancelKotlin));
    }

    public static void showPinDialog(
            final Activity activity,
            final Runnable onConfirm,
            final Runnable onCancel
    ) {
        // A finishing activity gets no dialog, and neither callback runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Layout and view ids are looked up by name at runtime; 0 means no such resource exists in
        // the app package.
        int layoutId = activity.getResources()
                .getIdentifier("layout_parental_control", "layout", activity.getPackageName());
        if (layoutId == 0) {
            toast(activity, "Erro ao abrir controle parental.");
            return;
        }
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        final List<EditText> pinFields = bindPinFields(activity, view, new String[]{
                "pin_1", "pin_2", "pin_3", "pin_4"
        });
        // bindPinFields drops names with no matching EditText, so fewer than four fields means the
        // layout does not match and the dialog is abandoned.
        if (pinFields.size() != 4) {
            toast(activity, "Erro ao abrir controle parental.");
            return;
        }
        wirePinFocus(pinFields);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(true)
                .create();

        Button btnConfirm = view.findViewById(resId(activity, "btn_confirm"));
        Button btnCancel = view.findViewById(resId(activity, "btn_cancel"));

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                String typed = readPin(pinFields);
                if (!isValidPin(typed)) {
                    toast(activity, "Digite os 4 digitos da senha.");
                    return;
                }
                // A wrong PIN clears the fields and returns focus to the first digit, leaving the
                // dialog open for another try.
                if (!typed.equals(getStoredPin(activity))) {
                    toast(activity, "Senha incorreta");
                    clearPinFields(pinFields);
                    pinFields.get(0).requestFocus();
                    return;
                }
                // The flag is set before the callback, so anything the callback starts already
                // sees the session as unlocked.
                markSessionUnlocked();
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            });
        }

        // dismiss() does not fire the OnCancelListener, so the button runs onCancel itself, once.
        // The listener below covers back press and other cancellations that setCancelable(true)
        // allows.
        View.OnClickListener cancel = v -> {
            dialog.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        };
        if (btnCancel != null) {
            btnCancel.setOnClickListener(cancel);
        }
        dialog.setOnCancelListener(d -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });

        dialog.show();
        pinFields.get(0).requestFocus();
    }

    public static void showChangePasswordDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int layoutId = activity.getResources()
                .getIdentifier("layout_parental_change_password", "layout", activity.getPackageName());
        if (layoutId == 0) {
            toast(activity, "Erro ao abrir alteracao de senha.");
            return;
        }
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        final List<EditText> oldFields = bindPinFields(activity, view, new String[]{
                "pin_old_1", "pin_old_2", "pin_old_3", "pin_old_4"
        });
        final List<EditText> newFields = bindPinFields(activity, view, new String[]{
                "pin_new_1", "pin_new_2", "pin_new_3", "pin_new_4"
        });
        if (oldFields.size() != 4 || newFields.size() != 4) {
            toast(activity, "Erro ao abrir alteracao de senha.");
            return;
        }
        wirePinFocus(oldFields);
        wirePinFocus(newFields);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(true)
                .create();

        Button btnConfirm = view.findViewById(resId(activity, "btn_change_confirm"));
        Button btnCancel = view.findViewById(resId(activity, "btn_change_cancel"));

        if (btnConfirm != null) {
            // Both entries must be complete four-digit PINs, and the old one must match
            // getStoredPin, so with nothing saved yet the old PIN is "0000".
            btnConfirm.setOnClickListener(v -> {
                String oldPin = readPin(oldFields);
                String newPin = readPin(newFields);

                if (!isValidPin(oldPin) || !isValidPin(newPin)) {
                    toast(activity, "A nova senha deve ter exatamente 4 digitos.");
                    return;
                }
                if (!oldPin.equals(getStoredPin(activity))) {
                    toast(activity, "Senha atual incorreta.");
                    clearPinFields(oldFields);
                    oldFields.get(0).requestFocus();
                    return;
                }
                // A failed commit keeps the dialog open and the old PIN in force.
                if (!savePin(activity, newPin)) {
                    toast(activity, "Nao foi possivel salvar a nova senha.");
                    return;
                }
                dialog.dismiss();
                toast(activity, "Senha alterada com sucesso!");
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
        oldFields.get(0).requestFocus();
    }

    /**
     * A null function gives a null Runnable, which the dialog treats as no callback.
     */
    private static Runnable wrapKotlin(Object fn) {
        if (fn == null) return null;
        return new Runnable() {
            @Override
            public void run() {
                invokeKotlinUnit(fn);
            }
        };
    }

    /**
     * Calls the object's public no-argument invoke method by reflection. If there is none or it
     * throws, the error is swallowed and the callback does nothing.
     */
    private static void invokeKotlinUnit(Object fn) {
        try {
            java.lang.reflect.Method m = fn.getClass().getMethod("invoke");
            m.invoke(fn);
        } catch (Exception ignored) {
        }
    }

    private static int resId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static List<EditText> bindPinFields(Context context, View root, String[] ids) {
        List<EditText> fields = new ArrayList<>();
        for (String name : ids) {
            int id = resId(context, name);
            if (id == 0) {
                continue;
            }
            View v = root.findViewById(id);
            if (v instanceof EditText) {
                fields.add((EditText) v);
            }
        }
        return fields;
    }

    /**
     * Takes the first character of each field in list order and returns "" as soon as one is
     * empty: fields "1", "2", "", "4" give "", which isValidPin rejects.
     */
    private static String readPin(List<EditText> fields) {
        StringBuilder sb = new StringBuilder(4);
        for (EditText field : fields) {
            Editable e = field.getText();
            if (e == null || e.length() == 0) {
                return "";
            }
            sb.append(e.charAt(0));
        }
        return sb.toString();
    }

    private static void clearPinFields(List<EditText> fields) {
        for (EditText field : fields) {
            field.setText("");
        }
    }

    /**
     * Moves focus forward once a field holds exactly one character. The last field has no
     * successor and keeps focus, and deleting a digit does not move focus back.
     */
    private static void wirePinFocus(final List<EditText> fields) {
        for (int i = 0; i < fields.size(); i++) {
            final int index = i;
            fields.get(i).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable edited) {
                    if (edited != null && edited.length() == 1 && index + 1 < fields.size()) {
                        fields.get(index + 1).requestFocus();
                    }
                }
            });
        }
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows an on-screen keyboard in a full-screen dialog so a TV remote can type into an EditText.
 * show() first closes any earlier dialog, then builds a translucent overlay with a card pinned to
 * the bottom. The card holds the field's hint as a title, a preview of the current text, key rows
 * picked by modeFor, and three action buttons. Once the dialog is shown, focus moves to the first
 * key. Every edit, whether from an on-screen key, a hardware digit or DEL, goes through appendText
 * or backspace, which change the EditText and then refresh the preview. The static activeDialog is
 * shared by show, dismiss and isShowing, so a new show() always closes the keyboard that was open
 * before.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Teclado visual para a tela de login em TV.
 *
 * - BACK ou click fora do card fecha o teclado.
 *
 * Layout:
 * - Card com largura = 70% da tela, colado no fundo, com margem de 5% da altura no bottom.
 * - Overlay escuro translucido cobrindo a tela.
 * - Modo Email: digitos 0-9, simbolos e letras a-z.
 * - Modo Digits: teclado numerico 0-9.
 * - Acoes: Apagar, Limpar, Pronto (Pronto fecha e devolve o foco ao EditText).
 */
public final class TvLoginKeyboardHelper {

    /**
     * Sets which key rows are built and whether hardware digit keys are typed straight into the
     * field.
     */
    private enum InputMode { DIGITS, EMAIL }

    /**
     * Marks which of the three action buttons was clicked, so one shared click listener can tell
     * them apart.
     */
    private enum Action { BACKSPACE, CLEAR, DONE }

    /**
     * Card width as a share of the screen width; a 1920 px wide screen gives a card of
     * Math.round(1344.0) = 1344 px.
     */
    private static final float CARD_WIDTH_RATIO = 0.70f;
    /**
     * Gap under the card as a share of the screen height; a 1080 px tall screen gives 54 px.
     */
    private static final float CARD_BOTTOM_MARGIN_RATIO = 0.05f;

    /**
     * Set by show() and cleared by dismiss() or by the dialog's own dismiss listener; null means
     * no keyboard is tracked.
     */
    private static Dialog activeDialog;  // dialog aberto no momento

    /**
     * Has only static members and is never instantiated.
     */
    private TvLoginKeyboardHelper() { }

    /**
     * Must be called on the UI thread because it creates and shows views; target is the field that
     * every key edits.
     */
    public static void show(final Activity activity, final EditText target) {
        // Does nothing when there is no activity or field, or when the activity is finishing and
        // can no longer host a dialog.
        if (activity == null || target == null || activity.isFinishing()) return;

        // Closes the previous keyboard before activeDialog is overwritten, so the old dialog does
        // not stay on screen untracked.
        dismiss();
        target.requestFocus();
        target.setCursorVisible(true);

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        activeDialog = dialog;
        dialog.setCancelable(true);
        // Cancelling, for example with BACK through setCancelable(true), goes through dismiss() so
        // the static reference is cleared as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) { dismiss(); }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface di) {
                // Identity check: a late dismiss callback from an older dialog must not clear the
                // reference to a newer one that show() has already stored.
                if (activeDialog == dialog) activeDialog = null;
            }
        });

        // buildContent also installs the dialog's key listener, so it must run before the dialog
        // is shown.
        final View content = buildContent(activity, target, dialog);
        dialog.setContentView(content);

        final Window window = dialog.getWindow();
        if (window != null) {
            // Largura = full, altura = full. Overlay semi-transparente limita o visual da tela.
            window.setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
            );
            // A transparent window background lets the root view's overlay colour be the only
            // darkening on screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // Janela focavel (recebe teclas do controle) com dim habilitado
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0f;  // sem dim: o overlay do conteudo ja escurece a tela
            window.setAttributes(lp);
        }

        // The dialog must be showing before focus is moved to a key inside it.
        dialog.show();

        // The search is depth first and counts only Button instances, so the title and preview
        // TextViews are skipped and the "1" key is found in both modes.
        final View firstKey = findFirstKeyButton(content);
        if (firstKey != null) {
            // Posting defers the focus request until after the pending layout pass, when the
            // button is attached to the shown window.
            firstKey.post(new Runnable() {
                public void run() { firstKey.requestFocus(); }
            });
        }
    }

    /**
     * Does nothing when no dialog is tracked; any exception thrown while dismissing is swallowed.
     */
    public static void dismiss() {
        if (activeDialog != null) {
            try { activeDialog.dismiss(); } catch (Throwable ignored) {}
            // Cleared even when dismiss() threw, so isShowing() cannot report a dialog that was
            // already torn down.
            activeDialog = null;
        }
    }

    /**
     * True only when a dialog is tracked and the framework still reports it as showing.
     */
    public static boolean isShowing() {
        return activeDialog != null && activeDialog.isShowing();
    }

    // ------------------------------------------------------------------
    // Conteudo do Dialog
    // ------------------------------------------------------------------

    private static View buildContent(final Activity activity,
                                      final EditText target,
                                      final Dialog dialog) {
        // All sizes here are in physical pixels of the current display.
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final int screenW = dm.widthPixels;
        final int screenH = dm.heightPixels;
        final int cardWidth = Math.round(screenW * CARD_WIDTH_RATIO);
        final int bottomMargin = Math.round(screenH * CARD_BOTTOM_MARGIN_RATIO);

        // === Container raiz: overlay cobrindo TODA a tela ===
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Overlay escuro translucido (nao focavel, mas recebe click)
        root.setBackgroundColor(COLOR_OVERLAY);
        // Bottom gravity, together with the card's bottomMargin, keeps the card just above the
        // lower edge of the screen.
        root.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);  // encosta o card NO FUNDO
        // The overlay never takes D-pad focus, so remote navigation only moves between the
        // buttons.
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        // Click fora do card fecha o teclado
        root.setOnClickListener(new View.OnClickListener() {
            // Calls dialog.dismiss(), which fires the dismiss listener that clears activeDialog.
            @Override public void onClick(View v) { dialog.dismiss(); }
        });

        // === Card centralizado, 70% da largura, com margem bottom-margin ===
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 16));
        // Uses the app drawable with this name when it exists; otherwise a rounded fallback shape
        // with a 16 dp corner radius.
        applyLoginDrawable(card, activity, "bg_login_modal_card", COLOR_CARD_FALLBACK, dp(activity, 16));
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardParams.bottomMargin = bottomMargin;
        card.setLayoutParams(cardParams);
        // Click no card: consome o evento (nao vaza p/ o root que fecharia)
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { /* consome */ }
        });

        // Titulo
        final TextView kbTitle = new TextView(activity);
        kbTitle.setTextColor(Color.WHITE);
        kbTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        kbTitle.setTypeface(null, Typeface.BOLD);
        final CharSequence hint = target.getHint();
        // Falls back to "Digite aqui" when the field's hint is null or empty.
        kbTitle.setText((hint != null && hint.length() > 0) ? hint : "Digite aqui");
        card.addView(kbTitle);

        // Preview do valor atual do EditText
        final TextView preview = new TextView(activity);
        preview.setTextColor(Color.WHITE);
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        preview.setTypeface(null, Typeface.BOLD);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 12));
        // safeText gives a single space for an empty field instead of an empty string.
        preview.setText(safeText(target));
        applyLoginDrawable(preview, activity, "bg_login_field", COLOR_KEY_FALLBACK, dp(activity, 12));
        final LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewParams.topMargin = dp(activity, 10);
        card.addView(preview, previewParams);

        // ScrollView para teclas (rolagem em telas pequenas)
        final ScrollView scroll = new ScrollView(activity);
        // Stretches the key box to the scroll view's height when the keys are shorter than the
        // viewport.
        scroll.setFillViewport(true);
        // The scroll container itself takes no focus, so D-pad focus goes straight to the keys
        // inside it.
        scroll.setFocusable(false);
        final LinearLayout keysBox = new LinearLayout(activity);
        keysBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(keysBox);
        final LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dp(activity, 8);
        card.addView(scroll, scrollParams);

        // Computed once; both the key rows and the hardware-key listener below read this same
        // value.
        final InputMode mode = modeFor(target);
        // Email mode builds six rows: ten digits, five symbols and the 26 lowercase letters; no
        // uppercase letters are offered.
        if (mode == InputMode.EMAIL) {
            // Linhas de digitos
            addKeyRow(activity, keysBox, target, preview, new String[]{"1", "2", "3", "4", "5"});
            addKeyRow(activity, keysBox, target, preview, new String[]{"6", "7", "8", "9", "0"});
            // Simbolos
            addKeyRow(activity, keysBox, target, preview, new String[]{"@", ".", "_", "-", "+"});
            // Letras
            addKeyRow(activity, keysBox, target, preview, new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"});
            addKeyRow(activity, keysBox, target, preview, new String[]{"k", "l", "m", "n", "o", "p", "q", "r", "s", "t"});
            addKeyRow(activity, keysBox, target, preview, new String[]{"u", "v", "w", "x", "y", "z"});
        } else {
            // Digits mode has only the two number rows.
            addKeyRow(activity, keysBox, target, preview, new String[]{"1", "2", "3", "4", "5"});
            addKeyRow(activity, keysBox, target, preview, new String[]{"6", "7", "8", "9", "0"});
        }

        // Linha de acoes
        final LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(activity, 10), 0, 0);
        // Only "Pronto" uses the primary style, which is bold text on the primary background.
        actions.addView(actionBtn(activity, "Apagar", target, preview, Action.BACKSPACE, false));
        actions.addView(actionBtn(activity, "Limpar", target, preview, Action.CLEAR, false));
        actions.addView(actionBtn(activity, "Pronto", target, preview, Action.DONE, true));
        card.addView(actions);

        root.addView(card);

        // onKeyListener: BACK fecha o dialog, digitos diretos, backspace DEL
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-up events return false and get default
                // handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Any key that BackKeyKit.isBackKey accepts closes the keyboard and the event is
                // consumed.
                if (BackKeyKit.isBackKey(keyCode)) {
                    dialog.dismiss();
                    return true;
                }
                // In email mode, and for any key other than 0-9, only DEL is handled, as a
                // backspace. Everything else returns false, so D-pad moves and the centre click
                // still reach the focused button.
                if (mode == InputMode.EMAIL || keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        backspace(target, preview);
                        return true;
                    }
                    return false;
                }
                // KEYCODE_0 to KEYCODE_9 are consecutive constants, so KEYCODE_7 minus KEYCODE_0
                // gives 7, which is appended as "7".
                final String digit = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                appendDigit(target, preview, digit);
                return true;
            }
        });

        return root;
    }

    /**
     * Checks run in order: number or phone class gives DIGITS; email text variation gives EMAIL; a
     * hint containing "email" or "@" gives EMAIL; anything else, including a plain text field,
     * falls back to DIGITS.
     */
    private static InputMode modeFor(final EditText target) {
        final int rawVariation = target.getInputType() & InputType.TYPE_MASK_CLASS;
        if (rawVariation == InputType.TYPE_CLASS_NUMBER || rawVariation == InputType.TYPE_CLASS_PHONE) {
            return InputMode.DIGITS;
        }
        // For example, a textEmailAddress field has class TEXT and variation EMAIL_ADDRESS, so it
        // passes the class check above and matches here.
        if ((target.getInputType() & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            return InputMode.EMAIL;
        }
        // A null hint becomes an empty string, which contains neither marker and so gives DIGITS.
        final String hint = target.getHint() != null ? target.getHint().toString().toLowerCase() : "";
        if (hint.contains("email") || hint.contains("@")) return InputMode.EMAIL;
        return InputMode.DIGITS;
    }

    /**
     * Appends one horizontal row to container; each key appends its own label to target through
     * appendText.
     */
    private static void addKeyRow(final Activity activity,
                                   final LinearLayout container,
                                   final EditText target,
                                   final TextView preview,
                                   final String[] keys) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(activity, 5), 0, 0);

        for (int i = 0; i < keys.length; i++) {
            final String value = keys[i];
            final Button key = keyBtn(activity, value, false);
            key.setOnClickListener(new View.OnClickListener() {
                // The captured label is the text appended, so the key labelled "@" types "@".
                @Override public void onClick(View v) { appendText(target, preview, value); }
            });
            // Zero width with weight 1 splits the row evenly; the six keys of the last letter row
            // are therefore wider than the ten keys in the rows above.
            final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(activity, 42), 1f);
            // Spacing goes only between keys, not before the first key in the row.
            if (i > 0) p.leftMargin = dp(activity, 5);
            row.addView(key, p);
        }
        container.addView(row);
    }

    /**
     * Builds every button on the card, both letter keys and actions; primary buttons get 14 sp
     * bold text and the other keys 15 sp regular text.
     */
    private static Button keyBtn(final Activity activity, final String label, final boolean primary) {
        final Button key = new Button(activity);
        key.setAllCaps(false);
        key.setText(label);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, primary ? 14 : 15);
        if (primary) key.setTypeface(null, Typeface.BOLD);
        // Removing the state list animator stops the default press elevation animation on these
        // buttons.
        key.setStateListAnimator(null);
        applyLoginDrawable(key, activity, primary ? "bg_login_primary" : "bg_login_glass_btn",
                COLOR_KEY_FALLBACK, dp(activity, 12));
        key.setFocusable(true);
        // Focusable in touch mode as well, so the posted requestFocus in show() still succeeds
        // when the device is in touch mode.
        key.setFocusableInTouchMode(true);
        key.setPadding(dp(activity, 4), dp(activity, 6), dp(activity, 4), dp(activity, 6));
        return key;
    }

    /**
     * Wraps keyBtn with a click handler for the given Action, then sets its own weighted layout
     * params.
     */
    private static Button actionBtn(final Activity activity,
                                     final String label,
                                     final EditText target,
                                     final TextView preview,
                                     final Action action,
                                     final boolean primary) {
        final Button btn = keyBtn(activity, label, primary);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BACKSPACE removes the last character. CLEAR empties the field and sets the
                // preview to the same single space that safeText uses. DONE closes the keyboard
                // and then gives focus back to the field.
                if (action == Action.BACKSPACE) backspace(target, preview);
                else if (action == Action.CLEAR) { target.setText(""); preview.setText(" "); }
                else { dismiss(); target.requestFocus(); }
            }
        });
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(activity, 44), 1f);
        // Every action button gets the left margin, including the first one, unlike the key rows.
        p.leftMargin = dp(activity, 5);
        btn.setLayoutParams(p);
        return btn;
    }

    /**
     * Looks up the drawable by name at run time. getIdentifier returns 0 when no such drawable
     * exists, and only then is a GradientDrawable built from fallbackColor, radiusPx and a 1 dp
     * border.
     */
    private static void applyLoginDrawable(final View view, final Activity activity,
                                            final String name, final int fallbackColor,
                                            final int radiusPx) {
        final int resId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        if (resId != 0) {
            view.setBackgroundResource(resId);
            return;
        }
        final GradientDrawable d = new GradientDrawable();
        d.setColor(fallbackColor);
        d.setCornerRadius(radiusPx);
        d.setStroke(dp(activity, 1), COLOR_STROKE);
        view.setBackgroundDrawable(d);
    }

    /**
     * Hardware digits use the same length check and preview refresh as the on-screen keys.
     */
    private static void appendDigit(final EditText target, final TextView preview, final String digit) {
        appendText(target, preview, digit);
    }

    /**
     * The whole text is rejected if it would pass the field's length limit; otherwise it is
     * appended and the preview is refreshed.
     */
    private static void appendText(final EditText target, final TextView preview, final String text) {
        if (!canAppend(target, text.length())) return;
        target.append(text);
        preview.setText(safeText(target));
    }

    /**
     * Always removes the last character of the whole text, wherever the cursor is; an empty field
     * is left unchanged.
     */
    private static void backspace(final EditText target, final TextView preview) {
        final CharSequence current = target.getText();
        if (current == null || current.length() == 0) return;
        target.setText(current.subSequence(0, current.length() - 1));
        // setText resets the selection, so the cursor is moved back to the end of the remaining
        // text.
        target.setSelection(target.getText().length());
        preview.setText(safeText(target));
    }

    /**
     * With a limit of 6, five characters plus one gives 6 <= 6 and the key is accepted; at six
     * characters the same key is refused.
     */
    private static boolean canAppend(final EditText target, final int addLen) {
        final int max = maxLength(target);
        final CharSequence current = target.getText();
        final int currentLen = current != null ? current.length() : 0;
        return currentLen + addLen <= max;
    }

    /**
     * Only the first LengthFilter is used, and its max is read from the private field mMax. With
     * no such filter, or if reflection throws, the length is treated as unlimited.
     */
    private static int maxLength(final EditText target) {
        final InputFilter[] filters = target.getFilters();
        if (filters == null) return Integer.MAX_VALUE;
        for (final InputFilter filter : filters) {
            if (filter instanceof InputFilter.LengthFilter) {
                try {
                    // This is a private framework field, so the lookup can throw; the catch below
                    // then reports no limit.
                    final Field f = InputFilter.LengthFilter.class.getDeclaredField("mMax");
                    f.setAccessible(true);
                    return f.getInt(filter);
                } catch (Throwable ignored) { return Integer.MAX_VALUE; }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns a single space for null or empty text, so the preview never shows an empty string.
     */
    private static String safeText(final EditText target) {
        final CharSequence t = target.getText();
        return (t == null || t.length() == 0) ? " " : t.toString();
    }

    /**
     * Turns dp into pixels with the display density: 18 dp is 36 px at density 2.0 and 27 px at
     * density 1.5.
     */
    private static int dp(final Activity activity, final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Procura recursivamente o primeiro Button focavel e visivel dentro de {@code view}.
     * Aceita também a raiz se ela própria for um Button. Retorna null se nenhum
     * for encontrado.
     */
    private static View findFirstKeyButton(final View view) {
        // A focusable, visible Button ends the search at once; children are visited in the order
        // they were added.
        if (view instanceof Button && view.isFocusable() && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findFirstKeyButton(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Cores fallback quando drawables XML nao existem
    private static final int COLOR_OVERLAY = 0x99000000;          // 60% preto translucido (overlay leve)
    /**
     * Colours are ARGB ints; this one fills the card when the bg_login_modal_card drawable is
     * absent.
     */
    private static final int COLOR_CARD_FALLBACK = 0xC61A1D24;
    /**
     * Fallback fill for the preview field and for every key and action button.
     */
    private static final int COLOR_KEY_FALLBACK = 0x14000000;
    /**
     * Colour of the 1 dp border drawn around every fallback shape.
     */
    private static final int COLOR_STROKE = 0x33FFFFFF;
    private static final int COLOR_TEXT_HINT = 0xCCFFFFFF;
}

/*
 * Key and D-pad helpers for the player's on-screen display: they classify the keys that open it or
 * confirm a choice and move focus along the row of quality chips. Chips are found by resource name
 * in the fixed order of QUALITY_CHIP_NAMES, and only visible ones count, so indexes shift when a
 * chip is hidden. navigateQualityChips rewires the row through TvFocusKit on each press, then
 * moves focus one step with wrap-around and may click the new chip; tryConfirmFocusedChip clicks
 * whichever chip holds focus.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical OSD D-pad + horizontal quality chip row (TV / touch).
 * Open OSD with DOWN (or MENU / INFO); use LEFT/RIGHT on quality chips directly.
 */
public final class PlayerOsdKit {

    /**
     * This order is the left-to-right order used for navigation and for index-based focus.
     */
    public static final String[] QUALITY_CHIP_NAMES = {
            "tv_osd_q_sd", "tv_osd_q_hd", "tv_osd_q_fhd", "tv_osd_q_uhd", "tv_osd_q_alt"
    };

    private PlayerOsdKit() {
    }

    public static boolean isOsdOpenKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_INFO;
    }

    public static boolean isOsdConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Names without a matching resource resolve to 0 and are skipped, and a view id of 0 never
     * matches.
     */
    public static boolean isQualityChip(Activity activity, int viewId) {
        if (activity == null || viewId == 0) return false;
        for (String name : QUALITY_CHIP_NAMES) {
            int id = id(activity, name);
            if (id != 0 && id == viewId) return true;
        }
        return false;
    }

    public static List<View> collectVisibleQualityChips(Activity activity) {
        List<View> chips = new ArrayList<>();
        if (activity == null) return chips;
        for (String name : QUALITY_CHIP_NAMES) {
            View chip = findByName(activity, name);
            if (chip != null && chip.getVisibility() == View.VISIBLE) {
                chips.add(chip);
            }
        }
        return chips;
    }

    public static void wireQualityChipRow(Activity activity) {
        wireQualityChipRow(activity, findByName(activity, "tv_osd_quality_row"));
    }

    public static void wireQualityChipRow(Activity activity, View qualityRow) {
        // A missing or hidden row is left unwired.
        if (activity == null || qualityRow == null || qualityRow.getVisibility() != View.VISIBLE) return;
        List<View> chips = collectVisibleQualityChips(activity);
        TvFocusKit.wireChipRow(chips);
    }

    /**
     * LEFT/RIGHT on quality chips. Returns true when handled.
     *
     * @param clickAfterFocus when true, press the focused chip immediately; otherwise only move focus.
     */
    public static boolean navigateQualityChips(Activity activity, int keyCode, boolean clickAfterFocus) {
        if (activity == null) return false;
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        View row = findByName(activity, "tv_osd_quality_row");
        if (row == null || row.getVisibility() != View.VISIBLE) return false;

        List<View> chips = collectVisibleQualityChips(activity);
        if (chips.isEmpty()) return false;
        // Rewired on each press so focus links match exactly the chips visible now.
        wireQualityChipRow(activity, row);

        int delta = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
        // When neither focus nor selection is on a chip, the first press lands on chip 0 instead
        // of moving.
        int index = indexOfFocusedOrSelectedChip(chips, activity.getCurrentFocus());
        if (index < 0) {
            index = 0;
        } else {
            // Wraps at both ends: with three chips, RIGHT from index 2 goes to 0 and LEFT from 0
            // goes to 2.
            index += delta;
            if (index < 0) index = chips.size() - 1;
            else if (index >= chips.size()) index = 0;
        }

        View target = chips.get(index);
        if (target == null) return false;
        TvFocusKit.requestFocusTv(target, TvFocusKit.focusRetryMs(activity));
        // A non-clickable chip still gets focus without being pressed; the key counts as handled
        // either way.
        if (clickAfterFocus && target.isClickable()) {
            target.performClick();
        }
        return true;
    }

    public static boolean tryConfirmFocusedChip(Activity activity) {
        if (activity == null) return false;
        View focused = activity.getCurrentFocus();
        if (focused == null || focused.getVisibility() != View.VISIBLE
                || !isQualityChip(activity, focused.getId())) {
            return false;
        }
        // Returns performClick's result, so a chip with no click listener reports false.
        return focused.performClick();
    }

    public static void focusQualityChip(Activity activity, View chip) {
        if (chip == null) return;
        TvFocusKit.requestFocusTv(chip, TvFocusKit.focusRetryMs(activity));
    }

    public static void focusQualityChipByIndex(Activity activity, int index) {
        List<View> chips = collectVisibleQualityChips(activity);
        // The index counts only visible chips, so an out-of-range index is ignored.
        if (index < 0 || index >= chips.size()) return;
        focusQualityChip(activity, chips.get(index));
    }

    /**
     * Focus wins over selection: the focused chip's index first, otherwise the first selected
     * chip, otherwise -1.
     */
    private static int indexOfFocusedOrSelectedChip(List<View> chips, View focused) {
        for (int i = 0; i < chips.size(); i++) {
            if (chips.get(i) == focused) return i;
        }
        for (int i = 0; i < chips.size(); i++) {
            if (chips.get(i).isSelected()) return i;
        }
        return -1;
    }

    private static View findByName(Activity activity, String name) {
        int id = id(activity, name);
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

/*
 * Routes remote-control key presses on the TV player to back navigation, the on-screen display
 * (OSD) with its quality chips and action buttons, and the channel list overlay. Most lookups
 * first check MainTvExpandOverlayHelper.isExpandedOnMain(): when the player is expanded on the
 * main screen, views come from that helper; otherwise they are found by resource-id name in the
 * activity. The player activity and its OSD controller are reached by reflection, and direct view
 * visibility changes serve as fallbacks. The class has no fields, so every call reads visibility
 * and focus fresh from the view tree.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * D-pad / remote handling on the TV player: BACK, OK, OSD and channel overlay navigation.
 */
public final class TvPlayerKeyHelper {

    private TvPlayerKeyHelper() { }

    /** Returns true if the key event was consumed. */
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // Only ACTION_DOWN is handled, so each press acts once; key-up events return false and go
        // to default dispatch.
        if (activity == null || event == null) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int keyCode = event.getKeyCode();

        // BACK is always consumed, even when nothing is open; the activity's onBackPressed decides
        // what it closes.
        if (BackKeyKit.isBackKey(keyCode)) {
            activity.onBackPressed();
            return true;
        }

        // While the channel overlay is showing, d-pad and confirm keys go to the overlay handler
        // first; only if it declines do they fall through to the OSD logic below.
        if (isChannelOverlayVisible(activity)
            && isDpadKey(keyCode)
            && LiveTabFocusHelper.handleTvPlayerOverlayDpad(activity,
            activity.getCurrentFocus(), keyCode, event)) {
            return true;
        }

        if (PlayerOsdKit.isOsdConfirmKey(keyCode)) {
            // OK on a channel row returns false, so default dispatch lets the row handle its own
            // click instead of the OSD or the overlay toggle.
            if (isChannelOverlayVisible(activity) && isFocusOnOverlayChannelList(activity)) {
                return false;
            }
            // With the OSD open, OK first tries the Fav/Menu buttons, then the focused quality
            // chip; if neither has focus, the key is not consumed.
            if (isOsdVisible(activity)) {
                if (tryConfirmOsdAction(activity)) {
                    return true;
                }
                return tryConfirmOsdQuality(activity);
            }
            // With the OSD hidden, OK opens the channel overlay instead.
            if (tryShowChannelOverlay(activity)) {
                return true;
            }
            return false;
        }

        // The open key only opens; if the OSD is already visible, tryOpenOsdWhenHidden returns
        // false and the key is not consumed.
        if (PlayerOsdKit.isOsdOpenKey(keyCode)) {
            return tryOpenOsdWhenHidden(activity);
        }

        // In expanded mode with the OSD open, LEFT/RIGHT cycles the whole expand row with
        // wraparound; otherwise PlayerOsdKit decides whether quality-chip navigation consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (MainTvExpandOverlayHelper.isExpandedOnMain() && isOsdVisible(activity)) {
                return navigateExpandOsdRow(activity, keyCode);
            }
            return PlayerOsdKit.navigateQualityChips(activity, keyCode, false);
        }

        // UP closes the OSD; DOWN has no branch here and is never consumed by this method.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isOsdVisible(activity)) {
            hideOsd(activity);
            return true;
        }

        return false;
    }

    /**
     * The confirm keys are counted as d-pad keys so that OK also reaches the overlay handler
     * first.
     */
    private static boolean isDpadKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * In expanded mode, visibility comes from the helper's own overlay state, not from the
     * activity's overlay_layout view.
     */
    private static boolean isChannelOverlayVisible(Activity activity) {
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            return MainTvExpandOverlayHelper.isOverlayVisible();
        }
        View overlay = findByName(activity, "overlay_layout");
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * True only when the channel list exists, is VISIBLE, and the focused view lies inside it.
     */
    private static boolean isFocusOnOverlayChannelList(Activity activity) {
        View recycler;
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            recycler = MainTvExpandOverlayHelper.findExpandView(activity, "rv_full_channels");
        } else {
            recycler = findByName(activity, "rv_full_channels");
        }
        View focused = activity.getCurrentFocus();
        if (recycler == null || focused == null || recycler.getVisibility() != View.VISIBLE) {
            return false;
        }
        return isDescendantOf(focused, recycler);
    }

    /**
     * Climbs the parent chain until a parent is not a View, such as the view root; a view counts
     * as its own descendant.
     */
    private static boolean isDescendantOf(View child, View ancestor) {
        View current = child;
        while (current != null) {
            if (current == ancestor) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** True when the OSD is open and the key belongs to the OSD rather than the channel overlay. */
    public static boolean shouldBlockChannelOverlayOnKey(Activity activity, int keyCode) {
        if (activity == null || !isOsdVisible(activity)) return false;
        // DOWN is not in this set, so it can still reach the channel overlay while the OSD is
        // open.
        return PlayerOsdKit.isOsdConfirmKey(keyCode)
            || keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Confirms only when the focused view is one of the visible chips, compared by identity;
     * PlayerOsdKit then applies that chip.
     */
    private static boolean tryConfirmOsdQuality(Activity activity) {
        if (!isOsdVisible(activity)) return false;
        View focused = activity.getCurrentFocus();
        if (focused == null) return false;
        for (View chip : collectOsdQualityChips(activity)) {
            if (chip == focused) {
                return PlayerOsdKit.tryConfirmFocusedChip(activity);
            }
        }
        return false;
    }

    /** OK on the Fav / Menu buttons of the main expand OSD. */
    private static boolean tryConfirmOsdAction(Activity activity) {
        // Outside expanded mode this always returns false; Fav returns the toggle's result, while
        // Menu is always consumed.
        View focused = activity.getCurrentFocus();
        if (focused == null) return false;
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            View btnFav = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_btn_fav");
            if (btnFav != null && btnFav == focused) {
                return MainTvExpandOverlayHelper.toggleOsdFavorite(activity);
            }
            View btnMenu = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_btn_menu");
            if (btnMenu != null && btnMenu == focused) {
                MainTvExpandOverlayHelper.openChannelOverlayFromOsd(activity);
                return true;
            }
        }
        return false;
    }

    /**
     * True only in expanded mode; a visible OSD on the plain player does not count.
     */
    public static boolean isOsdVisibleOnMainExpand(Activity activity) {
        return MainTvExpandOverlayHelper.isExpandedOnMain() && isOsdVisible(activity);
    }

    public static void hideMainExpandOsd(Activity activity) {
        hideOsd(activity);
    }

    /**
     * Returns false if the OSD is already visible or any overlay blocks it; see
     * tryOpenOsdWhenHidden.
     */
    public static boolean openMainExpandOsd(Activity activity) {
        return tryOpenOsdWhenHidden(activity);
    }

    private static boolean tryShowChannelOverlay(Activity activity) {
        // An open OSD blocks the overlay so the two never show together.
        if (activity == null || isOsdVisible(activity)) return false;
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            // In expanded mode this toggles, so OK can also close the expand overlay.
            return MainTvExpandOverlayHelper.toggleChannelOverlay(activity);
        }
        // An overlay that is already visible counts as success without showing it again.
        if (isChannelOverlayVisible(activity)) return true;
        // Syncing first makes the unavailable-channel check below reflect the player's current
        // state; while that overlay shows, the channel overlay stays closed.
        LiveChannelUnavailableHelper.syncOverlayWithPlayerIfReady(activity);
        if (LiveChannelUnavailableHelper.isOverlayVisible()) return false;
        try {
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            // A different activity type returns false here and does not reach the fallback below.
            if (!playerClass.isInstance(activity)) return false;
            Method show = playerClass.getDeclaredMethod("showOverlay");
            show.setAccessible(true);
            show.invoke(activity);
            // Success is judged by the overlay's actual visibility after the call, not by the
            // invoke returning.
            return isChannelOverlayVisible(activity);
        } catch (Throwable ignored) {
            // If the reflective call throws, the overlay view is made visible directly and focus
            // wiring is done here instead.
            View overlay = findByName(activity, "overlay_layout");
            if (overlay == null) return false;
            overlay.setVisibility(View.VISIBLE);
            LiveTabFocusHelper.wireTvPlayerOverlayFocus(activity);
            return true;
        }
    }

    /** Opens the OSD when neither it nor any channel overlay is showing. */
    private static boolean tryOpenOsdWhenHidden(Activity activity) {
        // Checks run in order: OSD already open, unavailable-channel overlay, expand overlay,
        // plain channel overlay; any one of them blocks opening.
        if (isOsdVisible(activity)) return false;
        LiveChannelUnavailableHelper.syncOverlayWithPlayerIfReady(activity);
        if (LiveChannelUnavailableHelper.isOverlayVisible()) return false;
        if (MainTvExpandOverlayHelper.isExpandedOnMain()
            && MainTvExpandOverlayHelper.isOverlayVisible()) {
            return false;
        }
        View overlay = findByName(activity, "overlay_layout");
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            // The expand layer is prepared before looking up tv_osd_root, so the root may exist
            // only after this call.
            MainTvExpandOverlayHelper.ensureLayerForOsd(activity);
            View root = findOsdRoot(activity);
            if (root != null) {
                root.setVisibility(View.VISIBLE);
                onOsdShown(activity);
                return true;
            }
            return false;
        }
        try {
            Class<?> controllerClass = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            if (!playerClass.isInstance(activity)) return false;
            Method show = controllerClass.getMethod("show", playerClass);
            // The controller's static show is called, then isVisible confirms the result;
            // onOsdShown runs only on a confirmed true, and any reflection failure yields false.
            show.invoke(null, activity);
            Method isVisible = controllerClass.getMethod("isVisible", playerClass);
            Object visible = isVisible.invoke(null, activity);
            if (visible instanceof Boolean && (Boolean) visible) {
                onOsdShown(activity);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Runs after the OSD appears: in expanded mode it refreshes OSD content, then styles the bar
     * and places initial focus.
     */
    private static void onOsdShown(Activity activity) {
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            Object channel = readLastPlayedChannel(activity);
            if (channel == null) {
                // Falls back to currentLiveStream when lastPlayedChannel is missing or null; the
                // channel passed on may still be null.
                channel = readField(activity, "currentLiveStream");
            }
            MainTvExpandOverlayHelper.refreshMainExpandOsd(activity, channel);
        }
        View osd = findOsdRoot(activity);
        if (osd != null) {
            TvVisualKit.applyToOsdBar(activity, osd);
            if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
                List<View> chips = collectOsdQualityChips(activity);
                // Expand focus is wired before focus is placed; with no visible chips, focus goes
                // to Fav or Menu instead.
                MainTvExpandOverlayHelper.wireExpandOsdFocus(activity);
                if (chips.isEmpty()) {
                    focusExpandOsdActionButton(activity);
                } else {
                    focusActiveQualityChip(activity);
                }
            } else {
                PlayerOsdKit.wireQualityChipRow(activity, findByName(activity, "tv_osd_quality_row"));
                focusActiveQualityChip(activity);
            }
        }
    }

    /**
     * getDeclaredField searches only the activity's runtime class, not its superclasses; any
     * failure returns null.
     */
    private static Object readField(Activity activity, String name) {
        if (activity == null) return null;
        try {
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same lookup as readField, with the field name fixed to lastPlayedChannel.
     */
    private static Object readLastPlayedChannel(Activity activity) {
        if (activity == null) return null;
        try {
            Field field = activity.getClass().getDeclaredField("lastPlayedChannel");
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Priority is the chip that already has focus, then the selected chip, then the first one.
     * Example: chips [A, B, C], focus elsewhere, B selected, so B is focused.
     */
    private static void focusActiveQualityChip(Activity activity) {
        List<View> chips = collectOsdQualityChips(activity);
        if (chips.isEmpty()) {
            focusExpandOsdActionButton(activity);
            return;
        }
        View focused = activity.getCurrentFocus();
        for (View chip : chips) {
            if (chip == focused) {
                PlayerOsdKit.focusQualityChip(activity, chip);
                return;
            }
        }
        for (View chip : chips) {
            if (chip.isSelected()) {
                PlayerOsdKit.focusQualityChip(activity, chip);
                return;
            }
        }
        PlayerOsdKit.focusQualityChip(activity, chips.get(0));
    }

    /**
     * Fav is preferred over Menu; if neither is VISIBLE, nothing is focused.
     */
    private static void focusExpandOsdActionButton(Activity activity) {
        View btnFav = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_btn_fav");
        if (btnFav != null && btnFav.getVisibility() == View.VISIBLE) {
            TvFocusKit.requestFocusTv(btnFav, TvFocusKit.focusRetryMs(activity));
            return;
        }
        View btnMenu = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_btn_menu");
        if (btnMenu != null && btnMenu.getVisibility() == View.VISIBLE) {
            TvFocusKit.requestFocusTv(btnMenu, TvFocusKit.focusRetryMs(activity));
        }
    }

    /**
     * In expanded mode, each name in QUALITY_CHIP_NAMES is looked up and only VISIBLE chips are
     * kept, in that list's order.
     */
    private static List<View> collectOsdQualityChips(Activity activity) {
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            List<View> out = new ArrayList<>();
            for (String name : PlayerOsdKit.QUALITY_CHIP_NAMES) {
                View chip = MainTvExpandOverlayHelper.findExpandView(activity, name);
                if (chip != null && chip.getVisibility() == View.VISIBLE) out.add(chip);
            }
            return out;
        }
        return PlayerOsdKit.collectVisibleQualityChips(activity);
    }

    private static boolean navigateExpandOsdRow(Activity activity, int keyCode) {
        // The row comes from the helper and can mix quality chips with action buttons.
        List<View> row = MainTvExpandOverlayHelper.collectExpandOsdFocusRow(activity);
        if (row.isEmpty()) return false;
        // Focus links are wired before moving so the requested view can take focus.
        MainTvExpandOverlayHelper.wireExpandOsdFocus(activity);
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
        View focused = activity.getCurrentFocus();
        int index = -1;
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i) == focused) {
                index = i;
                break;
            }
        }
        // With no focused row item, the selected item is the starting point.
        if (index < 0) {
            for (int i = 0; i < row.size(); i++) {
                if (row.get(i).isSelected()) {
                    index = i;
                    break;
                }
            }
        }
        // Without a starting point, the first item gets focus and no step is taken. Otherwise the
        // index wraps: size 4, index 0 with LEFT gives -1, then 3; index 3 with RIGHT gives 4,
        // then 0.
        if (index < 0) {
            index = 0;
        } else {
            index += direction;
            if (index < 0) index = row.size() - 1;
            else if (index >= row.size()) index = 0;
        }
        View next = row.get(index);
        if (next == null) return false;
        TvFocusKit.requestFocusTv(next, TvFocusKit.focusRetryMs(activity));
        return true;
    }

    /**
     * Behaves exactly like navigateExpandOsdRow and moves across the whole row, not only chips.
     */
    private static boolean navigateExpandQualityChips(Activity activity, int keyCode) {
        return navigateExpandOsdRow(activity, keyCode);
    }

    private static void hideOsd(Activity activity) {
        try {
            Class<?> controllerClass = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            // For the player activity the controller hides the OSD and returns; for other
            // activities, or if reflection throws, the root view is set GONE.
            if (playerClass.isInstance(activity)) {
                Method hide = controllerClass.getMethod("hide", playerClass);
                hide.invoke(null, activity);
                return;
            }
        } catch (Throwable ignored) { }
        View osd = findOsdRoot(activity);
        if (osd != null) osd.setVisibility(View.GONE);
    }

    private static boolean isOsdVisible(Activity activity) {
        View osd = findOsdRoot(activity);
        // A visible root view is enough; otherwise the controller is asked, and any reflection
        // failure counts as hidden.
        if (osd != null && osd.getVisibility() == View.VISIBLE) return true;
        try {
            Class<?> controllerClass = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            if (!playerClass.isInstance(activity)) return false;
            Method isVisible = controllerClass.getMethod("isVisible", playerClass);
            Object result = isVisible.invoke(null, activity);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static View findOsdRoot(Activity activity) {
        // In expanded mode the expand layer's root wins; the activity's own tv_osd_root is the
        // fallback.
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            View osd = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_root");
            if (osd != null) return osd;
        }
        return findByName(activity, "tv_osd_root");
    }

    private static View findByName(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which gives null here; findViewById can
        // still return null for a known id.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    /**
     * Returns -1 when the row is missing, a value distinct from every View visibility constant.
     */
    private static int qualityRowVisibility(Activity activity) {
        View row = MainTvExpandOverlayHelper.findExpandView(activity, "tv_osd_quality_row");
        return row != null ? row.getVisibility() : -1;
    }

    public static boolean handleOsdQualityNavigation(Activity activity, int keyCode) {
        return PlayerOsdKit.navigateQualityChips(activity, keyCode, false);
    }

    /**
     * A touch shows or hides the OSD; hiding always reports true, while showing can be refused by
     * the checks in tryOpenOsdWhenHidden.
     */
    public static boolean toggleTouchOsd(Activity activity) {
        if (activity == null) return false;
        if (isOsdVisible(activity)) {
            hideOsd(activity);
            return true;
        }
        return tryOpenOsdWhenHidden(activity);
    }
}

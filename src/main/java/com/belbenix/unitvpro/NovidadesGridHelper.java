/*
 * Builds and indexes a horizontal strip of cards in which up to MAX_ITEMS data items are laid out
 * three times in a row, and answers slot questions for navigation code. rebuild() finds the strip
 * and card layout by resource name and inflates one card per entry of the tripled order. It fills
 * two parallel static lists (the cards and each slot's data index) and sets the item count and
 * starting slot. Every query reads that shared static state, so results reflect only the last
 * rebuild() or clear() call. Physical slots run across all three cycles, while data indices repeat
 * every item-count slots.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Novidades — carrossel horizontal (1 card por coluna).
 *
 * Os cards são renderizados em três ciclos consecutivos dos mesmos dados.
 * Foco inicial: primeiro card do ciclo do meio.
 * remapToMiddleCycle() leva slots dos ciclos laterais para o ciclo do meio.
 */
public final class NovidadesGridHelper {

    /**
     * Caps the data items per rebuild, so with three cycles the strip holds at most 72 cards.
     */
    public static final int MAX_ITEMS          = 24;
    public static final int SIDE_NEIGHBORS     = 2;
    public static final int CYCLE_COUNT        = 3;
    public static final int COLS_PER_ROW       = 1;

    /**
     * Cards in strip order, indexed by physical slot; rebuild() appends to this list and
     * sDataIndexPerSlot together, so both have the same length.
     */
    private static final ArrayList<CardView> sCards = new ArrayList<>();
    private static final ArrayList<Integer> sDataIndexPerSlot = new ArrayList<>();
    private static int sDataItemCount;
    /**
     * First slot of the middle cycle: equal to the item count after a non-empty rebuild, otherwise
     * 0.
     */
    private static int sInitialFocusPhysicalSlot;

    private NovidadesGridHelper() {}

    public static int getSlotCount() {
        return sCards.size();
    }

    public static int getDataItemCount() {
        return sDataItemCount;
    }

    public static int getInitialFocusPhysicalSlot() {
        return sInitialFocusPhysicalSlot;
    }

    /**
     * Derives the index by modulo rather than reading sDataIndexPerSlot; with 5 items, slot 7
     * gives 2. Returns -1 for a slot outside the recorded list or when no items are loaded.
     */
    public static int getDataIndexForPhysicalSlot(int physicalSlot) {
        if (physicalSlot < 0 || physicalSlot >= sDataIndexPerSlot.size()) return -1;
        if (sDataItemCount <= 0) return -1;
        return physicalSlot % sDataItemCount;
    }

    /**
     * Adds the index to the middle-cycle start without checking it against the item count; with 5
     * items, index 2 gives slot 7.
     */
    public static int realPhysicalSlotForDataIndex(int dataIndex) {
        if (dataIndex < 0 || sDataItemCount <= 0) return -1;
        return sInitialFocusPhysicalSlot + dataIndex;
    }

    /**
     * Any slot outside [count, 2*count) counts as a clone, including negative slots and every slot
     * when no items are loaded.
     */
    public static boolean isClonePhysicalSlot(int physicalSlot) {
        return !isInMiddleCycle(physicalSlot);
    }

    public static boolean isInMiddleCycle(int physicalSlot) {
        if (physicalSlot < 0 || sDataItemCount <= 0) return false;
        return physicalSlot >= sDataItemCount && physicalSlot < sDataItemCount * 2;
    }

    /**
     * Mantém slot dentro do ciclo do meio: [dataCount, 2*dataCount).
     */
    public static int remapToMiddleCycle(int slot) {
        // Shifts by exactly one cycle length toward the middle: with 5 items, slot 2 becomes 7,
        // slot 12 becomes 7 and slot 7 stays. Negative slots and an empty carousel come back
        // unchanged.
        if (slot < 0 || sDataItemCount <= 0) return slot;
        int cycleStart = sDataItemCount;
        int cycleEnd = sDataItemCount * 2;
        if (slot < cycleStart) {
            return slot + sDataItemCount;
        }
        if (slot >= cycleEnd) {
            return slot - sDataItemCount;
        }
        return slot;
    }

    @SuppressWarnings("unused")
    public static int realSlotForClonePhysicalSlot(int physicalSlot) {
        return remapToMiddleCycle(physicalSlot);
    }

    public static int navigationPhysicalSlot(int currentPhysicalSlot, int deltaSlots) {
        // Plain addition with no wrapping or bounds check; -1 means a negative start or no
        // movement.
        if (currentPhysicalSlot < 0 || deltaSlots == 0) return -1;
        return currentPhysicalSlot + deltaSlots;
    }

    @SuppressWarnings("unused")
    public static int wrapDataIndex(int dataIndex, int deltaSlots, int dataItemCount) {
        if (dataItemCount <= 0 || deltaSlots == 0) return dataIndex;
        // Java's remainder keeps the dividend's sign, so the next line lifts negative results:
        // index 0, delta -1, count 5 gives -1, then 4.
        int next = (dataIndex + deltaSlots) % dataItemCount;
        if (next < 0) next += dataItemCount;
        return next;
    }

    /**
     * True only at the outer edges of the middle cycle when moving outward. With 5 items the
     * middle spans 5..9: slot 9 with a positive delta and slot 5 with a negative delta return
     * true, slot 7 returns false, and slots in side cycles always return false.
     */
    public static boolean isCarouselWrapBoundary(int currentPhysicalSlot, int deltaSlots) {
        if (currentPhysicalSlot < 0 || deltaSlots == 0 || sDataItemCount <= 0) return false;
        if (!isInMiddleCycle(currentPhysicalSlot)) return false;
        int dataStart = sDataItemCount;
        int dataEnd = sDataItemCount * 2;
        if (deltaSlots > 0 && currentPhysicalSlot == dataEnd - 1) return true;
        //noinspection RedundantIfStatement
        if (deltaSlots < 0 && currentPhysicalSlot == dataStart) return true;
        return false;
    }

    /**
     * Resets all four pieces of shared state but leaves views in the strip untouched; rebuild()
     * calls it on failure so queries then report an empty carousel.
     */
    public static void clear() {
        sCards.clear();
        sDataIndexPerSlot.clear();
        sDataItemCount         = 0;
        sInitialFocusPhysicalSlot = 0;
    }

    public static CardView cardAt(int physicalSlot) {
        if (physicalSlot < 0 || physicalSlot >= sCards.size()) return null;
        return sCards.get(physicalSlot);
    }

    /**
     * Maps the known card child names to their nov_grid_ counterparts; null gives an empty string
     * and any other name passes through unchanged.
     */
    public static String gridChildIdFor(@Nullable String existingId) {
        if (existingId == null) return "";
        switch (existingId) {
            case "nov_poster":           return "nov_grid_poster";
            case "nov_poster_col":       return "nov_grid_poster_col";
            case "nov_tv_title":         return "nov_grid_tv_title";
            case "nov_highlight_badge":  return "nov_grid_highlight_badge";
            case "nov_expand_panel":     return "nov_grid_expand_panel";
            case "nov_video_box":        return "nov_grid_video_box";
            case "nov_preview_fallback": return "nov_grid_preview_fallback";
            case "nov_preview_player":   return "nov_grid_preview_player";
            case "nov_exp_overlay":      return "nov_grid_exp_overlay";
            case "nov_exp_logo":         return "nov_grid_exp_logo";
            case "nov_exp_title":        return "nov_grid_exp_title";
            case "nov_exp_meta":         return "nov_grid_exp_meta";
            case "nov_exp_synopsis":     return "nov_grid_exp_synopsis";
            default:                     return existingId;
        }
    }

    @Nullable
    public static View findChild(Activity activity, int physicalSlot, String existingId) {
        CardView card = cardAt(physicalSlot);
        if (activity == null || card == null) return null;
        String mapped = gridChildIdFor(existingId);
        // getIdentifier returns 0 when no id has that name, which yields null instead of a lookup
        // of id 0.
        int id = activity.getResources().getIdentifier(
                mapped, "id", activity.getPackageName());
        return id != 0 ? card.findViewById(id) : null;
    }

    /** Três ciclos para permitir navegação infinita sem bordas. */
    private static List<Integer> buildThreeCycleDataOrder(int dataCount) {
        // With dataCount 3 the order is 0,1,2,0,1,2,0,1,2.
        ArrayList<Integer> order = new ArrayList<>(dataCount * CYCLE_COUNT);
        if (dataCount <= 0) return order;
        for (int cycle = 0; cycle < CYCLE_COUNT; cycle++) {
            for (int dataIndex = 0; dataIndex < dataCount; dataIndex++) {
                order.add(dataIndex);
            }
        }
        return order;
    }

    /**
     * Reads only items.size(), capped at MAX_ITEMS. Returns false and clears state when the
     * activity, the novidades_grid_root strip or the item_novidades_card layout is missing.
     * Returns true otherwise, including when there are no items.
     */
    public static boolean rebuild(Activity activity, List<VodStream> items,
                                  int cardWidth, int cardHeight, int startPadding) {
        if (activity == null) {
            clear();
            return false;
        }
        String pkg = activity.getPackageName();
        int row = activity.getResources()
                .getIdentifier("novidades_grid_root", "id", pkg);
        int cardLayout = activity.getResources()
                .getIdentifier("item_novidades_card", "layout", pkg);
        // The found view is cast to LinearLayout, so a view of another type under that id throws
        // ClassCastException.
        LinearLayout strip = row != 0 ? (LinearLayout) activity.findViewById(row) : null;
        if (strip == null || cardLayout == 0) {
            clear();
            return false;
        }
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(android.view.Gravity.CENTER_VERTICAL);
        strip.setClipChildren(false);
        strip.setClipToPadding(false);
        // Old cards and both lists are emptied before the new count is stored, so views and
        // indexes start from the same empty state.
        strip.removeAllViews();
        sCards.clear();
        sDataIndexPerSlot.clear();

        int dataCount = items != null ? Math.min(items.size(), MAX_ITEMS) : 0;
        sDataItemCount = dataCount;
        if (dataCount <= 0) {
            sInitialFocusPhysicalSlot = 0;
            return true;
        }

        // Foco inicial no CICLO REAL (meio): primeiro card de dados.
        sInitialFocusPhysicalSlot = dataCount;

        List<Integer> renderOrder = buildThreeCycleDataOrder(dataCount);
        // The gap falls back from the carousel dimen to the grid card margin, then to 8dp scaled
        // by screen density; a missing or zero dimen counts as absent. At density 2.0 the last
        // step gives 16 px.
        int cardGap = dimen(activity, "app_novidades_carousel_card_gap");
        if (cardGap <= 0) cardGap = dimen(activity, "app_grid_card_margin");
        if (cardGap <= 0) {
            cardGap = (int) (activity.getResources().getDisplayMetrics().density * 8f);
        }

        // A negative start padding becomes 0, and the same value pads both ends.
        int sidePad = Math.max(0, startPadding);
        strip.setPaddingRelative(sidePad, 0, sidePad, 0);

        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int dataIndex : renderOrder) {
            View inflated = inflater.inflate(cardLayout, strip, false);
            // A layout whose root is not a CardView adds no card for that entry.
            if (!(inflated instanceof CardView)) continue;
            CardView card = (CardView) inflated;
            if (card.getId() == View.NO_ID) {
                card.setId(View.generateViewId());
            }
            // A non-positive width or height falls back to WRAP_CONTENT.
            int height = cardHeight > 0 ? cardHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
            int width = cardWidth > 0 ? cardWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            // Margins on all four sides put two gaps between neighbours: a 16 px gap leaves 32 px
            // between cards.
            lp.setMargins(cardGap, cardGap, cardGap, cardGap);
            card.setLayoutParams(lp);
            card.setClipChildren(false);
            card.setClipToPadding(false);
            // setClipToOutline exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                card.setClipToOutline(false);
            }
            strip.addView(card);
            // Runs after addView, so each card enters the list with its preview player already
            // detached.
            stripInflatedPreviewPlayer(activity, card);
            sCards.add(card);
            sDataIndexPerSlot.add(dataIndex);
        }
        return true;
    }

    /**
     * Returns a read-only copy, so a later rebuild() or clear() does not change the list the
     * caller holds.
     */
    public static List<CardView> snapshotCards() {
        return Collections.unmodifiableList(new ArrayList<>(sCards));
    }

    /**
     * Finds the player by its mapped nov_grid_preview_player id and removes it from the ViewGroup
     * holding it; returns quietly when the id or view is absent.
     */
    private static void stripInflatedPreviewPlayer(Activity activity, CardView card) {
        if (activity == null || card == null) return;
        int id = activity.getResources().getIdentifier(
                gridChildIdFor("nov_preview_player"), "id", activity.getPackageName());
        if (id == 0) return;
        View player = card.findViewById(id);
        if (player == null) return;
        if (player.getParent() instanceof ViewGroup) {
            ViewParent parent = player.getParent();
            ((ViewGroup) parent).removeView(player);
        }
    }

    /**
     * Returns a dimen's pixel size by name, or 0 when it is not defined, which callers treat as
     * unset.
     */
    private static int dimen(Activity activity, String name) {
        int id = activity.getResources()
                .getIdentifier(name, "dimen", activity.getPackageName());
        if (id == 0) return 0;
        return activity.getResources().getDimensionPixelSize(id);
    }
}

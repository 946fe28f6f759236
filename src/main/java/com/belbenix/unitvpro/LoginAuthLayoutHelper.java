/*
 * Sizes and centres the login card after the content view is set, and on resume, choosing one of
 * two branches based on FixedTvDisplay.isAdaptiveProfile(). The adaptive branch widens the card's
 * parent padding, clamps the card width to the screen, and posts a second pass for after layout.
 * The TV branch uses a wider fixed target, pads the parent by 40dp and posts an initial focus
 * request. The resume entry points lock orientation through PhoneOrientationHelper before tuning;
 * the splash variant only locks.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Ajustes visuais aplicados depois do setContentView da tela de login:
 * - Perfil adaptativo: card limitado a 380dp (retrato) ou 480dp (paisagem), minimo 280dp, centralizado.
 * - Android TV: largura 560dp, limitada pela tela e com minimo de 460dp.
 */
public final class LoginAuthLayoutHelper {

    private LoginAuthLayoutHelper() {
    }

    /**
     * Unlike the resume variants, this does not lock orientation. A null activity is ignored
     * inside tuneLoginLayout.
     */
    public static void tuneAfterContentView(Activity activity) {
        tuneLoginLayout(activity);
    }

    public static void tuneOnResume(Activity activity) {
        if (activity == null) return;
        // Orientation is locked before tuning, so the portrait/landscape choice below reads the
        // window as it is after the lock call.
        PhoneOrientationHelper.lockAuthToCurrentOrientation(activity);
        tuneLoginLayout(activity);
    }

    /**
     * Splash screens only get the orientation lock; no view is resized.
     */
    public static void tuneSplashOnResume(Activity activity) {
        if (activity == null) return;
        PhoneOrientationHelper.lockAuthToCurrentOrientation(activity);
    }

    private static void tuneLoginLayout(Activity activity) {
        if (activity == null) return;

        // Non-adaptive profiles take the TV sizing path and skip the adaptive rules entirely.
        if (!FixedTvDisplay.isAdaptiveProfile()) {
            tuneTvLoginLayout(activity);
            return;
        }

        FixedTvDisplay.applyForAuthScreen(activity);

        View card = findByName(activity, "login_modal_card");
        if (card == null) return;

        // Padding is applied to the card's direct parent only when that parent is a View;
        // otherwise only the card width changes.
        View root = card.getParent() instanceof View ? (View) card.getParent() : null;
        // A square window counts as landscape, because isPortrait needs height strictly greater
        // than width.
        boolean portrait = isPortrait(activity);

        int sideMarginDp = portrait ? 22 : 28;
        int maxCardDp = portrait ? 380 : 480;
        int sideMarginPx = dp(activity, sideMarginDp);
        int maxCardPx = dp(activity, maxCardDp);

        int screenW = readScreenWidth(activity);
        // Clamp example at density 2, portrait, 1080px wide: margins 44px each, 1080-88=992,
        // max(560,992)=992, min(760,992)=760px. At 600px wide: 512 is raised to the 560px floor,
        // so the floor wins over the margins.
        int targetW = Math.min(maxCardPx, Math.max(dp(activity, 280), screenW - sideMarginPx * 2));

        if (root != null) {
            root.setPadding(sideMarginPx, root.getPaddingTop(), sideMarginPx, root.getPaddingBottom());
        }

        ViewGroup.LayoutParams lpCard = card.getLayoutParams();
        if (lpCard != null) {
            lpCard.width = targetW;
            if (lpCard instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lpCard).gravity = Gravity.CENTER_HORIZONTAL;
            }
            card.setLayoutParams(lpCard);
        }

        // Recalcula depois do layout, quando a largura real da janela ja e conhecida.
        card.post(() -> applyModalWidth(activity, card, sideMarginPx, maxCardPx));
    }

    private static void tuneTvLoginLayout(Activity activity) {
        View card = findByName(activity, "login_modal_card");
        if (card == null) return;

        int screenW = readScreenWidth(activity);
        // Example at density 2 on a 1200px screen: 1120px, capped to 1200-192=1008, which stays
        // above the 920px floor, so the card gets 1008px.
        int targetW = dp(activity, 560);
        // Without a known width, the plain 560dp value is used with no cap or floor.
        if (screenW > 0) {
            targetW = Math.min(targetW, screenW - dp(activity, 96));
            targetW = Math.max(targetW, dp(activity, 460));
        }

        ViewGroup.LayoutParams lpCard = card.getLayoutParams();
        if (lpCard != null) {
            lpCard.width = targetW;
            if (lpCard instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lpCard).gravity = Gravity.CENTER_HORIZONTAL;
            }
            card.setLayoutParams(lpCard);
        }

        View root = card.getParent() instanceof View ? (View) card.getParent() : null;
        if (root != null) {
            int margin = dp(activity, 40);
            root.setPadding(margin, root.getPaddingTop(), margin, root.getPaddingBottom());
        }

        // Initial focus is requested only on the TV path.
        requestInitialFocus(activity);
    }

    /**
     * Prefers et_contact and falls back to tab_mode_contact_wrap only when et_contact is absent.
     * If et_contact exists but is hidden or not focusable, nothing is focused. The check is
     * posted, so it runs after the current layout pass.
     */
    private static void requestInitialFocus(Activity activity) {
        View firstFocus = findByName(activity, "et_contact");
        View contactWrap = findByName(activity, "tab_mode_contact_wrap");
        View target = firstFocus != null ? firstFocus : contactWrap;
        if (target == null) return;

        target.post(() -> {
            if (target.getVisibility() == View.VISIBLE && target.isFocusable()) {
                target.requestFocus();
            }
        });
    }

    /**
     * Reapplies the adaptive formula once the decor view has a real width. A width of zero or less
     * leaves the earlier value untouched.
     */
    private static void applyModalWidth(Activity activity, View card, int sideMarginPx, int maxCardPx) {
        int screenW = readScreenWidth(activity);
        if (screenW <= 0) {
            return;
        }
        int targetW = Math.min(maxCardPx, Math.max(dp(activity, 280), screenW - sideMarginPx * 2));

        ViewGroup.LayoutParams lpCard = card.getLayoutParams();
        if (lpCard != null) {
            lpCard.width = targetW;
            if (lpCard instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lpCard).gravity = Gravity.CENTER_HORIZONTAL;
            }
            card.setLayoutParams(lpCard);
        }
    }

    private static boolean isPortrait(Activity activity) {
        int w = readScreenWidth(activity);
        int h = readScreenHeight(activity);
        return h > w;
    }

    /**
     * Uses the decor view's measured width when it is positive, and otherwise falls back to the
     * display metrics, which can differ from the window size in split or windowed modes.
     */
    private static int readScreenWidth(Activity activity) {
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null && decor.getWidth() > 0) {
            return decor.getWidth();
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static int readScreenHeight(Activity activity) {
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null && decor.getHeight() > 0) {
            return decor.getHeight();
        }
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to the nearest pixel, e.g. 22dp at density 2.625 gives 57.75, which becomes 58px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves the id by name at runtime, so an unknown name gives id 0 and a null result instead
     * of a lookup.
     */
    private static View findByName(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}

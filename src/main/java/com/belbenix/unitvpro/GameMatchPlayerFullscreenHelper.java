/*
 * Shows the match player fullscreen by moving it out of the page layout and into the window's
 * decor view, then puts it back on exit. Two views can be moved: the player's container (the
 * parent of the player view, called the shell) and a view tagged "yt_wv". Entering saves the
 * shell's old parent and layout params in a RestoreInfo, kept both as the shell's tag and in a
 * static field, and exiting re-adds the shell from it. A view counts as fullscreen when its parent
 * is the decor, and syncState brings the static fields back in line with the view tree. While
 * fullscreen, dispatchKeyEvent sends keys to the OSD and X-Ray helpers before falling back to
 * refocusing the shell, and page controls lose focus on enter and get it back on exit.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fullscreen da partida unificado (ExoPlayer shell + YouTube).
 */
public final class GameMatchPlayerFullscreenHelper {

    private static final String TAG = "GameMatchFullscreen";
    /**
     * Tag used to find the YouTube view, both inside the shell and directly under the decor.
     */
    private static final String TAG_YT = "yt_wv";
    /**
     * Set on the decor while fullscreen; clearImmersive replaces the whole set with the visible
     * flag instead of removing these bits one by one.
     */
    private static final int IMMERSIVE =
            View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    // IDs das views da página da partida
    private static final int ID_MD_ROOT = 0x7f0a038e;
    private static final int ID_MD_BTN_BACK = 0x7f0a0391;
    private static final int ID_MD_PLAYER = 0x7f0a038f;
    private static final int ID_MD_BTN_FULL = 0x7f0a039a;
    private static final int ID_MD_BTN_CHANGE = 0x7f0a039b;
    private static final int ID_MD_BTN_YOUTUBE = 0x7f0a03e4;
    private static final int ID_TAB_DET = 0x7f0a039c;
    private static final int ID_TAB_ESC = 0x7f0a039d;
    private static final int ID_TAB_STAT = 0x7f0a039e;
    private static final int ID_TAB_CLASS = 0x7f0a039f;

    /**
     * Static state shared by every call; the shell is remembered while it sits in the decor and is
     * used as a fallback whenever the player-view lookup gives no shell.
     */
    private static volatile ViewGroup sExpandedShell;
    /**
     * Same object that enterFullscreen stores as the shell's tag; exit reads either one.
     */
    private static volatile RestoreInfo sRestoreInfo;
    /**
     * YouTube view currently under the decor, checked before searching the decor by tag.
     */
    private static volatile View sExpandedYoutube;

    private GameMatchPlayerFullscreenHelper() {
    }

    /** Alinha estado estático com a UI atual. */
    public static void syncState(Activity a) {
        if (a == null) {
            return;
        }
        // The shell comes from the player view's parent, or else from the remembered shell. Shell
        // fullscreen is checked before YouTube. When neither is expanded, all three static fields
        // are cleared and page focus and controls are restored, so stale references cannot make
        // later calls believe fullscreen is still on.
        View decor = a.getWindow().getDecorView();
        ViewGroup shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
        if (shell == null) {
            shell = sExpandedShell;
        }
        boolean shellFs = isShellExpanded(a, decor, shell);
        boolean ytFs = isYoutubeExpanded(a, decor);
        if (shellFs) {
            sExpandedShell = shell;
            // Picks up the restore data from the tag so that exit still works if the static copy
            // was cleared.
            if (shell.getTag() instanceof RestoreInfo) {
                sRestoreInfo = (RestoreInfo) shell.getTag();
            }
        } else if (ytFs) {
            // The cached view is only replaced when the tag search finds something; a null result
            // leaves the old value.
            View yt = decor.findViewWithTag(TAG_YT);
            if (yt != null) {
                sExpandedYoutube = yt;
            }
        } else {
            sExpandedShell = null;
            sRestoreInfo = null;
            sExpandedYoutube = null;
            hideBackButton(a);
            suppressPageFocus(a, true);
            ensurePageControls(a);
        }
    }

    /**
     * Reads the view tree without changing static state. It is true when the shell's parent is the
     * decor and the shell carries a RestoreInfo tag, or when the YouTube view's parent is the
     * decor.
     */
    public static boolean isFullscreen(Activity a) {
        if (a == null) {
            return false;
        }
        View decor = a.getWindow().getDecorView();
        ViewGroup shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
        return isShellExpanded(a, decor, shell) || isYoutubeExpanded(a, decor);
    }

    /**
     * Só atua se {@link #isFullscreen}; teclas não consumidas seguem o fluxo normal.
     */
    public static boolean dispatchKeyEvent(Activity a, KeyEvent event) {
        if (a == null || event == null) {
            return false;
        }
        // Syncing first makes the fullscreen check below use the live tree rather than stale
        // static fields.
        syncState(a);
        if (!isFullscreen(a)) {
            return false;
        }
        return handleKey(a, event.getKeyCode(), event);
    }

    /**
     * Only ACTION_DOWN is handled, so each press acts once and the matching ACTION_UP returns
     * false. The order is: back, then arrows for a visible X-Ray, then the OSD's own handler, then
     * confirm keys, then the remaining arrows. Any other key is left unconsumed.
     */
    public static boolean handleKey(Activity a, int keyCode, KeyEvent event) {
        if (a == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (!isFullscreen(a)) {
            return false;
        }

        if (BackKeyKit.isBackKey(keyCode)) {
            return handleBack(a);
        }

        // While X-Ray is shown, arrow keys go to it before the OSD gets a chance.
        if (GameMatchXRayHelper.isVisible()
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return GameMatchXRayHelper.handleNavKey(a, keyCode);
        }

        if (GameMatchOsdHelper.handleKey(a, keyCode)) {
            return true;
        }

        // A confirm key confirms the quality choice when the OSD is visible and is otherwise
        // forwarded to X-Ray; it is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (GameMatchOsdHelper.isVisible(a)) {
                GameMatchOsdHelper.tryConfirmQuality(a);
                return true;
            }
            GameMatchXRayHelper.onKeyDown(a, keyCode, event);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (GameMatchOsdHelper.isVisible(a)) {
                // Deixa o DPAD focar os botões da OSD
                return false;
            }
            // With no OSD showing, arrows are consumed and focus is pulled back to the shell, so
            // it cannot move to the page behind.
            refocusFullscreen(a);
            return true;
        }

        return false;
    }

    /** Back: OSD → X-Ray → sair. Retorna true se consumiu. */
    public static boolean handleBack(Activity a) {
        if (a == null) {
            return false;
        }
        if (GameMatchOsdHelper.hideIfVisible(a)) {
            return true;
        }
        if (GameMatchXRayHelper.hideIfVisible(a)) {
            return true;
        }
        // Returns false when there was nothing to restore, so back then continues to the activity.
        return exitFullscreen(a);
    }

    /**
     * Tries these cases in order: a YouTube view inside the shell is moved to the decor; a YouTube
     * view already under the decor only has its UI refreshed; a shell already under the decor is
     * refreshed; otherwise the shell itself is moved. Every path applies immersive flags and then
     * calls onEnteredFullscreen.
     */
    public static void enterFullscreen(Activity a) {
        if (a == null) {
            return;
        }
        syncState(a);
        View decor = a.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) decor;
        ViewGroup shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
        View yt = shell != null ? shell.findViewWithTag(TAG_YT) : null;
        if (yt != null) {
            // Only the YouTube view moves here; the shell stays in the page.
            moveToDecor(root, yt);
            sExpandedYoutube = yt;
            applyImmersive(decor);
            onEnteredFullscreen(a, shell);
            Log.d(TAG, "enterFullscreen: YouTube expanded");
            return;
        }
        View decorYt = decor.findViewWithTag(TAG_YT);
        if (decorYt != null && decorYt.getParent() == decor) {
            sExpandedYoutube = decorYt;
            applyImmersive(decor);
            onEnteredFullscreen(a, shell);
            return;
        }
        if (shell == null) {
            return;
        }
        // A repeated call on an expanded shell keeps the original RestoreInfo. Building a new one
        // here would record the decor as the parent, and exit would then put the shell back into
        // the decor.
        if (shell.getParent() == decor) {
            sExpandedShell = shell;
            if (shell.getTag() instanceof RestoreInfo) {
                sRestoreInfo = (RestoreInfo) shell.getTag();
            }
            applyImmersive(decor);
            onEnteredFullscreen(a, shell);
            Log.d(TAG, "enterFullscreen: already expanded, refreshed UI");
            return;
        }
        // The parent and params are captured before removal. The shell is removed before it is
        // added to the root because an Android view can have only one parent.
        ViewGroup parent = (ViewGroup) shell.getParent();
        ViewGroup.LayoutParams lp = shell.getLayoutParams();
        RestoreInfo ri = new RestoreInfo(parent, lp);
        shell.setTag(ri);
        sRestoreInfo = ri;
        sExpandedShell = shell;
        parent.removeView(shell);
        // Match-parent frame params make the shell cover the whole window.
        root.addView(
                shell,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        applyImmersive(decor);
        onEnteredFullscreen(a, shell);
        Log.d(TAG, "enterFullscreen: ExoPlayer shell expanded (same instance)");
    }

    /**
     * Restores YouTube first, then the shell. It returns false, after resetting state through
     * syncState, when neither could be restored.
     */
    public static boolean exitFullscreen(Activity a) {
        if (a == null) {
            return false;
        }
        View decor = a.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return false;
        }
        ViewGroup root = (ViewGroup) decor;

        View yt = sExpandedYoutube != null ? sExpandedYoutube : decor.findViewWithTag(TAG_YT);
        if (yt != null && yt.getParent() == decor) {
            // The YouTube view goes back only if the page shell can be found; otherwise the method
            // falls through to the shell branch.
            ViewGroup shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
            if (shell != null) {
                root.removeView(yt);
                // The YouTube view is appended as the shell's last child with match-parent params;
                // its earlier position and params were not saved.
                shell.addView(yt, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                sExpandedYoutube = null;
                clearImmersive(decor);
                onExitedFullscreen(a);
                Log.d(TAG, "exitFullscreen: YouTube restored");
                return true;
            }
        }

        ViewGroup shell = sExpandedShell;
        if (shell == null) {
            shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
        }
        RestoreInfo ri = sRestoreInfo;
        if (ri == null && shell != null && shell.getTag() instanceof RestoreInfo) {
            ri = (RestoreInfo) shell.getTag();
        }
        // Requiring the decor as parent stops a second exit from re-adding a shell that is already
        // back in the page.
        if (shell != null && ri != null && shell.getParent() == decor) {
            ViewGroup p = shell.getParent() instanceof ViewGroup
                    ? (ViewGroup) shell.getParent() : null;
            if (p != null) {
                p.removeView(shell);
            }
            // Appended at the end of the saved parent's children, using the layout params it had
            // before entering.
            ri.parent.addView(shell, ri.params);
            // Clearing the tag is what makes isShellExpanded report false afterwards.
            shell.setTag(null);
            sExpandedShell = null;
            sRestoreInfo = null;
            clearImmersive(decor);
            onExitedFullscreen(a);
            Log.d(TAG, "exitFullscreen: ExoPlayer shell restored");
            return true;
        }

        syncState(a);
        return false;
    }

    private static boolean isShellExpanded(Activity a, View decor, ViewGroup shell) {
        if (shell == null) {
            shell = sExpandedShell;
        }
        return shell != null && decor != null
                && shell.getParent() == decor
                && shell.getTag() instanceof RestoreInfo;
    }

    /**
     * The cached YouTube view is preferred; the tag search is used only when nothing is cached.
     */
    private static boolean isYoutubeExpanded(Activity a, View decor) {
        if (decor == null) {
            return false;
        }
        View yt = sExpandedYoutube != null ? sExpandedYoutube : decor.findViewWithTag(TAG_YT);
        return yt != null && yt.getParent() == decor;
    }

    /**
     * The back button is hidden, and the OSD and touch handling are attached, before focus moves
     * to the shell. The shell can be null on the YouTube paths, in which case refocusFullscreen
     * looks it up again.
     */
    private static void onEnteredFullscreen(Activity a, ViewGroup shell) {
        // Tira o foco da página antes de focar a OSD
        suppressPageFocus(a, false);
        hideBackButton(a);
        GameMatchOsdHelper.onEnterFullscreen(a, shell);
        PlayerTouchHelper.attachGamePlayer(a);
        if (shell != null) {
            shell.setFocusable(true);
            shell.setFocusableInTouchMode(true);
            shell.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        refocusFullscreen(a);
    }

    /**
     * Mirrors entering: the OSD is torn down, page focus is unblocked, the controls are
     * re-enabled, and focus goes to the page's primary entry.
     */
    private static void onExitedFullscreen(Activity a) {
        GameMatchOsdHelper.onExitFullscreen(a);
        hideBackButton(a);
        suppressPageFocus(a, true);
        ensurePageControls(a);
        GameMatchDetailsFocusHelper.focusPrimaryEntry(a);
    }

    /**
     * Makes the same seven controls focusable as suppressPageFocus(true), and additionally makes
     * the fullscreen button clickable and enabled again.
     */
    private static void ensurePageControls(Activity a) {
        setFocusable(a, ID_MD_BTN_FULL, true);
        setFocusable(a, ID_MD_BTN_CHANGE, true);
        setFocusable(a, ID_MD_BTN_YOUTUBE, true);
        setFocusable(a, ID_TAB_DET, true);
        setFocusable(a, ID_TAB_ESC, true);
        setFocusable(a, ID_TAB_STAT, true);
        setFocusable(a, ID_TAB_CLASS, true);
        View full = a.findViewById(ID_MD_BTN_FULL);
        if (full != null) {
            full.setClickable(true);
            full.setEnabled(true);
        }
    }

    /**
     * Prefers the remembered shell because it is the view actually placed in the decor.
     */
    private static void refocusFullscreen(Activity a) {
        ViewGroup shell = sExpandedShell;
        if (shell == null) {
            shell = findPlayerShell(a.findViewById(ID_MD_PLAYER));
        }
        if (shell != null) {
            shell.setFocusable(true);
            shell.setFocusableInTouchMode(true);
            shell.requestFocus();
        }
    }

    /** Liga/desliga o foco dos controles da página (false em fullscreen). */
    private static void suppressPageFocus(Activity a, boolean restore) {
        // With restore false, the page root blocks all its descendants from focus, so no page
        // control can take focus even if it stays focusable.
        View root = a.findViewById(ID_MD_ROOT);
        if (root != null) {
            root.setFocusable(restore);
            root.setFocusableInTouchMode(restore);
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).setDescendantFocusability(
                        restore ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                                : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        setFocusable(a, ID_MD_BTN_FULL, restore);
        setFocusable(a, ID_MD_BTN_CHANGE, restore);
        setFocusable(a, ID_MD_BTN_YOUTUBE, restore);
        setFocusable(a, ID_TAB_DET, restore);
        setFocusable(a, ID_TAB_ESC, restore);
        setFocusable(a, ID_TAB_STAT, restore);
        setFocusable(a, ID_TAB_CLASS, restore);
    }

    /**
     * IDs missing from the current layout are skipped.
     */
    private static void setFocusable(Activity a, int id, boolean on) {
        View v = a.findViewById(id);
        if (v == null) {
            return;
        }
        v.setFocusable(on);
        v.setFocusableInTouchMode(on);
    }

    /**
     * Returns the player view's parent; a null player view fails the instanceof check and gives
     * null.
     */
    private static ViewGroup findPlayerShell(View playerView) {
        if (!(playerView instanceof View)) {
            return null;
        }
        return playerView.getParent() instanceof ViewGroup
                ? (ViewGroup) playerView.getParent() : null;
    }

    /**
     * Detaches the child from any other parent first. A child already under the decor is left
     * where it is, so repeated calls add nothing.
     */
    private static void moveToDecor(ViewGroup decor, View child) {
        ViewGroup p = child.getParent() instanceof ViewGroup
                ? (ViewGroup) child.getParent() : null;
        if (p != null && p != decor) {
            p.removeView(child);
        }
        if (child.getParent() != decor) {
            decor.addView(child, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private static void applyImmersive(View decor) {
        decor.setSystemUiVisibility(IMMERSIVE);
    }

    private static void clearImmersive(View decor) {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Called on enter, on exit and in syncState's non-fullscreen branch, so the back button stays
     * hidden in every state.
     */
    private static void hideBackButton(Activity a) {
        View back = a.findViewById(ID_MD_BTN_BACK);
        if (back != null) {
            back.setVisibility(View.GONE);
            back.setFocusable(false);
            back.setFocusableInTouchMode(false);
        }
    }

    /**
     * Original parent and layout params of the moved shell, used to put it back on exit.
     */
    private static final class RestoreInfo {
        final ViewGroup parent;
        final ViewGroup.LayoutParams params;

        RestoreInfo(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
        }
    }
}

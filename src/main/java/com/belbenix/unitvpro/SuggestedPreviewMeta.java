/*
 * Holds the text of a suggested preview's metadata row and an HD flag. Null strings become empty
 * strings, so callers test isEmpty without null checks.
 */
package com.belbenix.unitvpro;

public final class SuggestedPreviewMeta {
    public final String metaLine;
    public final String genresLine;
    public final String ageLabel;
    public final boolean showHd;

    public SuggestedPreviewMeta(String metaLine, String genresLine, String ageLabel, boolean showHd) {
        this.metaLine = metaLine == null ? "" : metaLine;
        this.genresLine = genresLine == null ? "" : genresLine;
        this.ageLabel = ageLabel == null ? "" : ageLabel;
        this.showHd = showHd;
    }

    /**
     * showHd does not count here, so a meta with only the HD flag counts as empty.
     */
    public boolean hasVisibleContent() {
        return !metaLine.isEmpty() || !genresLine.isEmpty() || !ageLabel.isEmpty();
    }
}

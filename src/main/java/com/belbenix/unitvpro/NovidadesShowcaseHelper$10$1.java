/*
 * Deferred task that calls NovidadesShowcaseHelper.access$2800 with the activity, scroll view,
 * card, slot and immediate flag held by its NovidadesShowcaseHelper$10, passing false last.
 */
package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$10$1 implements Runnable {
    final NovidadesShowcaseHelper$10 outer;

    NovidadesShowcaseHelper$10$1(NovidadesShowcaseHelper$10 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$2800(this.outer.val$activity, this.outer.val$scroll, this.outer.val$card,
                this.outer.val$cardSlot, this.outer.val$immediate, false);
    }
}

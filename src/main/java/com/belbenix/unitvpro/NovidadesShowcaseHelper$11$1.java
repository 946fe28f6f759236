/*
 * Deferred task that passes the activity, scroll view, card, slot and immediate flag of its
 * NovidadesShowcaseHelper$11 to NovidadesShowcaseHelper.access$3000, with false as final argument.
 */
package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$11$1 implements Runnable {
    final NovidadesShowcaseHelper$11 outer;

    NovidadesShowcaseHelper$11$1(NovidadesShowcaseHelper$11 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$3000(this.outer.val$activity, this.outer.val$scroll, this.outer.val$card,
                this.outer.val$cardSlot, this.outer.val$immediate, false);
    }
}

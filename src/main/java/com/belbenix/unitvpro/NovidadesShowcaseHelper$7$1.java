/*
 * Deferred task that passes the activity, scroll view, card, slot and immediate flag of its
 * NovidadesShowcaseHelper$7 to NovidadesShowcaseHelper.access$1100, with false as final argument.
 */
package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$7$1 implements Runnable {
    final NovidadesShowcaseHelper$7 outer;

    NovidadesShowcaseHelper$7$1(NovidadesShowcaseHelper$7 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$1100(this.outer.val$activity, this.outer.val$scroll, this.outer.val$card,
                this.outer.val$cardSlot, this.outer.val$immediate, false);
    }
}

/*
 * Deferred task that passes the activity, scroll view, card, slot and immediate flag of its
 * NovidadesShowcaseHelper$6 to NovidadesShowcaseHelper.access$1000, with false as final argument.
 */
package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$6$1 implements Runnable {
    final NovidadesShowcaseHelper$6 outer;

    NovidadesShowcaseHelper$6$1(NovidadesShowcaseHelper$6 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$1000(this.outer.val$activity, this.outer.val$scroll, this.outer.val$card,
                this.outer.val$cardSlot, this.outer.val$immediate, false);
    }
}

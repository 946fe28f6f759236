/*
 * Deferred task that passes the activity, scroll view, card, slot and immediate flag of its
 * NovidadesShowcaseHelper$12 to NovidadesShowcaseHelper.access$3100, with false as final argument.
 */
package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$12$1 implements Runnable {
    final NovidadesShowcaseHelper$12 outer;

    NovidadesShowcaseHelper$12$1(NovidadesShowcaseHelper$12 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$3100(this.outer.val$activity, this.outer.val$scroll, this.outer.val$card,
                this.outer.val$cardSlot, this.outer.val$immediate, false);
    }
}

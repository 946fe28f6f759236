package com.belbenix.unitvpro;

import com.belbenix.unitvpro.stubs.StandIns;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Loads the Xtream stand-in's catalogue into DataHolder the way a finished login leaves it. */
final class StandInCatalogue {
    private StandInCatalogue() {
    }

    static void load() throws InterruptedException {
        DataRepository repo = UnitVApp.getInstance().getRepository();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                repo.preloadAllDataSequentially(StandIns.xtreamUrl(), StandIns.user(), StandIns.pass(),
                        (done, total) -> Unit.INSTANCE, cont));
    }
}

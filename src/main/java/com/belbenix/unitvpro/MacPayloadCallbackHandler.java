/*
 * Copies the response handed to a proxied one-argument callback into the payload held in
 * holder[0], then releases the latch so the waiting thread can read that payload.
 */
package com.belbenix.unitvpro;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

class MacPayloadCallbackHandler implements InvocationHandler {
    final SplashMacGateHelper.MacPayload[] holder;
    final CountDownLatch latch;

    MacPayloadCallbackHandler(SplashMacGateHelper.MacPayload[] holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if ("invoke".equals(method.getName()) && args != null && args.length == 1) {
            SplashMacGateHelper.fillMacPayloadFromResponse(this.holder[0], args[0]);
        }
        // The latch is counted down on every call, not only on the response call, so a waiter is
        // not held up by other proxy methods.
        this.latch.countDown();
        try {
            // Returns the Kotlin Unit singleton so a Kotlin caller gets its expected value, or
            // null when that class cannot be loaded.
            return Class.forName("kotlin.Unit").getField("INSTANCE").get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}

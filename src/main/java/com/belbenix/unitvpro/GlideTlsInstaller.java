/*
 * Replaces Glide's GlideUrl-to-InputStream loader with an OkHttpUrlLoader built on the client from
 * OkHttpTlsHelper, using reflection throughout. A volatile flag with double-checked locking makes
 * concurrent calls install at most once. The flag is set only after replace succeeds, so a null
 * client or any failure leaves later calls free to retry.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import java.io.InputStream;

/** Registra OkHttpUrlLoader sem acoplar o APK ao artefacto glide-integration-okhttp3. */
public final class GlideTlsInstaller {

    private static final String TAG = "GlideTls";

    private static volatile boolean installed;

    private GlideTlsInstaller() { }

    public static void install(Context context) {
        if (installed || context == null) {
            return;
        }
        synchronized (GlideTlsInstaller.class) {
            if (installed) {
                return;
            }
            try {
                Object client = OkHttpTlsHelper.getApiClient();
                // Returns without setting the flag, so a later call tries again once a client
                // exists.
                if (client == null) {
                    return;
                }
                Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
                Object glide = glideClass.getMethod("get", Context.class).invoke(null, context);
                Object registry = glide.getClass().getMethod("getRegistry").invoke(glide);
                Class<?> glideUrlClass = Class.forName("com.bumptech.glide.load.model.GlideUrl");
                Class<?> inputStreamClass = InputStream.class;
                Class<?> factoryClass = Class.forName(
                        "com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader$Factory");
                // The client is passed as an okhttp3.Call.Factory to the factory's constructor.
                Object factory = factoryClass
                        .getConstructor(Class.forName("okhttp3.Call$Factory"))
                        .newInstance(client);
                // replace drops the loaders Glide already has for the GlideUrl and InputStream
                // pair and uses only this factory.
                registry.getClass()
                        .getMethod("replace", Class.class, Class.class, Class.forName(
                                "com.bumptech.glide.load.model.ModelLoaderFactory"))
                        .invoke(registry, glideUrlClass, inputStreamClass, factory);
                installed = true;
            } catch (ClassNotFoundException e) {
                // Dependência opcional ausente.
            } catch (Throwable t) {
            }
        }
    }
}

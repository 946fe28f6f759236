/*
 * Supplies one shared OkHttp client, returned as a plain Object and both found and built through
 * reflection. getApiClient first asks the app's network manager for its client. Failing that, it
 * builds a local one with the compat socket factory from LegacySslHelper, the platform default
 * trust manager, and 12 s connect and 20 s read timeouts. The first non-null client is cached in a
 * volatile field and returned on every later call.
 */
package com.belbenix.unitvpro;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class OkHttpTlsHelper {
    
    /**
     * Holds the first non-null client obtained. It is volatile so that a value written on one
     * thread is seen by others.
     */
    private static volatile Object sCachedClient;
    
    private OkHttpTlsHelper() {}
    
    public static Object getApiClient() {
        if (sCachedClient != null) return sCachedClient;
        
        // Tenta pegar o client do NetworkManager primeiro
        Object client = tryNetworkManagerClient();
        if (client != null) {
            sCachedClient = client;
            return client;
        }
        
        // Fallback: client local com SSL compat
        client = buildLocalClient();
        // A null from the local build is not cached, so the next call tries both sources again.
        if (client != null) {
            sCachedClient = client;
        }
        return client;
    }
    
    /**
     * Calls UnitVApp.getInstance(), then getNetworkManager(), then getOkHttpClient() on the
     * returned object, all by reflection. A null at any step, or any Throwable such as a missing
     * class or method or an exception inside a call, yields null.
     */
    private static Object tryNetworkManagerClient() {
        try {
            Class<?> appClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            java.lang.reflect.Method getInstance = appClass.getMethod("getInstance");
            Object app = getInstance.invoke(null);
            if (app == null) return null;
            
            java.lang.reflect.Method getNM = appClass.getMethod("getNetworkManager");
            Object nm = getNM.invoke(app);
            if (nm == null) return null;
            
            java.lang.reflect.Method getClient = nm.getClass().getMethod("getOkHttpClient");
            return getClient.invoke(nm);
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Configures an OkHttpClient.Builder by reflection. Any failure, including OkHttp being absent
     * or the trust-manager lookup throwing, returns null instead of a partly configured client.
     */
    private static Object buildLocalClient() {
        try {
            Class<?> builderClass = Class.forName("okhttp3.OkHttpClient$Builder");
            Object builder = builderClass.newInstance();
            
            // SSL com compat layer
            SSLSocketFactory compatFactory = LegacySslHelper.createCompatSocketFactory();
            X509TrustManager trustManager = defaultTrustManager();
            // The two-argument sslSocketFactory overload is used, so the trust manager is passed
            // together with the factory.
            builderClass.getMethod("sslSocketFactory", SSLSocketFactory.class, X509TrustManager.class)
                       .invoke(builder, compatFactory, trustManager);
            
            // Timeouts compat
            builderClass.getMethod("connectTimeout", long.class, TimeUnit.class)
                       .invoke(builder, 12L, TimeUnit.SECONDS);
            builderClass.getMethod("readTimeout", long.class, TimeUnit.class)
                       .invoke(builder, 20L, TimeUnit.SECONDS);
            
            return builderClass.getMethod("build").invoke(builder);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Initialising with a null KeyStore makes the factory use the platform's default trusted
     * certificates, and the first X509TrustManager it offers is returned. If there is none, the
     * exception reaches buildLocalClient, which turns it into null.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }
}

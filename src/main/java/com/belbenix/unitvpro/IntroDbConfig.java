/*
 * Holds constant request base strings and an authorization header value for a remote media API.
 */
package com.belbenix.unitvpro;

public class IntroDbConfig {
    public static final String API_BASE = "https://api.theintrodb.org/v2/media?";

    public static final String AUTHORIZATION =
            "Bearer YOUR_INTRODB_API_KEY";

    public static final String LEGACY_API_BASE = "https://api.introdb.app/segments?";
}

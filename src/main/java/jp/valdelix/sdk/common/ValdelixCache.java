/*
 * Stores values in a static ConcurrentHashMap, each paired with an absolute expiry time in
 * milliseconds. Stale entries are dropped lazily, only when a key is read, overwritten or removed,
 * or when everything is cleared.
 */
package jp.valdelix.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * メモリ上のキャッシュ（HTTPコールバックのスレッドからも使われます）。寿命は秒で、
 * 期限切れや未登録のキーは null を返します。値 null の登録はそのキーを消します。
 */
public class ValdelixCache {

    /** 寿命を指定しない登録の寿命（秒）。 */
    private static final long DEFAULT_LIFETIME = 60L * 60;

    /**
     * entry[0] holds the value and entry[1] its expiry as a Long in epoch milliseconds.
     */
    private static final Map<String, Object[]> cache = new ConcurrentHashMap<>();

    public static Object getCache(String key) {
        Object[] entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        // An entry whose expiry equals the current millisecond still counts as live.
        if ((Long) entry[1] < System.currentTimeMillis()) {
            // The two-argument remove deletes only if the key still maps to this expired entry, so
            // a value stored meanwhile by another thread survives.
            cache.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public static void setCache(String key, Object value) {
        setCache(key, value, DEFAULT_LIFETIME);
    }

    public static void setCache(String key, Object value, long lifetimeSeconds) {
        if (value == null) {
            cache.remove(key);
        } else {
            // With the default 3600 seconds the expiry is now plus 3,600,000 ms. A lifetime of 0
            // expires as soon as the clock moves past now.
            cache.put(key, new Object[] { value, System.currentTimeMillis() + lifetimeSeconds * 1000L });
        }
    }

    public static void removeAllCache() {
        cache.clear();
    }
}

/*
 * Host platform stand-in: one in-memory cache per application; a value stays until its time is up.
 */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, Object[]> values = new HashMap<>();

            @Override
            public synchronized void put(String key, Object value, int timeoutSeconds) {
                values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }
        });
    }
}

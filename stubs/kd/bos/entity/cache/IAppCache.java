/*
 * Host platform stand-in: an application's cache of values by key.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value, int timeoutSeconds);
}

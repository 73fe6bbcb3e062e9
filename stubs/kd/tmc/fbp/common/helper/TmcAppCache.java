/*
 * Replacement of the shared treasury base library: the host's application cache (AppCache) of an
 * app, per business object and region.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {

    public static IAppCache get(String appId, String bizObject, String region) {
        return AppCache.get(appId + "_" + bizObject + "_" + region);
    }
}

package com.privinor.popularsong2017;

/**
 * The activity keeps a reference to a cache load only while the cache service is connected; the
 * load itself is done by AudioCacheLoader.
 */
final class CacheLoadTask {
}

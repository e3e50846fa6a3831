package com.velvanix.dnstunnelproxy

/**
 * @property maxCacheSize The maximum cache size.
 * @property cacheCountAfterCleanup How many entries are still cached after cache cleaning
 */
data class CacheStrategy(val maxCacheSize: Int, val cacheCountAfterCleanup: Int = (maxCacheSize * 0.8).toInt()){

    /**
     * By default, cleanup keeps 80% of the maximum, rounded down: 100 gives 80, 7 gives 5. An
     * equal value is allowed.
     */
    init {
        if(cacheCountAfterCleanup > maxCacheSize) throw IllegalArgumentException("The amount of cached entries after cleaning must be lower or equal to the maximum cache size.")
    }
}

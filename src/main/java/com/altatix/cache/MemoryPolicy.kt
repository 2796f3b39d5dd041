package com.altatix.cache

/** How much a cache may keep: at most [maxEntries] values, weighing at most [maxWeight] in all. */
data class MemoryPolicy(
    val maxEntries: Int,
    val maxWeight: Long,
)

/*
 * Holds a JVM library's tool, name and non-null version string.
 */
package com.altatix.library

data class JvmLibrary(
    val tool: String,
    val name: String,
    val version: String,
)

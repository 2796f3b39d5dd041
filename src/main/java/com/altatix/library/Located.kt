/*
 * Pairs a list of found libraries with an optional hint.
 */
package com.altatix.library

data class Located(
    val libraries: List<FoundLibrary>,
    val hint: String? = null,
) {
    companion object {
        /**
         * Shared empty result with no libraries and a null hint.
         */
        val NONE = Located(emptyList())
    }
}

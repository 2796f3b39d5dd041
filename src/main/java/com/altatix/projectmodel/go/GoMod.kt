package com.altatix.projectmodel.go

/** The directives of a go.mod file, from both the one-line and the block form. */
class GoMod(text: String) {

    /** One directive: [words] are the words after its keyword, comments left out. */
    data class Directive(val words: List<String>)

    /** Every directive with its keyword, in file order. */
    private val entries: List<Pair<String, Directive>> = buildList {
        // The keyword of the `keyword ( … )` block being read, null outside one.
        var block: String? = null
        for (line in text.lines().map { it.substringBefore("//").trim() }) {
            when {
                line.isEmpty() -> continue
                block != null && line == ")" -> block = null
                block != null -> add(block to Directive(line.split(whitespace)))
                line.endsWith("(") -> block = line.removeSuffix("(").trim()
                else -> line.split(whitespace).let { add(it.first() to Directive(it.drop(1))) }
            }
        }
    }

    /** Every directive named [name], such as "require", in file order. */
    fun directives(name: String): List<Directive> = entries.filter { it.first == name }.map { it.second }

    private companion object {
        val whitespace = Regex("\\s+")
    }
}

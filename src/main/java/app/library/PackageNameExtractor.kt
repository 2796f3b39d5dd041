package app.library

import kotlin.sequences.firstOrNull

/**
 * Best-effort extraction of the `Package(name: "...")` literal from a
 * `Package.swift` manifest.
 *
 * Walks the swift syntax tree for the `Package(name: "…")` call's value
 * argument; returns null if any structural piece is missing, if the name
 * is interpolated or empty, or if parsing fails.
 */
object PackageNameExtractor {

    fun extractPackageName(input: String): String? {
        return try {
            val tree = SyntaxParser.parse("swift", input)
            // Walk all call_expression nodes and pick the first whose
            // callee is a simple_identifier "Package".
            val packageCall = tree.root.walk().firstOrNull { n ->
                n.nodeType == "call_expression" &&
                    n.children.firstOrNull()?.let {
                        // Only a callee whose first child is a bare simple_identifier matches, so
                        // a qualified callee is skipped.
                        it.nodeType == "simple_identifier" &&
                            tree.text(it) == "Package"
                    } == true
            } ?: return null
            // call_suffix > value_arguments > value_argument[name=name] > value
            val callSuffix = packageCall.findDescendant("call_suffix") ?: return null
            val valueArgs = callSuffix.findDescendant("value_arguments") ?: return null
            // Takes the first argument labelled `name`; unlabelled arguments never match.
            val nameArg = valueArgs.children.firstOrNull { va ->
                va.nodeType == "value_argument" &&
                    va.childNamed("name")?.let { tree.text(it) } == "name"
            } ?: return null
            val value = nameArg.childNamed("value") ?: return null
            // line_string_literal > line_str_text
            val lit = value.takeIf { it.nodeType == "line_string_literal" } ?: return null
            // Bail on interpolated strings — anything with `\(…)` in
            // the name is too dynamic to extract a single label.
            if (lit.children.any { it.nodeType == "interpolated_expression" }) return null
            // Only line_str_text children are joined, so any other child node type is left out;
            // pieces "My" and "Lib" give "MyLib", and a literal with no text gives null.
            lit.children
                .filter { it.nodeType == "line_str_text" }
                .joinToString(separator = "") { tree.text(it) }
                .ifEmpty { null }
        } catch (_: Throwable) {
            // Any Throwable, parser failures included, becomes null, so callers see only a name or
            // null.
            null
        }
    }
}

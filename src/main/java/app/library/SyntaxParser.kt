package app.library

import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterSwift

/** Syntax trees of source text, parsed by tree-sitter. */
object SyntaxParser {

    /** Parses [text] as [language]; "swift" is the one language known. */
    fun parse(language: String, text: String): Tree {
        val grammar = when (language) {
            "swift" -> TreeSitterSwift()
            else -> throw IllegalArgumentException("No parser for $language")
        }
        // The tree outlives its parser, which is freed at once.
        return TSParser().use { parser ->
            parser.setLanguage(grammar)
            Tree(parser.parseString(null, text), text.toByteArray())
        }
    }

    /** A parsed text; [bytes] are its UTF-8 bytes, which the nodes' offsets count. */
    class Tree(private val tree: TSTree, private val bytes: ByteArray) {
        val root: Node get() = Node(tree.rootNode)

        /** The source text of [node]. */
        fun text(node: Node): String =
            String(bytes, node.node.startByte, node.node.endByte - node.node.startByte)
    }

    /** One node of a tree. */
    class Node(internal val node: TSNode) {
        val nodeType: String get() = node.type

        /** Every child, named or not, in order. */
        val children: List<Node> get() = (0 until node.childCount).map { Node(node.getChild(it)) }

        /** This node and every node below it, in document order. */
        fun walk(): Sequence<Node> = sequence {
            yield(this@Node)
            for (child in children) yieldAll(child.walk())
        }

        /** The first node below this one of [type], or null. */
        fun findDescendant(type: String): Node? = walk().drop(1).firstOrNull { it.nodeType == type }

        /** The child under the field [field], or null. */
        fun childNamed(field: String): Node? = node.getChildByFieldName(field).takeUnless { it.isNull }?.let(::Node)
    }
}

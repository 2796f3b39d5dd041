package app.library

import java.nio.file.Path
import kotlin.comparisons.compareValues
import kotlin.io.path.name

/**
 * Falls back to comparing the paths' file names when the primary comparator sees a tie.
 */
class TieBreakComparator(private val primary: Comparator<Path>) : Comparator<Path> {
  override fun compare(a: Path, b: Path): Int {
    val byPrimary = primary.compare(a, b)
    // Equal names give 0, so a stable sort keeps their input order.
    return if (byPrimary != 0) byPrimary else compareValues(a.name, b.name)
  }
}

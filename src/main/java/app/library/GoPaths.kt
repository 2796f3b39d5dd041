package app.library

import java.io.File
import java.nio.file.Path

/** Where the Go tool keeps its files, read from the environment as the go command does. */
class GoPaths(
    private val home: Path,
    private val environment: Map<String, String>,
) {
    /**
     * The module cache: `$GOMODCACHE`, else `pkg/mod` under the first `$GOPATH` entry, else
     * `~/go/pkg/mod`.
     */
    fun modCache(): Path {
        environment["GOMODCACHE"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        val goPath = environment["GOPATH"]?.split(File.pathSeparatorChar)?.first()?.takeIf { it.isNotBlank() }
        return (goPath?.let { Path.of(it) } ?: home.resolve("go")).resolve("pkg/mod")
    }
}

package example

import com.altatix.client.Json
import com.altatix.library.DefaultLibraryManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Lists the libraries under the folder named by the first argument and prints them as JSON; with
 * a second argument, also prints the library files whose names match it.
 */
fun main(args: Array<String>) = runBlocking {
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    // The caller's part: the folder's files, no JVM libraries, and the file URI as the open URL.
    val names = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.toList()
    }
    val manager = DefaultLibraryManager(scanner = { emptyList() }, pathFormatter = { uri, _ -> uri })
    println(Json.mapper.writeValueAsString(manager.listLibraries(root, names)))
    if (args.size > 1) println(Json.mapper.writeValueAsString(manager.searchNames(root, names, args[1], null)))
}

/*
 * Declares asynchronous library-backend operations: listing libraries under a root path, browsing
 * and opening files by library id, looking one up by ecosystem, name and version, searching names
 * or text, and clearing a cache.
 */
package app.library;

import com.altatix.client.library.LibrariesResponse;
import com.altatix.client.library.LibraryEntriesResponse;
import com.altatix.client.library.LibraryOpenResponse;
import com.altatix.client.library.LibraryResponse;
import com.altatix.client.library.LibrarySearchResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Suspend‑style contract for the library backend.
 *
 * <p>Each method takes a {@link Continuation} that receives its result.</p>
 */
public interface LibraryService {

  /**
   * Every method here returns either its response directly or Kotlin's COROUTINE_SUSPENDED marker,
   * in which case the result arrives later through $completion.
   */
  Object listLibraries(Path root, List<String> names, Continuation<? super LibrariesResponse> $completion);

  Object listEntries(String libraryId, String folder, Continuation<? super LibraryEntriesResponse> $completion);

  Object openFile(String libraryId, String name, Continuation<? super LibraryOpenResponse> $completion);

  Object getLibrary(Path root, List<String> names, String ecosystem, String name, String version, Continuation<? super LibraryResponse> $completion);

  Object searchNames(Path root, List<String> names, String query, String libraryId, Continuation<? super LibrarySearchResponse> $completion);

  Object searchText(Path root, List<String> names, String query, String libraryId, Continuation<? super LibrarySearchResponse> $completion);

  /**
   * Completes with kotlin.Unit, so callers learn only of success or failure.
   */
  Object clearCache(Path path, Continuation<? super kotlin.Unit> $completion);
}

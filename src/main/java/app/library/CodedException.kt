package app.library

/**
 * A [RuntimeException] carrying an integer [code] next to its message.
 */
class CodedException(
    val code: Int,
    override val message: String,
) : RuntimeException(message)

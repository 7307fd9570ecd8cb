package fleet.gradle.workspace

/**
 * Every proper prefix of the markers outside a log: a chunk that ends in one is held back.
 */
private val prefixes: List<String> =
  listOf("<ijLog>", "<ijLogEol/>").flatMap { marker -> (1 until marker.length).map { marker.take(it) } }.distinct()

private fun String.removeStartingLineEndings(): String = trimStart('\r', '\n')

/**
 * Stateful, so use one instance per output stream: the buffer and flags carry over from one chunk
 * to the next.
 */
class GradleLogParser {
  /**
   * Unconsumed text: either a possible partial marker outside a log, or the log body read so far
   * inside one.
   */
  private var buffer = ""
  private var insideLog = false
  private var eol = false

  // Gradle sometimes splits the output in the wrong spot, so it's best to always expect more input.
  // For example, the output can arrive in chunks such as:
  // 1. ijLog>
  // 2. <ijLogEo
  // 3. l/>
  // In this case, GradleLogParser should be aware that the previous chunk ended within the XML tag,
  // but more input still needs to be parsed.
  fun processChunk(chunk: String): GradleLogParserOutput {
    val events = mutableListOf<GradleTestEvent>()
    val output = StringBuilder()
    var currentChunk = chunk
    while (currentChunk.isNotEmpty()) {
      // After EOL, later chunks are passed through verbatim with no parsing.
      if (eol) return GradleLogParserOutput(emptyList(), currentChunk)
      if (insideLog) {
        val currentSegment = buffer + currentChunk
        // Buffer plus chunk is searched so that a closing tag split across chunks is still found.
        val endIndex = currentSegment.indexOf("</ijLog>")
        if (endIndex >= 0) {
          buffer = ""
          insideLog = false
          events.add(currentSegment.substring(0, endIndex).toGradleTest())
          currentChunk = currentSegment.substring(endIndex + "</ijLog>".length)
          currentChunk = currentChunk.removeStartingLineEndings()
        }
        else {
          buffer = currentSegment
          currentChunk = ""
        }
      }
      else {
        val currentSegment = buffer + currentChunk
        val startIndex = currentSegment.indexOf("<ijLog>")
        if (startIndex == -1) {
          // the segment may end with a part of a marker; an EOL is only recognized
          // when the EOL marker appears after some output
          val eofIndex = currentSegment.indexOf("<ijLogEol/>")
          if (eofIndex > 0) {
            eol = true
            output.append(currentSegment.substring(0, eofIndex))
            output.append(currentSegment.substring(eofIndex + "<ijLogEol/>".length).removeStartingLineEndings())
            currentChunk = ""
          }
          else {
            // A trailing piece matching one of prefixes is held back rather than emitted, since it
            // may begin a marker.
            buffer = currentSegment.findSuffix()
            output.append(currentSegment.subSequence(0, currentSegment.length - buffer.length))
            currentChunk = ""
          }
        }
        else {
          output.append(currentSegment.subSequence(0, startIndex))
          insideLog = true
          buffer = ""
          currentChunk = currentSegment.substring(startIndex + "<ijLog>".length)
        }
      }
    }
    // Output that is only whitespace between events, such as newlines, is dropped.
    return if (events.isNotEmpty() && output.isBlank()) GradleLogParserOutput(events, "") else GradleLogParserOutput(events, output.toString())
  }

  private fun String.findSuffix(): String =
    prefixes.firstOrNull {
      this.endsWith(it)
    } ?: ""
}

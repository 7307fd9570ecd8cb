// Stand-in for the host editor's logger: writes to standard error and counts what it wrote.
package fleet.util.logging

import java.util.concurrent.atomic.AtomicInteger

class Logger(private val name: String) {
  fun warn(message: () -> Any?) = log("WARN", message())

  fun error(t: Throwable?, message: () -> Any?) = log("ERROR", "${message()}: $t")

  private fun log(level: String, text: Any?) {
    System.err.println("$level [$name] $text")
    records.incrementAndGet()
  }

  companion object {
    /** How many records were written, so that the host can wait for one. */
    val records = AtomicInteger()
  }
}

inline fun <reified T> logger() = Logger(T::class.java.name)

// Stand-in for the host editor's logger.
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
    val records = AtomicInteger()
  }
}

inline fun <reified T> logger() = Logger(T::class.java.name)

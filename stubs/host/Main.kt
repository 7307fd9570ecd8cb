// The host's part: the command line that loads the plug-in and runs one job as the editor would.
package host

import fleet.api.ImportNotification
import fleet.gradle.common.GradleTasksCache
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

fun main(args: Array<String>) = runBlocking<Unit> {
  if (args.size < 2) return@runBlocking println("usage: run|debug|launch|debug-launch|discover|anything|tasks <folder> [words...]")
  val folder = Editor.localAddress(args[1])
  val words = args.drop(2)
  when (args[0]) {
    "run", "debug" -> Editor.runGradle(folder, words, debug = args[0] == "debug")
    "launch", "debug-launch" -> Editor.launchGradle(folder, words, debug = args[0] == "debug-launch")
    "discover" -> Editor.discover(folder).map { Path.of(folder.path.joinToString()).relativize(Path.of(it.path.joinToString())) }
      .sorted().ifEmpty { listOf("No Gradle build script found") }.forEach(::println)
    "anything" -> Editor.runAnything(folder, words.first(), words.drop(1))
    "tasks" -> {
      val root = Editor.requestTasks(folder)
      val cache = GradleTasksCache.byProjectRoot(root) ?: return@runBlocking println("No task list stored")
      cache.tasks.forEach(::println)
      Editor.autoImport.publish(ImportNotification(folder, "GRADLE", hasPendingChanges = true))
      println("Task list after a Gradle change notification: ${if (Editor.tasksCacheGone(root)) "gone" else "still there"}")
    }
  }
}

// The host's part: the command-line entry that loads the plug-in and runs one job as the editor would.
package host

import fleet.api.ImportNotification
import fleet.gradle.common.GradleTasksCache
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

private const val USAGE = """usage: <job> <folder> [words...]
  run|debug <folder> <tasks/options>          run-task launcher
  launch|debug-launch <folder> <tasks/options> v2 CLI launcher
  discover <folder>                            Gradle project directories
  anything <folder> gradle <tasks/options>     Run Anything
  tasks <folder>                               cached task list, then a Gradle change notification"""

fun main(args: Array<String>) = runBlocking<Unit> {
  if (args.size < 2) return@runBlocking println(USAGE)
  val folder = Editor.localAddress(args[1])
  val words = args.drop(2)
  when (args[0]) {
    "run", "debug" -> Editor.runGradle(folder, words, debug = args[0] == "debug")
    "launch", "debug-launch" -> Editor.launchGradle(folder, words, debug = args[0] == "debug-launch")
    "discover" -> Editor.discover(folder).map { Path.of(args[1]).toAbsolutePath().normalize().relativize(Path.of(it.path.joinToString())) }
      .sorted().ifEmpty { listOf("No Gradle build script found") }.forEach(::println)
    "anything" -> Editor.runAnything(folder, words.first(), words.drop(1))
    "tasks" -> {
      val root = Editor.requestTasks(folder)
      val cache = GradleTasksCache.byProjectRoot(root) ?: return@runBlocking println("No task list stored")
      cache.tasks.forEach(::println)
      Editor.autoImport.publish(ImportNotification(folder, "GRADLE", hasPendingChanges = true))
      println("Task list after a Gradle change notification: ${if (Editor.tasksCacheGone(root)) "gone" else "still there"}")
    }
    else -> println(USAGE)
  }
}

// The host's part, standing in for the editor: loads the plug-in and does for each job what the editor would do.
package host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.AutoImportApi
import fleet.api.AutoImportService
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.debug.v2.regularDebugTaskLauncherModifier
import fleet.gradle.common.GradleLauncherParams
import fleet.gradle.common.GradleTasksCache
import fleet.gradle.common.GradleTasksRequestEntity
import fleet.gradle.common.gradleLauncherID
import fleet.gradle.protocol.GradleRunTask
import fleet.gradle.workspace.GradleLauncherEntityTypeProvider
import fleet.gradle.workspace.GradleWorkspacePlugin
import fleet.java.common.javaHomeFlow
import fleet.java.workspace.v2.appStartedObservers
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.smartMode.workspace.api.projectConfigurators
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.logging.Logger
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.WorkspaceRunAnythingProviderEntity
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import fleet.workspace.run.api.test.testNodeReplacers
import fleet.workspace.run.api.v2.CliLaunchScope
import fleet.workspace.run.api.v2.FinishReason
import fleet.workspace.run.api.v2.LaunchTask
import fleet.workspace.run.api.v2.StatusHandler
import fleet.workspace.run.api.v2.TaskLauncher
import fleet.workspace.run.api.v2.cliTaskLaunchers
import fleet.workspace.run.api.v2.launcherModifiers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** What a run printed, its exit code, and its test tree when an output processor filled one. */
class RunResult(val exitCode: Int, val console: Console, val tree: TestTreeEntity? = null)

/** Prints a run's output and keeps it; for a debugged run, the debugger watches it. */
class Console(debug: Boolean) {
  val text = StringBuilder()
  val debugger = if (debug) Debugger() else null

  fun write(chunk: String) {
    print(chunk)
    text.append(chunk)
    debugger?.watch(chunk)
  }
}

object Editor {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val autoImport = AutoImportService()

  init {
    Db.types += GradleLauncherEntityTypeProvider.entityTypes
    AutoImportApi.new { it[AutoImportApi.apiAttr] = autoImport }
    loadPlugin(GradleWorkspacePlugin, scope)
  }

  fun localAddress(path: String) = FileAddress("local", ProtocolPath(Path.of(path).toAbsolutePath().normalize().toString()))

  private fun gradleRunTask(words: List<String>) = words.partition { !it.startsWith("-") }.let { (tasks, args) -> GradleRunTask(tasks, args) }

  suspend fun runGradle(folder: FileAddress, words: List<String>, debug: Boolean = false) =
    run(RunTask(GradleRunTask.LEGACY_TYPE, folder, gradleRunTask(words), debug = debug))

  suspend fun launchGradle(folder: FileAddress, words: List<String>, debug: Boolean = false) =
    launch(LaunchTask(gradleLauncherID, GradleLauncherParams(gradleRunTask(words), javaHomeFlow(folder).first()), folder, debug = debug))

  fun testTree(type: String) = TestTreeEntity(testNodeReplacers[type]?.invoke())

  /** Runs a run task: its type's preprocessors, its launcher, then its output through the output processors. */
  suspend fun run(task: RunTask): RunResult {
    var runTask = task.copy(debug = task.debug && entity(DebugSupportEntity.typeAttr, task.type) != null)
    for (preprocessor in entities(RunTaskPreprocessor.typeAttr, runTask.type)) runTask = preprocessor.preprocess(runTask)
    val output = entities(RunTaskLauncher.typeAttr, runTask.type).first().launch(runTask)
    val processors = entities(RunTaskOutputProcessor.typeAttr, runTask.type).filterIsInstance<AbstractTestOutputProcessor<*>>()
      .filter { AbstractTestOutputProcessor.shouldProcessAttr[it](runTask) }
    val tree = testTree(runTask.type)
    val console = Console(runTask.debug)
    coroutineScope {
      val blobs = processors.fold(output.output) { input, processor ->
        Channel<Blob>().also { next -> launch { processor.process(runTask, tree, input, next); next.close() } }
      }
      for (blob in blobs) console.write(blob.bytes.decodeToString())
    }
    val exitCode = output.exitCode.await()
    if (processors.isNotEmpty()) print(tree.render())
    println("Exit code: $exitCode")
    return RunResult(exitCode, console, tree.takeIf { processors.isNotEmpty() })
  }

  /** Launches a v2 task; a debug launch goes through its launcher's debug modifiers and is watched by the debugger. */
  suspend fun launch(task: LaunchTask<*>): RunResult {
    val console = Console(task.debug && task.launcherId in appStartedObservers)
    val status = StatusHandler()
    val launcher: TaskLauncher = { cliTaskLaunchers.getValue(it.launcherId).invoke(CliLaunchScope(it, console::write, status), it) }
    val modified = if (!task.debug) launcher
    else launcherModifiers.filter { it.launcherId == task.launcherId && it.kind == regularDebugTaskLauncherModifier }
      .fold(launcher) { next, modifier -> { modifier.modify(it, it.launcherId, next) } }
    modified(task)
    val reason = status.reason.await()
    println("Finished: $reason")
    return RunResult(when (reason) { is FinishReason.Exit -> reason.code }, console)
  }

  /** The project directories that the registered configurators find among the files under [folder]. */
  suspend fun discover(folder: FileAddress): List<FileAddress> = projectConfigurators.values.flatMap { (_, configurator) ->
    val patterns = configurator.getProjectFilePatterns()
    val matches = Files.walk(Path.of(folder.path.joinToString())).use { paths ->
      paths.asSequence().filter { path -> patterns.any { it.matches(path.fileName.toString()) } }
        .map { FileAddress(folder.hostId, ProtocolPath(it.toString())) }.toSet()
    }
    configurator.discoverProjectDirectories(matches, SharedWorkspaceRootEntity.new {})
  }

  suspend fun runAnything(folder: FileAddress, alias: String, words: List<String>): RunResult =
    run(entity(WorkspaceRunAnythingProviderEntity.idAttr, RunAnythingProviderId(alias))!!.provider.runTask(folder, words))

  /** Asks for the folder's task list as the front end does, and waits until it is stored or a failure is logged. */
  suspend fun requestTasks(folder: FileAddress): SharedProjectRootEntity {
    val root = SharedProjectRootEntity.new { it[SharedProjectRootEntity.fileAddressAttr] = folder }
    val logged = Logger.records.get()
    GradleTasksRequestEntity.new { it[GradleTasksRequestEntity.sharedProjectRootEntityAttr] = root }
    while (GradleTasksCache.byProjectRoot(root) == null && Logger.records.get() == logged) delay(100)
    return root
  }

  /** Whether the root's cached task list is gone within ten seconds. */
  suspend fun tasksCacheGone(root: SharedProjectRootEntity): Boolean =
    withTimeoutOrNull(10_000) { while (GradleTasksCache.byProjectRoot(root) != null) delay(50) } != null
}

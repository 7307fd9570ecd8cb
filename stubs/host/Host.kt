// The host's part, standing in for the editor: loads the plug-in, does for each job what the editor would,
// and debugs as its stand-in debugger: attaches to each JVM that says it listens, resumes it and detaches.
package host

import com.jetbrains.rhizomedb.*
import com.sun.jdi.Bootstrap
import fleet.api.*
import fleet.common.debug.v2.regularDebugTaskLauncherModifier
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.gradle.common.*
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
import fleet.workspace.run.api.*
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import fleet.workspace.run.api.test.testNodeReplacers
import fleet.workspace.run.api.v2.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** A run as the host shows it: its output, watched by the debugger when debugged, exit code and test tree. */
class HostRun(debug: Boolean) {
  val console = StringBuilder()
  val debugger = if (debug) Debugger() else null
  var exitCode = -1
  var tree: TestTreeEntity? = null

  fun write(chunk: String) {
    print(chunk)
    console.append(chunk)
    debugger?.watch(chunk)
  }
}

object Editor {
  val autoImport = AutoImportService()

  init {
    Db.types += GradleLauncherEntityTypeProvider.entityTypes
    AutoImportApi.new { it[AutoImportApi.apiAttr] = autoImport }
    loadPlugin(GradleWorkspacePlugin, CoroutineScope(SupervisorJob() + Dispatchers.Default))
  }

  fun localAddress(path: String) = FileAddress("local", ProtocolPath(Path.of(path).toAbsolutePath().normalize().toString()))

  private fun gradleRunTask(words: List<String>) = words.partition { !it.startsWith("-") }.let { (tasks, args) -> GradleRunTask(tasks, args) }

  suspend fun runGradle(folder: FileAddress, words: List<String>, debug: Boolean = false) =
    run(RunTask(GradleRunTask.LEGACY_TYPE, folder, gradleRunTask(words), debug = debug))

  suspend fun launchGradle(folder: FileAddress, words: List<String>, debug: Boolean = false) =
    launch(LaunchTask(gradleLauncherID, GradleLauncherParams(gradleRunTask(words), folder.javaHomeFlow().first()), folder, debug))

  fun testTree(type: String) = TestTreeEntity(testNodeReplacers[type]?.invoke())

  /** The type's preprocessors, its launcher, then the output through the output processors that accept the run. */
  suspend fun run(task: RunTask): HostRun {
    var runTask = task.copy(debug = task.debug && entity(DebugSupportEntity.typeAttr, task.type) != null)
    for (preprocessor in entities(RunTaskPreprocessor.typeAttr, runTask.type)) runTask = preprocessor.preprocess(runTask)
    val output = entities(RunTaskLauncher.typeAttr, runTask.type).first().launch(runTask)
    val processors = entities(RunTaskOutputProcessor.typeAttr, runTask.type).filterIsInstance<AbstractTestOutputProcessor<*>>()
      .filter { AbstractTestOutputProcessor.shouldProcessAttr[it](runTask) }
    val tree = testTree(runTask.type)
    val run = HostRun(runTask.debug)
    coroutineScope {
      val blobs = processors.fold(output.output) { input, processor ->
        Channel<Blob>().also { next -> launch { processor.process(runTask, tree, input, next); next.close() } }
      }
      for (blob in blobs) run.write(blob.bytes.decodeToString())
    }
    if (processors.isNotEmpty()) run.tree = tree.also { print(it.render()) }
    run.exitCode = output.exitCode.await()
    println("Exit code: ${run.exitCode}")
    return run
  }

  /** A debug launch goes through the launcher's debug modifiers, and the debugger watches it. */
  suspend fun launch(task: LaunchTask<*>): HostRun {
    val run = HostRun(task.debug && task.launcherId in appStartedObservers)
    val status = StatusHandler()
    val launcher: TaskLauncher = { cliTaskLaunchers.getValue(it.launcherId)(CliLaunchScope(it, run::write, status), it) }
    launcherModifiers.filter { (id, kind) -> task.debug && id == task.launcherId && kind == regularDebugTaskLauncherModifier }
      .fold(launcher) { next, (_, _, modify) -> { modify(it, it.launcherId, next) } }(task)
    val reason = status.reason.await()
    println("Finished: $reason")
    run.exitCode = when (reason) { is FinishReason.Exit -> reason.code }
    return run
  }

  /** The project directories that the registered configurators find among the files under [folder]. */
  suspend fun discover(folder: FileAddress) = projectConfigurators.values.flatMap { (_, configurator) ->
    val patterns = configurator.getProjectFilePatterns()
    val matches = Files.walk(Path.of(folder.path.joinToString())).use { paths ->
      paths.asSequence().filter { path -> patterns.any { it.matches(path.fileName.toString()) } }
        .map { FileAddress(folder.hostId, ProtocolPath(it.toString())) }.toSet()
    }
    configurator.discoverProjectDirectories(matches, SharedWorkspaceRootEntity.new {})
  }

  suspend fun runAnything(folder: FileAddress, alias: String, words: List<String>) =
    run(entity(WorkspaceRunAnythingProviderEntity.idAttr, RunAnythingProviderId(alias))!!.provider.runTask(folder, words))

  /** Asks for the task list as the front end does, and waits until it is stored or a failure is logged. */
  suspend fun requestTasks(folder: FileAddress): SharedProjectRootEntity {
    val root = SharedProjectRootEntity.new { it[SharedProjectRootEntity.fileAddressAttr] = folder }
    val logged = Logger.records.get()
    GradleTasksRequestEntity.new { it[GradleTasksRequestEntity.sharedProjectRootEntityAttr] = root }
    while (GradleTasksCache.byProjectRoot(root) == null && Logger.records.get() == logged) delay(100)
    return root
  }

  suspend fun tasksCacheGone(root: SharedProjectRootEntity) =
    withTimeoutOrNull(10_000) { while (GradleTasksCache.byProjectRoot(root) != null) delay(50) } != null
}

private val listening = Regex("Listening for transport dt_socket at address: (\\d+)")

class Debugger {
  private var line = ""
  val attachedPorts = mutableListOf<Int>()

  fun watch(text: String) {
    val lines = (line + text).split("\n")
    line = lines.last()
    // The agent listens again once the debugger detached, and says so again: each port is attached once.
    lines.dropLast(1).mapNotNull { listening.find(it)?.groupValues?.get(1)?.toInt() }
      .filter { it !in attachedPorts }.forEach(::attach)
  }

  private fun attach(port: Int) {
    val connector = Bootstrap.virtualMachineManager().attachingConnectors().first { it.name() == "com.sun.jdi.SocketAttach" }
    val arguments = connector.defaultArguments().apply {
      getValue("hostname").setValue("localhost")
      getValue("port").setValue(port.toString())
    }
    connector.attach(arguments).apply { resume(); dispose() }
    attachedPorts += port
    println("Debugger attached on port $port, resumed the VM and detached")
  }
}

/*
 * Contributes Gradle to Run Anything and keeps a per-project cache of Gradle task paths. The
 * provider turns typed words into a GradleRunTask. One worker answers each
 * GradleTasksRequestEntity by running the fetchTasks init script on the project's host and storing
 * the printed paths in GradleTasksCache. A second worker deletes that cache when auto-import
 * reports pending Gradle changes for a project root.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entities
import fleet.api.AutoImportApi
import fleet.api.EnvironmentOpts
import fleet.api.FileAddress
import fleet.api.isSuccess
import fleet.api.exec.processOutput
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.gradle.common.GradleTasksCache
import fleet.gradle.common.GradleTasksRequestEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.java.common.javaHomeFlow
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.first
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.client.durable
import fleet.util.async.catching
import fleet.util.logging.logger
import fleet.util.lowercaseLocaleAgnostic
import fleet.util.withoutCausality
import fleet.workspace.run.api.WorkspaceRunAnythingProvider
import fleet.workspace.run.api.WorkspaceRunAnythingProviderEntity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

private const val GRADLE_ALIAS = "gradle"

/**
 * Run Anything for the alias `gradle`: the words typed after it are Gradle tasks, or options when
 * they start with "-", run in the project root.
 */
class GradleWorkspaceRunAnythingProvider : WorkspaceRunAnythingProvider {
  /**
   * Partition keeps the typed order within each group: ["build", "--info", "test"] gives args
   * ["--info"] and tasks ["build", "test"].
   */
  override fun runTask(projectRoot: FileAddress, words: List<String>): RunTask {
    val (args, tasks) = words.partition { it.startsWith("-") }
    return RunTask(type = GradleRunTask.LEGACY_TYPE, workingDir = projectRoot, configuration = GradleRunTask(tasks = tasks, args = args))
  }

  companion object {
    /**
     * Also used by the task-fetching worker below, so its warnings and errors appear under this
     * class.
     */
    val logger = logger<GradleWorkspaceRunAnythingProvider>()
  }
}

// Init script registering a root task that prints the paths of all project tasks.
internal val gradleFetchTasksTask =
  GradleRunTask(
    tasks = listOf("fetchTasks"),
    args = listOf("--quiet", "--console=plain"),
    initScripts = mutableMapOf(
      "tasksCollector" to
        """
        allprojects {
          afterEvaluate { project ->
            if (project.path == ':') {
              def overwrite = project.tasks.findByName('fetchTasks') != null
              project.tasks.create(name: 'fetchTasks', overwrite: overwrite) {
                doLast {
                  def tasksMap  = project.getAllTasks(true)
                  tasksMap.each { it.value.each { println it.path } }
                }
              }
            }
          }
        }""".trimIndent()
    ),
  )

internal suspend fun tasksRequestWorker() {
  launchOnEach(each(GradleTasksRequestEntity)) { requestEntity ->
    val projectRoot = requestEntity.sharedProjectRootEntity.fileAddress
    // Each first() suspends until its flow or query yields a value, so the fetch waits for a Java
    // home and a host.
    val javaHome = projectRoot.javaHomeFlow().first()
    val host = Host.query(projectRoot.hostId).first()

    // Any exception from the run is logged at error level and turns into a null result.
    val tasksList = catching {
      runGradleTask(gradleFetchTasksTask, projectRoot, javaHome) { exec, args, env ->
        val output = host.exec.processOutput(exec, *args.toTypedArray()) {
          environment = EnvironmentOpts.Merge(env)
          workingDirectory = projectRoot.path
        }
        when {
          output.exitStatus.isSuccess() -> {
            // Only lines starting with ":" are kept, since the script prints full task paths.
            // Blank lines are dropped, and distinct removes repeats.
            output.stdoutString().lines()
              .filter { it.isNotBlank() && it.startsWith(":") }
              .distinct()
          }

          else -> {
            GradleWorkspaceRunAnythingProvider.logger.warn { "Cannot collect Gradle tasks: ${output.stdoutString()}\n ${output.stderrString()}" }
            // A null result skips the cache update, so the request entity is not deleted here.
            null
          }
        }
      }
    }.onFailure {
      GradleWorkspaceRunAnythingProvider.logger.error(it) { "Cannot collect Gradle tasks" }
    }.getOrNull()

    tasksList?.let {
      // The cache update and the deletion of the request happen in one shared change, so both land
      // together.
      change {
        shared {
          GradleTasksCache.update(requestEntity.sharedProjectRootEntity, tasksList, this)
          delete(requestEntity)
        }
      }
    }
  }
}

/**
 * Registers the provider under the gradle alias and starts the fetch and invalidation workers.
 */
fun ContributionScope.gradleWorkspaceRunAnythingProvider() {
  new_(WorkspaceRunAnythingProviderEntity) {
    it[WorkspaceRunAnythingProviderEntity.idAttr] = RunAnythingProviderId(GRADLE_ALIAS)
    it[WorkspaceRunAnythingProviderEntity.providerAttr] =
      GradleWorkspaceRunAnythingProvider()
  }

  worker(this, ::tasksRequestWorker)

  // One subscription runs per AutoImportApi entity. collectLatest cancels handling of a
  // notification when a newer one arrives.
  worker(this, "invalidate tasks cache on gradle script change") {
    launchOnEach(each(AutoImportApi)) { autoImportApiService ->
      durable {
        withoutCausality { autoImportApiService.api.subscribeForImportNotifications() }
          .collectLatest { notification ->
            if (notification == null) return@collectLatest
            // The build system id is compared lowercased, so "Gradle" and "GRADLE" both match.
            if (notification.hasPendingChanges && notification.buildSystemId?.lowercaseLocaleAgnostic() == "gradle") {
              val projectRootEntities =
                entities(SharedProjectRootEntity.fileAddressAttr,
                         notification.projectRootFileAddress)
              if (projectRootEntities.isEmpty())
                return@collectLatest
              projectRootEntities.forEach { projectRootEntity ->
                withEntities(projectRootEntity) {
                  change {
                    // Only an existing cache entry is deleted; a missing one is left as is.
                    GradleTasksCache.byProjectRoot(projectRootEntity)?.also { delete(it) }
                  }
                }
              }
            }

          }
      }
    }
  }
}

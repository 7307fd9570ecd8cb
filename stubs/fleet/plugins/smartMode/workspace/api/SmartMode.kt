// Stand-in for the host editor's project configurator API.
package fleet.plugins.smartMode.workspace.api

import fleet.api.FileAddress
import fleet.common.fs.*
import fleet.kernel.plugins.ContributionScope
import java.util.concurrent.ConcurrentHashMap

interface ProjectConfigurator {
  fun getProjectFilePatterns(): List<Pattern>
  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>
  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

data class SettingsWorker(val namespace: String, val keys: Set<String>, val configuratorId: String)

val projectConfigurators = ConcurrentHashMap<String, Pair<String, ProjectConfigurator>>()
val settingsWorkers: MutableSet<SettingsWorker> = ConcurrentHashMap.newKeySet()

fun ContributionScope.projectConfigurator(id: String, settingsNamespace: String, configurator: ProjectConfigurator) {
  projectConfigurators[id] = settingsNamespace to configurator
}

fun ContributionScope.createProjectRootSettingsWorker(settingsNamespace: String, keys: Set<String>, configuratorId: String) {
  settingsWorkers += SettingsWorker(settingsNamespace, keys, configuratorId)
}

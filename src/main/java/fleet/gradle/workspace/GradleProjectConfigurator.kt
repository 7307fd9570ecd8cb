/*
 * Registers Gradle support with the workspace, all keyed by GRADLE_CONFIGURATOR_ID: a project
 * configurator that finds Gradle project directories from build-script matches, a settings worker
 * for two Gradle setting keys, a prompt-opening entity created at most once, and a Java toolchain
 * binding. Discovery runs from the two file patterns, through filterMatches, to the parent
 * directories of the matches that remain.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JAVA_TOOLCHAIN_KIND
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.api.PromptOpeningProjectEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator
import fleet.plugins.smartMode.workspace.api.createProjectRootSettingsWorker
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.toolchain.workspace.api.bindToolchain

/**
 * Discovers Gradle project directories from the locations of Gradle build scripts.
 */
internal class GradleProjectConfigurator : ProjectConfigurator {

  override fun getProjectFilePatterns(): List<Pattern> {
    return listOfNotNull(Pattern("*.gradle"),
                         Pattern("*.gradle.kts")
    )
  }

  // Skips matches named `.gradle`
  fun filterMatches(matches: Set<FileAddress>): Collection<FileAddress> =
    matches.filter { it.name != ".gradle" }

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // Matches with no parent are dropped, and toSet merges scripts that share a directory: for
    // a/build.gradle.kts, a/settings.gradle.kts and a/sub/build.gradle, the parents become {a,
    // a/sub} before rootDirectories runs.
    return filterMatches(matches).mapNotNull { it.parent }.toSet().rootDirectories()
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {}
}

fun ContributionScope.gradleProjectConfigurator() {

  createProjectRootSettingsWorker("intellij", setOf("gradle.user.home", "gradle.autoImportOnSave"), GRADLE_CONFIGURATOR_ID)

  // Creates the Gradle prompt-opening entity only if none exists yet.
  if (entity(PromptOpeningProjectEntity.configuratorIdAttr, GRADLE_CONFIGURATOR_ID) == null) withDefaultPart(2) {
    // The new entity holds the configurator id, so the lookup above finds it on later calls.
    PromptOpeningProjectEntity.new {
      it[PromptOpeningProjectEntity.configuratorIdAttr] = GRADLE_CONFIGURATOR_ID
    }
  }

  projectConfigurator(GRADLE_CONFIGURATOR_ID, "intellij", GradleProjectConfigurator())

  bindToolchain(JAVA_HOME_TOOLCHAIN_KEY, JAVA_TOOLCHAIN_KIND) {
    configurator(GRADLE_CONFIGURATOR_ID)
  }
}

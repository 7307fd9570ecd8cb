package fleet.gradle.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.ChangeScope
import fleet.workspace.run.api.v2.LauncherId

/**
 * Configurator id under which the prompt, the settings keys and the Java toolchain are registered.
 */
const val GRADLE_CONFIGURATOR_ID = "gradle"

/**
 * Parameters of a v2 Gradle launch: the run and the Java home that Gradle runs with.
 */
data class GradleLauncherParams(val task: GradleRunTask, val javaHome: FileAddress?)

val gradleLauncherID = LauncherId<GradleLauncherParams>("gradle")

/**
 * A request to collect the task list of a project root; it is deleted once the list is stored.
 */
data class GradleTasksRequestEntity(override val eid: EID) : Entity {
  val sharedProjectRootEntity by sharedProjectRootEntityAttr

  companion object : EntityType<GradleTasksRequestEntity>(GradleTasksRequestEntity::class, ::GradleTasksRequestEntity) {
    val sharedProjectRootEntityAttr = attr<SharedProjectRootEntity>()
  }
}

/**
 * The task paths of one project root.
 */
data class GradleTasksCache(override val eid: EID) : Entity {
  val tasks by tasksAttr

  companion object : EntityType<GradleTasksCache>(GradleTasksCache::class, ::GradleTasksCache) {
    val projectRootAttr = attr<SharedProjectRootEntity>()
    val tasksAttr = attr<List<String>>()

    /**
     * Null until a task list has been stored for the root.
     */
    fun byProjectRoot(root: SharedProjectRootEntity): GradleTasksCache? = entity(projectRootAttr, root)

    /**
     * Replaces the root's entry, or creates it when there is none.
     */
    fun update(root: SharedProjectRootEntity, tasks: List<String>, changeScope: ChangeScope): GradleTasksCache {
      // Deleting the old entry first keeps at most one cache per root, so byProjectRoot never has
      // two entries to choose from.
      byProjectRoot(root)?.let { changeScope.delete(it) }
      return new {
        it[projectRootAttr] = root
        it[tasksAttr] = tasks
      }
    }
  }
}

// Stand-in for the host editor's run API.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.protocol.run.RunTask

inline fun <reified T> RunTask.configuration(): T = configuration as T

fun RunTask.projectDir() = projectDirectory

data class DebugSupportEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugSupportEntity>(DebugSupportEntity::class, ::DebugSupportEntity) {
    val typeAttr = attr<String>()
  }
}

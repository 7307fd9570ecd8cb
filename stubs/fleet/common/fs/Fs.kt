// Stand-in for the host editor's file-system entities.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import java.nio.file.FileSystems
import java.nio.file.Path

class Pattern(glob: String) {
  private val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")

  fun matches(fileName: String) = matcher.matches(Path.of(fileName))
}

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val fileAddress by fileAddressAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val fileAddressAttr = attr<FileAddress>()
  }
}

data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity)
}

// Stand-in for the host editor's entity that prompts to open a project with a configurator.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class PromptOpeningProjectEntity(override val eid: EID) : Entity {
  companion object : EntityType<PromptOpeningProjectEntity>(PromptOpeningProjectEntity::class, ::PromptOpeningProjectEntity) {
    val configuratorIdAttr = attr<String>()
  }
}

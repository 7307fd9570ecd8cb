// Stand-in for the host editor's project-opening prompt.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.*

data class PromptOpeningProjectEntity(override val eid: EID) : Entity {
  companion object : EntityType<PromptOpeningProjectEntity>(PromptOpeningProjectEntity::class, ::PromptOpeningProjectEntity) {
    val configuratorIdAttr = attr<String>()
  }
}

// Stand-in for the host editor's kernel: changes to the entity store.
package fleet.kernel

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

class ChangeScope {
  fun delete(entity: Entity) = Db.state.update { it - entity }
}

suspend fun <T> change(body: ChangeScope.() -> T): T = ChangeScope().body()

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }

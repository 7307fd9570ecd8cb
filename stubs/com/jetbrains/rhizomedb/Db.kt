// Stand-in for the host editor's entity database, in memory.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

class Attribute<E : Entity, T> {
  @Suppress("UNCHECKED_CAST")
  operator fun get(entity: E): T = Db.state.value.getValue(entity)[this] as T
  operator fun getValue(entity: E, property: KProperty<*>): T = get(entity)
}

open class Mixin<E : Entity> {
  protected fun <T> attr() = Attribute<E, T>()
}

class EntityBuilder {
  val values = HashMap<Attribute<*, *>, Any?>()
  operator fun <T> set(attr: Attribute<*, T>, value: T) {
    values[attr] = value
  }
}

open class EntityType<E : Entity>(val kClass: KClass<E>, private val constructor: (EID) -> E, vararg mixins: Mixin<*>) : Mixin<E>() {
  fun new(init: EntityBuilder.(EntityBuilder) -> Unit): E {
    val entity = constructor(Db.nextEid.incrementAndGet())
    val builder = EntityBuilder().apply { init(this) }
    Db.state.update { it + (entity to builder.values) }
    return entity
  }
}

object Db {
  val nextEid = AtomicInteger()
  val state = MutableStateFlow<Map<Entity, Map<Attribute<*, *>, Any?>>>(emptyMap())
  val types = HashSet<EntityType<*>>()
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attribute<E, T>, value: T): List<E> =
  Db.state.value.filter { (_, values) -> attr in values && values[attr] == value }.keys.toList() as List<E>

fun <E : Entity, T> entity(attr: Attribute<E, T>, value: T): E? = entities(attr, value).firstOrNull()

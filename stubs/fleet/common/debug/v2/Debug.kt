// Stand-in for the host editor's debugger API: the kind of launcher modifier applied to debug launches.
package fleet.common.debug.v2

const val regularDebugTaskLauncherModifier = "regularDebug"

// Stand-in for the host editor's debugger API.
package fleet.common.debug.v2

const val regularDebugTaskLauncherModifier = "regularDebug"

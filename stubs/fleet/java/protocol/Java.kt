// Stand-in for the host editor's Java protocol.
package fleet.java.protocol

const val JAVA_HOME_TOOLCHAIN_KEY = "JAVA_HOME"
const val JAVA_TOOLCHAIN_KIND = "java"

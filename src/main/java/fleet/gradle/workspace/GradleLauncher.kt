/*
 * Prepares and starts Gradle runs through the project's gradlew wrapper, and registers the
 * entities that handle this run task type. Preprocessors rewrite the RunTask first. A test run
 * gets the test-event init script and the IS_TEST meta key. A debugged run gets the JDWP init
 * script. The launcher then finds the host filesystem and Java home, and runGradleTask writes each
 * init script to a temp directory, builds the argument list and hands the command to the executor.
 * The IS_TEST key is the state these pieces share: it is read by launch, to choose the binary
 * flag, and by the test output processor, to decide whether to parse output.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.createFile
import fleet.api.isWindows
import fleet.api.unwrap
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.configuration
import fleet.common.run.api.projectDir
import fleet.common.topology.Filesystem
import fleet.gradle.common.test.GradleTestEventPayload
import fleet.gradle.protocol.GradleRunTask
import fleet.java.common.javaHomeFlow
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.runProcess
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer
import fleet.workspace.run.api.test.testNodeReplacer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * Entity identified by its eid; gradleLauncher creates one with RunTaskLauncher.typeAttr set to
 * GradleRunTask.LEGACY_TYPE.
 */
data class GradleLauncher(override val eid: EID) : RunTaskLauncher {
  /**
   * Companion entity type used by new_ in gradleLauncher and listed in
   * GradleLauncherEntityTypeProvider.
   */
  companion object : EntityType<GradleLauncher>(GradleLauncher::class, ::GradleLauncher, RunTaskLauncher)

  /**
   * Works out the host filesystem and Java home, then leaves command building to runGradleTask and
   * supplies runProcess as the executor; the task may already carry IS_TEST in meta from
   * GradleTestPreprocessor.
   */
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    val gradleTask = runTask.configuration<GradleRunTask>()
    /**
     * The filesystem of the host that owns workingDir, taken as the first query result; only its
     * OS is used here.
     */
    val filesystem = Filesystem.query(workingDir.hostId).first()
    /**
     * Java home is looked up from the project directory when the run task has one, otherwise from
     * the working directory.
     */
    val address = runTask.projectDir() ?: workingDir
    /**
     * Takes the first value the flow emits; when it is null, runGradleTask leaves JAVA_HOME as
     * given in the run task's environment.
     */
    val javaHome = address.javaHomeFlow().first()
    /**
     * The executor receives either gradlew with its arguments, or a batch file path with no
     * arguments when Windows quoting was needed. binary is passed as false only when the host OS
     * is Windows and the task's meta contains IS_TEST; every other run passes true.
     */
    return runGradleTask(task = gradleTask,
                         workingDir = workingDir,
                         javaHome = javaHome,
                         environment = runTask.environment) { executable, args, env ->
      runProcess(title = runTask.title,
                 command = executable,
                 args = args,
                 workingDirectory = workingDir,
                 environment = env,
                 binary = !(filesystem.os.isWindows() && runTask.meta.containsKey(IS_TEST)),
                 scope = findPluginScope(GradleWorkspacePlugin))
    }
  }
}

/**
 * Meta key added with an empty value by GradleTestPreprocessor; only its presence is ever checked,
 * never its value.
 */
private val IS_TEST: String = "GRADLE_IS_TEST"

/**
 * Registers the handlers for GradleRunTask.LEGACY_TYPE; each new_ creates one entity and sets its
 * type attribute to that type, tying it to run tasks of that kind.
 */
fun ContributionScope.gradleLauncher() {
  new_(entity = GradleLauncher, _init = {
    set(RunTaskLauncher.typeAttr, GradleRunTask.LEGACY_TYPE)
  })

  new_(entity = AddDebugParametersPreprocessor, _init = {
    set(RunTaskPreprocessor.typeAttr, GradleRunTask.LEGACY_TYPE)
  })

  new_(entity = DebugSupportEntity, _init = {
    set(DebugSupportEntity.typeAttr, GradleRunTask.LEGACY_TYPE)
  })

  new_(entity = GradleTestPreprocessor, _init = {
    set(RunTaskPreprocessor.typeAttr, GradleRunTask.LEGACY_TYPE)
  })

  // This output processor acts only on runs whose meta contains IS_TEST, so only on runs whose
  // task list included a test task.
  new_(entity = GradleTestOutputProcessor, _init = {
    set(RunTaskOutputProcessor.typeAttr, GradleRunTask.LEGACY_TYPE)
    set(AbstractTestOutputProcessor.shouldProcessAttr) { runTask ->
      runTask.meta.containsKey(IS_TEST)
    }
  })

  // The replacer is tagged with the same type; its lambda casts each payload with as?, so any
  // payload that is not a GradleTestEventPayload yields null.
  testNodeReplacer(tag = GradleRunTask.LEGACY_TYPE) {
    IdentifierBasedTestNodeReplacer {
      it as? GradleTestEventPayload
    }
  }
}

/**
 * Marks a test run with IS_TEST and adds the init script that logs its test events. A run is a
 * test run when one of its tasks is `test` or a task path ending in `:test`.
 */
internal data class GradleTestPreprocessor(override val eid: EID) : RunTaskPreprocessor {
  companion object : EntityType<GradleTestPreprocessor>(GradleTestPreprocessor::class, ::GradleTestPreprocessor, RunTaskPreprocessor)

  /**
   * Example: tasks ["clean", ":app:test"] match through ":app:test", so the "testEventLogger"
   * script and IS_TEST are added; tasks ["build"] or ["integrationTest"] match neither rule and
   * the task is returned unchanged.
   */
  override suspend fun preprocess(runTask: RunTask): RunTask =
    if (runTask.configuration<GradleRunTask>().tasks.none { it == "test" || it.endsWith(":test") }) runTask
    else runTask.withInitScript("testEventLogger", FLEET_INIT_SCRIPT).copy(meta = runTask.meta + (IS_TEST to ""))
}

/**
 * For a run that the host debugs, adds the script that makes forked JVMs wait for a debugger.
 */
internal data class AddDebugParametersPreprocessor(override val eid: EID) : RunTaskPreprocessor {
  companion object : EntityType<AddDebugParametersPreprocessor>(AddDebugParametersPreprocessor::class, ::AddDebugParametersPreprocessor, RunTaskPreprocessor)

  /**
   * Only when runTask.debug is true does the task gain the "jvmTasksDebugInitScript" entry built
   * by makeGradleScript; otherwise the same instance is returned.
   */
  override suspend fun preprocess(runTask: RunTask): RunTask =
    if (runTask.debug) runTask.withInitScript("jvmTasksDebugInitScript", makeGradleScript()) else runTask
}

/**
 * Returns a copy whose initScripts map gains name to script; because Map plus a pair overwrites, a
 * second script with the same name replaces the first. The name later becomes the temp file name.
 */
private fun RunTask.withInitScript(name: String, script: String): RunTask =
  configuration<GradleRunTask>().let { copy(configuration = it.copy(initScripts = it.initScripts + (name to script))) }

/**
 * Builds the gradlew command line for workingDir and returns whatever the executor returns,
 * running it inside a coroutineScope that waits for the executor and any children it starts.
 */
suspend fun <T> runGradleTask(
  task: GradleRunTask,
  workingDir: FileAddress,
  javaHome: FileAddress?,
  environment: Map<String, String> = emptyMap(),
  executor: suspend CoroutineScope.(scriptPath: String, args: List<String>, environment: Map<String, String>) -> T,
): T {
  // The host OS decides both the wrapper file name and whether arguments get quoted.
  val filesystem = Filesystem.query(workingDir.hostId).first()
  val gradlewName = if (filesystem.os.isWindows()) "gradlew.bat" else "gradlew"
  val gradlew = workingDir.path.child(gradlewName).joinToString()

  // Works on a copy of the caller's map; a non-null javaHome overrides any JAVA_HOME the caller
  // passed, while a null one leaves the caller's value, if any, in place.
  val environment = environment.toMutableMap().apply {
    if (javaHome != null) {
      this["JAVA_HOME"] = javaHome.path.joinToString()
    }
  }

  // Tasks come first, then args; one pair of surrounding double quotes is removed from each task,
  // and empty strings are dropped afterwards. Example: tasks ["\"build\"", "\"\""] with args
  // ["--info"] gives ["build", "--info"].
  val tasksAndArguments = (
    task.tasks.map {
      it.removeSurrounding("\"")
    }
    + task.args
  ).filter { it.isNotEmpty() }

  // Init-script arguments come after tasks and args, two per script: "--init-script" and the temp
  // file path.
  val initScriptsArgs = createInitScriptArguments(filesystem, task.initScripts)
  // Set inside the Windows mapping below when any argument contains a space; it selects the
  // batch-file route.
  var spacesFound = false
  val arguments = (tasksAndArguments + initScriptsArgs).let { args ->
    if (filesystem.os.isWindows()) {
      args.map {
        if (it.contains(" ")) {
          spacesFound = true
          "\"$it\""
        }
        else it
      }
    }
    else {
      args
    }
  }

  return coroutineScope {
    // Quoted arguments are routed through a run.bat in a new temp dir. The script calls the
    // wrapper with the arguments joined by spaces. SETLOCAL keeps environment changes inside the
    // script. The last line deletes the script itself, since %~f0 is its own full path, and then
    // exits.
    if (spacesFound) {
      val tempDir = filesystem.createTempDir()
      val runScriptPath = tempDir.child("run.bat")
      val gradleCommand = """
          @echo off
          SETLOCAL
          call "$gradlew" ${arguments.joinToString(" ")}
          DEL "%~f0" & EXIT
          """.trimIndent()
      filesystem.let {
        // The file is created and marked executable before the executor is called, so the script
        // exists when it is launched.
        unwrap(it.createFile(path = runScriptPath, content = gradleCommand.encodeToByteArray()))
        unwrap(it.setExecutable(runScriptPath, true))
      }
      // The batch file carries every argument, so the executor gets its path and an empty argument
      // list but still the full environment.
      executor(runScriptPath.joinToString(), emptyList(), environment)
    }
    else {
      executor(gradlew, arguments, environment)
    }
  }
}

/**
 * Writes one init script as UTF-8 into tempDir and returns its path. A name ending in "gradle.kts"
 * is kept, and any other name gets ".gradle" appended: "testEventLogger" becomes
 * "testEventLogger.gradle".
 */
private suspend fun createInitTmpFile(
  filesystem: Filesystem,
  scriptFileName: String,
  tmpFileContent: String,
  tempDir: ProtocolPath,
): ProtocolPath {
  val initTmpFile = tempDir.child(if (scriptFileName.endsWith("gradle.kts")) scriptFileName else "$scriptFileName.gradle")
  filesystem.let {
    unwrap(it.createFile(path = initTmpFile, content = tmpFileContent.encodeToByteArray()))
  }
  return initTmpFile
}

/**
 * All scripts of one run share a single temp dir and are written in the map's iteration order;
 * e.g. both the test and debug scripts give four arguments.
 */
private suspend fun createInitScriptArguments(filesystem: Filesystem, initScripts: Map<String, String>): List<String> {
  val initScriptsArgs = mutableListOf<String>()
  // A temp directory is created only when there is an init script to write into it.
  if (initScripts.isEmpty()) return initScriptsArgs
  val initTmpDir = filesystem.createTempDir()
  for ((scriptFileName, tmpFileContent) in initScripts) {
    val initTmpFile = createInitTmpFile(filesystem, scriptFileName, tmpFileContent, initTmpDir)
    initScriptsArgs.addAll(listOf("--init-script", initTmpFile.joinToString()))
  }
  return initScriptsArgs
}

/**
 * Builds a Groovy init script. Once the task graph is ready, every task implementing
 * JavaForkOptions gets a doFirst action. It removes existing -agentlib:jdwp and -Xrunjdwp
 * arguments and appends a JDWP socket agent with server=y and suspend=y. That makes the forked JVM
 * wait for a debugger. The port is picked when the task starts, by binding a ServerSocket to port
 * 0, reading the port it was given and closing it.
 */
fun makeGradleScript(): String {
  return """
    class FleetNetworkUtils {
      static int findAvailableSocketPort() throws IOException {
        ServerSocket serverSocket = new ServerSocket(0)
        try {
          int port = serverSocket.getLocalPort();
          // workaround for linux : calling close() immediately after opening socket
          // may result that socket is not closed
          //noinspection SynchronizationOnLocalVariableOrMethodParameter
          synchronized (serverSocket) {
            try {
              //noinspection WaitNotInLoop
              serverSocket.wait(1);
            }
            catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          if (port <= -1) {
            throw new IOException("Failed to find available port");
          }
          return port;
        } finally {
          serverSocket.close()
        }
      }
    }
    
    gradle.taskGraph.whenReady { taskGraph ->
      taskGraph.allTasks.each { Task task ->
        if (task instanceof JavaForkOptions) {
          task.doFirst {
            def jvmArgs = task.jvmArgs.findAll{!it?.startsWith('-agentlib:jdwp') && !it?.startsWith('-Xrunjdwp')}
            def agentArg = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + FleetNetworkUtils.findAvailableSocketPort()
            jvmArgs << agentArg
            task.jvmArgs = jvmArgs
          }
        }
      }
    }""".trimIndent()
}

/**
 * Groovy init script for every Test task. It logs the HTML report entry point, attaches listeners
 * that emit an XML event for each suite or test start and end and for test output, and turns off
 * showStandardStreams. Each event is printed as one stdout line, with line breaks replaced by an
 * end-of-line element. Messages, stack traces and expected or actual values are Base64-encoded
 * UTF-8 inside CDATA. Failures are classed as comparison, assertionFailed or error. ${'$'} puts a
 * literal $ into the Groovy source. Setup errors are logged instead of failing the build.
 */
private val FLEET_INIT_SCRIPT = """

import groovy.xml.MarkupBuilder
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestOutputEvent
import org.gradle.api.tasks.testing.TestOutputListener
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.Task
import org.gradle.api.tasks.testing.Test


class IJTestEventLogger {
  static def configureTestEventLogging(def task) {
    task.addTestListener(
      new TestListener() {
        @Override
        void beforeSuite(TestDescriptor descriptor) {
          logTestEvent("beforeSuite", descriptor, null, null)
        }

        @Override
        void afterSuite(TestDescriptor descriptor, TestResult result) {
          logTestEvent("afterSuite", descriptor, null, result)
        }

        @Override
        void beforeTest(TestDescriptor descriptor) {
          logTestEvent("beforeTest", descriptor, null, null)
        }

        @Override
        void afterTest(TestDescriptor descriptor, TestResult result) {
          logTestEvent("afterTest", descriptor, null, result)
        }
      }
    )

    task.addTestOutputListener(new TestOutputListener() {
      @Override
      void onOutput(TestDescriptor descriptor, TestOutputEvent event) {
        logTestEvent("onOutput", descriptor, event, null)
      }
    })
  }

  static def logTestEvent(testEventType, TestDescriptor testDescriptor, testEvent, testResult) {
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: testEventType) {
      test(id: testDescriptor.id, parentId: testDescriptor.parent?.id ?: '') {
        if (testDescriptor) {
          descriptor(name: getName(testDescriptor) ?: '', className: testDescriptor.className ?: '')
        }
        if (testEvent) {
          def message = escapeCdata(testEvent.message)
          event(destination: testEvent.destination) {
            xml.mkp.yieldUnescaped("${'$'}message")
          }
        }
        if (testResult) {
          def errorMsg = escapeCdata(testResult.exception?.message ?: '')
          def stackTrace = escapeCdata(getStackTrace(testResult.exception))
          result(resultType: testResult.resultType ?: '', startTime: testResult.startTime, endTime: testResult.endTime) {
            def exception = testResult.exception
            if (exception?.message?.trim()) xml.mkp.yieldUnescaped("<errorMsg>${'$'}errorMsg</errorMsg>")
            if (exception) xml.mkp.yieldUnescaped("<stackTrace>${'$'}stackTrace</stackTrace>")

            if ('junit.framework.ComparisonFailure'.equals(exception?.class?.name) ||
                'org.junit.ComparisonFailure'.equals(exception?.class?.name)) {
              def expected = escapeCdata(exception.fExpected)
              def actual = escapeCdata(exception.fActual)
              failureType('comparison')
              xml.mkp.yieldUnescaped("<expected>${'$'}expected</expected>")
              xml.mkp.yieldUnescaped("<actual>${'$'}actual</actual>")
              return
            }
            try {
              def fileComparisonFailure
              if ('com.intellij.rt.execution.junit.FileComparisonFailure'.equals(exception?.class?.name)) {
                fileComparisonFailure = exception
              }
              else if ('com.intellij.rt.execution.junit.FileComparisonFailure'.equals(exception?.cause?.class?.name)) {
                fileComparisonFailure = exception.cause
              }

              if (fileComparisonFailure) {
                def expected = escapeCdata(fileComparisonFailure.expected)
                def actual = escapeCdata(fileComparisonFailure.actual)
                def filePath = escapeCdata(fileComparisonFailure.filePath)
                def actualFilePath
                if (exception.hasProperty('actualFilePath')) {
                  actualFilePath = escapeCdata(fileComparisonFailure.actualFilePath)
                }
                failureType('comparison')
                xml.mkp.yieldUnescaped("<expected>${'$'}expected</expected>")
                xml.mkp.yieldUnescaped("<actual>${'$'}actual</actual>")
                xml.mkp.yieldUnescaped("<filePath>${'$'}filePath</filePath>")
                if (actualFilePath) xml.mkp.yieldUnescaped("<actualFilePath>${'$'}actualFilePath</actualFilePath>")
                return
              }
            }
            catch (ignore) {
            }
            if ('junit.framework.AssertionFailedError'.equals(exception?.class?.name) || exception instanceof AssertionError) {
              failureType('assertionFailed')
              return
            }
            failureType('error')
          }
        }
      }
    }

    writeLog(writer.toString())
  }

  static String escapeCdata(String s) {
    return "<![CDATA[" + s?.getBytes("UTF-8")?.encodeBase64()?.toString() + "]]>";
  }

  static def wrap(String s) {
    if(!s) return s;
    s.replaceAll("\r\n|\n\r|\n|\r","<ijLogEol/>")
  }

  static def writeLog(s) {
    println String.format("<ijLog>%s</ijLog>", wrap(s))
  }

  static def logTestReportLocation(def report) {
    if(!report) return
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: 'reportLocation', testReport: report)
    writeLog(writer.toString());
  }

  static def logConfigurationError(aTitle, aMessage, boolean openSettings) {
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: 'configurationError', openSettings: openSettings) {
      title(aTitle)
      message(aMessage)
    }
    writeLog(writer.toString());
  }

  static def getStackTrace(Throwable t) {
    if(!t) return ''
    StringWriter sw = new StringWriter()
    t.printStackTrace(new PrintWriter(sw))
    sw.toString()
  }

  static def getName(TestDescriptor descriptor) {
    try {
      return descriptor.getDisplayName()
    } catch (Throwable ignore) {
      return descriptor.getName()
    }
  }
}

gradle.taskGraph.whenReady { taskGraph ->
  taskGraph.allTasks.each { Task task ->
    if (task instanceof Test) {
      try {
        //try {
        //  def urls = task.classpath.files.findAll {
        //    it.name == 'idea_rt.jar' || it.name.startsWith('junit')
        //  }.collect { it.toURI().toURL() }
        //  def classLoader = Class.forName("org.gradle.launcher.daemon.bootstrap.DaemonMain").getClassLoader()
        //  if (classLoader instanceof URLClassLoader) {
        //    for (URL url : urls) {
        //      classLoader.addURL(url)
        //    }
        //  }
        //  else {
        //    logger.error("unable to enhance gradle daemon classloader with idea_rt.jar")
        //  }
        //}
        //catch (all) {
        //  logger.error("unable to enhance gradle daemon classloader with idea_rt.jar", all)
        //}

        IJTestEventLogger.logTestReportLocation(task.reports?.html?.entryPoint?.path)
        IJTestEventLogger.configureTestEventLogging(task)
        task.testLogging.showStandardStreams = false
      }
      catch (all) {
        logger.error("", all)
      }
    }
  }
}
"""

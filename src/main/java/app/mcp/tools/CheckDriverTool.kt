package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `check_driver` — diagnoses the Android in-app SDK driver connection for a device and app.
 * With `fix:true` it re-points the app's `adb forward` when the verdict allows it.
 */
internal object CheckDriverTool {

  /** Markers of driver-relevant lines in the app log. */
  private val logMarkers = listOf(
    "/SdkReattach:",
    "in-app SDK",
  )

  /** The `check_driver` tool, wired to the session's devices and the active app profile. */
  fun tool(
    session: AppState,
    profileState: AppProfileState,
  ): List<McpTool> = createTools(
    runInProgress = runInProgressProvider(),
    // The selected device's serial, or null when nothing is selected.
    serialProvider = { session.state().selectedDevice.value?.serial },
    // The device-manager's connected-devices snapshot (for the platform/online checks).
    devicesProvider = { session.state().devices.value },
    // The active app profile's Android package, or blank when no profile is selected.
    packageProvider = { profileState.androidPackage() },
  )

  /**
   * @param runInProgress true while a run is in progress; the tool then refuses with an error.
   * @param serialProvider the selected device serial, used when no `serial` argument is given.
   * @param devicesProvider the device-manager snapshot (for the platform/online checks).
   * @param packageProvider the active profile's Android package, used when no `appId` is given.
   */
  fun createTools(
    runInProgress: () -> Boolean,
    serialProvider: () -> String?,
    devicesProvider: () -> List<ConnectedDevice>,
    packageProvider: () -> String,
  ): List<McpTool> {
    return listOf(
    ToolFactory.newTool(
      name = "check_driver",
      description =
        "Check the Android in-app SDK driver connection runs use, for the selected " +
          "device (or `serial`) and app (`appId`, default: the active app profile's " +
          "Android package). Reports the selected driver, the app's processes, the " +
          "SDK's ports, adb forwards, a direct status probe, recent connection events, " +
          "driver log lines and a verdict with what to do. Call it when a run read no " +
          "hierarchy or every step misses elements get_screen shows. Read-only unless " +
          "`fix` is true: then it re-points the forward to the port the SDK answers on, " +
          "or sets it again when adb dropped it, when the verdict allows it.",
      schema = """{"type":"object","properties":{"serial":{"type":"string"},"appId":{"type":"string"},"fix":{"type":"boolean","default":false}},"additionalProperties":false}""",
      // A notch above read-only: with fix:true it re-issues `adb forward`.
      tier = McpToolTier.RUN,
    ) { args ->
      if (runInProgress()) {
        // This refusal comes before any argument is read, so nothing is probed during a run.
        return@newTool McpToolResult.error(
          "A run is in progress; if it is stuck, end it with stop_run first.",
        )
      }
      // Explicit-or-selected device.
      val serial = JsonArgs.getString(args, "serial")?.takeIf { it.isNotBlank() }
        ?: serialProvider()
        ?: return@newTool McpToolResult.error(
          "No device is selected in Dev Scenario. Call list_devices, or pass `serial`.",
        )
      // Platform can only be judged for devices in the manager snapshot.
      val device = devicesProvider().firstOrNull { it.serial == serial }
      // A serial missing from the snapshot (device == null) is let through, because its platform
      // can't be judged here.
      if (device != null && device.platform != DevicePlatform.ANDROID) {
        return@newTool McpToolResult.error(
          "check_driver checks the Android in-app SDK driver; $serial isn't Android.",
        )
      }
      // A blank `appId` falls back to the profile package. If that is blank too, the tool errors.
      val appId = JsonArgs.getString(args, "appId")?.takeIf { it.isNotBlank() }
        ?: packageProvider().takeIf { it.isNotBlank() }
        ?: return@newTool McpToolResult.error(
          "No app: pass `appId`, or select an app profile with an Android package.",
        )
      // A missing or null `fix` argument means false, so the tool stays read-only by default.
      val fix = JsonArgs.getBoolean(args, "fix") == true
      withContext(Dispatchers.IO) {
        // A device missing from the manager snapshot counts as offline, so it gets a bare state
        // with no probe rather than an error.
        McpToolResult.text(checkDriver(serial, appId, device?.isOnline ?: false, fix))
      }
    },
    )
  }

  /**
   * The verdict and fix are both derived from the same pre-fix state. Only an applied fix causes
   * the state to be rebuilt, so the report's verdict reflects the forward after the change.
   */
  private fun checkDriver(serial: String, appId: String, online: Boolean, fix: Boolean): String {
    val driver = DriverSnapshotHolder.flow.value.driverKind()
    var state = buildConnectionState(serial, appId, online, driver)

    val fixResult = if (fix) tryFix(state) else null
    // After an applied fix, re-derive the connection state so the report shows the new forward.
    if (fixResult?.applied == true) state = buildConnectionState(serial, appId, online, driver)

    // The app's processes from its run connection, if there is one.
    val run = ForwardRun.find(serial, appId)
    // The run is looked up again after any fix, so the process list matches the report's final
    // state.
    val connectionEvents = run?.processes() ?: emptyList()

    return ReportFormatter.buildReport(
      device = state,
      verdict = ForwardChecks.verdict(state),
      driver = driver,
      extra = fixResult?.message,
      driverLog = recentDriverLogLines(),
      connectionEvents = connectionEvents,
    )
  }

  /**
   * Builds the [DeviceState] for the device and app; an offline device gets a bare state,
   * an online one is read through [DeviceStateBuilder] with the app's run connection ports.
   */
  private fun buildConnectionState(
    serial: String,
    appId: String,
    online: Boolean,
    driver: DriverKind,
  ): DeviceState {
    // An offline device gets no DeviceStateBuilder read, so its state carries nothing beyond
    // serial and app.
    if (!online) return DeviceState(serial, appId, false)
    val run = ForwardRun.find(serial, appId)
    return DeviceStateBuilder().build(
      serial = serial,
      appId = appId,
      inAppWired = driver == DriverKind.IN_APP_SDK,
      forwardPort = run?.hostPort(),
      deviceHasForward = true,
      devicePort = run?.devicePort(),
    )
  }

  /**
   * Applies the fix the verdict allows to the app's in-app SDK forward, and audit-logs
   * what it changed.
   */
  private fun tryFix(state: DeviceState): FixResult {
    val verdict = ForwardChecks.verdict(state)
    // A verdict with no port has no fix, so it returns before a run connection is even looked up.
    val port = verdict.port()
      ?: return FixResult("Fix: nothing to fix for this verdict.")
    val run = ForwardRun.find(state.serial, state.appId)
      ?: return FixResult("Fix: no run connection to re-point; the next run sets up the forward.")
    // Only a forward-mismatch verdict is fixed from the forward's current state. Any other verdict
    // that carries a port moves the forward from its device port to that port.
    val fix = if (verdict.code == VerdictCode.FORWARD_MISMATCH) {
      run.fixForward(port)
    } else {
      FixAdvice.moveForwardFix(run.devicePort(), port, run.canForward(port))
    }
    fix.audit?.let { audit ->
      AuditLog.log("MCP", "check_driver fix", state.serial, "appId=${state.appId} $audit")
      AppLogger.i("McpCheckDriver", "check_driver fixed the in-app SDK forward for ${state.appId} on ${state.serial}: $audit")
    }
    // The hasAudit flag becomes applied, so only a fix that changed something triggers a rebuild
    // of the connection state.
    return FixResult(fix.line, fix.hasAudit)
  }

  /** Fix for a forward-mismatch verdict, decided from the forward's current state. */
  private fun ForwardRun.fixForward(port: Int): ForwardFix {
    val forwardState = forwardState()
    // A dropped forward is set again toward the verdict's port, with repointed passed as false.
    // Every other forward state reports against the forward's ports after any move.
    if (forwardState == ForwardState.DROPPED) {
      val recreated = if (canForward(port)) ForwardState.RECREATED else forwardState
      return FixAdvice.fixForKind(recreated, false, hostPort(), port)
    }
    // canForward is only called when the device port actually differs from the target, because &&
    // short-circuits.
    val repointed = devicePort() != port && canForward(port)
    return FixAdvice.fixForKind(forwardState, repointed, hostPort(), devicePort())
  }

  /**
   * Result of `fix`. [message] is the report line; [applied] gates re-deriving the
   * connection state.
   */
  private class FixResult(val message: String, val applied: Boolean = false)

  /** Recent driver-relevant lines from the app log, best-effort. */
  private fun recentDriverLogLines(): List<String> =
    try {
      /**
       * Only the last 8 marker-bearing lines from the log tail are kept, in log order.
       */
      AppLogger.tail(3000).lineSequence()
        .filter { line -> logMarkers.any { it in line } }
        .toList()
        .takeLast(8)
    } catch (e: Throwable) {
      // Any failure here, including an Error, yields no lines, so a log read never fails the
      // report.
      AppLogger.w("McpCheckDriver", "couldn't read the driver log lines", e)
      emptyList()
    }
}

package app.mcp.tools

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/**
 * The open project and all its stores; [projectDir] is null in the Welcome state, where project
 * tools answer "No project is open.".
 */
class AppState(val projectDir: File?) {

    /** The project folder, or the refusal every project tool gives without one. */
    fun requireProjectDir(): File = projectDir ?: throw NoProjectException()

    // region project (modules, packages, units, scenarios, chains, folders, tags, suites)
    /** The one project store; `project`, `catalog` and the other names in ProjectSurfaces.kt reach it. */
    val store: ProjectStore by lazy {
        requireProjectDir()
        ProjectStore(this).also { storeLoaded = true }
    }

    @Volatile
    private var storeLoaded = false

    /** Reads the project folder again if the store is loaded, after git changed the files in it. */
    fun reloadStore() {
        if (storeLoaded) store.reload()
    }
    // endregion

    // region engine (lint, translation context)
    /** What the runs last saw on the device; scenario reviews read it. */
    val deviceState = DeviceScreenState()

    init {
        projectDir?.let { WatchResolver.projectDir = it }
    }
    // endregion

    // region devices
    /** The connected devices and the selected one (one list, one selection; other names in DeviceManager.kt). */
    val devices: DeviceManager by lazy { DeviceManager() }

    /** The selected device's info for the flow-risk check, or null when none is selected. */
    fun selectedDeviceInfo(): DeviceInfo? = devices.selectedDevice.value?.let(::DeviceInfo)
    // endregion

    // region runs
    /** This session's runs: the run registry and the run controls (other names in RunService.kt). */
    val runService by lazy { RunService(this) }

    /** The strength check in progress, if any (ui_state). */
    val strengthCheck by lazy { StrengthCheck() }
    // endregion

    // region testdata (profiles, request keys, translations, bindings)
    /** Translation apps, languages and keys. */
    val translations by lazy { TranslationRepository(this) }

    /** App profiles and the active one. */
    val appProfiles by lazy { AppProfileState(this) }

    /** Param profiles, param sources and machine-local secrets. */
    val paramProfiles by lazy { ParamProfileStore(this) }

    /** Run settings pinned to scenarios and chains. */
    val bindings by lazy { RunBindings(this) }

    /** Network mock groups and rules. */
    val network by lazy { NetworkMocks(this) }

    private val deviceConfigFile = JsonFileState(kotlinx.serialization.builtins.ListSerializer(DeviceConfigProfile.serializer()), emptyList()) {
        File(requireProjectDir(), "device-config-profiles.json")
    }

    /** The device-config profiles (also [profilesFlow]), kept in `device-config-profiles.json`. */
    val deviceConfigProfiles: StateFlow<List<DeviceConfigProfile>> = deviceConfigFile.view { it }

    /** get_test_data's name for [deviceConfigProfiles]. */
    val profilesFlow: StateFlow<List<DeviceConfigProfile>> get() = deviceConfigProfiles
    // endregion

    // region ui
    // endregion
}

/** Thrown by project stores while no project is open; the server answers its message. */
class NoProjectException : IllegalStateException("No project is open.")

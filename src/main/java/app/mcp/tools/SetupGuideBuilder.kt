/*
 * Builds Markdown setup instructions as plain strings: one for Android through Gradle plugins and
 * one for iOS through Swift Package Manager. Each public builder first works out which hooks are
 * wired from the hook set. It then branches on whether the scope is empty: an empty scope gives
 * the default debug-only text, and a non-empty one adds Gradle scenario blocks or `Info.plist`
 * release keys that pick builds. The Android builder raises plugin versions through newerVersion,
 * which relies on parseVersionParts, and both builders finish with driverModeNote. The object
 * keeps no state, so its functions can be called in any order.
 */
package app.mcp.tools

import ge.devtool.app.libraries.LibraryVersions

/**
 * Builds the Markdown SDK setup guides for Android and iOS from the chosen [HookType]s and the
 * builds picked by an [SdkScope].
 */
internal object SetupGuideBuilder {
    /**
     * Android: Gradle plugin setup with the versions from [versions].
     */
    fun buildAndroidGuide(
        hooks: Set<HookType>,
        scope: SdkScope,
        versions: LibraryVersions,
    ): String = buildString {
        // These two flags gate every hook-specific line below. A set with neither hook gives an
        // empty Versions note and a plugins block that holds only the Android application plugin.
        val wireInstrumentation = HookType.INSTRUMENTATION in hooks
        val wireInterceptor = HookType.INTERCEPTOR in hooks
        // With picked builds, the versions are raised to at least 1.0.2 (instrumentation) and
        // 1.1.1 (interceptor).
        val instrVersion =
            if (scope.isEmpty) versions.androidInstrumentation
            else newerVersion(versions.androidInstrumentation, "1.0.2")
        // For example, with androidInterceptor "1.0.9" and a non-empty scope, the first segments
        // tie and then 0 < 1, so "1.1.1" is used; "1.2" would stay as written.
        val interceptVersion =
            if (scope.isEmpty) versions.androidInterceptor
            else newerVersion(versions.androidInterceptor, "1.1.1")
        appendLine("# Android setup")
        appendLine()
        // listOfNotNull drops unwired hooks, so with only the interceptor the note reads "network
        // interceptor 1.1.1" with no stray separator.
        val versionNote = listOfNotNull(
            if (wireInstrumentation) "app-instrumentation $instrVersion" else null,
            if (wireInterceptor) "network interceptor $interceptVersion" else null,
        ).joinToString(", ")
        appendLine("Versions: $versionNote. The Gradle plugins add the libraries; no dependency line and no code.")
        appendLine()
        appendLine("## 1. `app/build.gradle.kts`")
        appendLine()
        appendLine("```kotlin")
        appendLine("plugins {")
        appendLine("    id(\"com.android.application\")   // keep it first")
        if (wireInstrumentation) {
            appendLine("    id(\"io.github.devscenario.app-instrumentation\") version \"$instrVersion\"")
        }
        if (wireInterceptor) {
            appendLine("    id(\"io.github.devscenario.httpinterceptor.auto\") version \"$interceptVersion\"")
        }
        appendLine("}")
        // Scenario blocks are written only for a non-empty scope, which is the same condition that
        // raises the versions above. They stay inside the kotlin fence, so they must come before
        // the closing fence.
        if (!scope.isEmpty) {
            if (wireInstrumentation) {
                appendScenarioBlock("scenarioInstrumentation", scope)
            }
            if (wireInterceptor) {
                appendScenarioBlock("scenarioHttpInterceptor", scope)
            }
        }
        appendLine("```")
        appendLine()
        // The build-selection text goes after the fence so it renders as prose rather than code.
        appendLine(describeBuildSelection(scope))
        appendLine()
        appendLine("## 2. If Gradle can't find the plugins")
        appendLine()
        appendLine("They are on Maven Central and need Gradle 9.6 or newer. In `settings.gradle.kts`:")
        appendLine()
        appendLine("```kotlin")
        appendLine("pluginManagement { repositories { google(); mavenCentral(); gradlePluginPortal() } }")
        appendLine("dependencyResolutionManagement { repositories { google(); mavenCentral() } }")
        appendLine("```")
        appendLine()
        appendLine("A project that declares plugin versions once (root `build.gradle.kts` with `apply false`, or `[plugins]` in `gradle/libs.versions.toml`) adds the ids there and applies them in the app module without a version.")
        appendLine()
        // Uses append instead of appendLine because the note already ends with a newline, or is
        // empty when instrumentation isn't wired.
        append(driverModeNote("--android-driver-mode in-app-sdk", wireInstrumentation))
    }

    /**
     * iOS: Swift Package Manager setup with the versions from [versions] and the package names
     * from [IosPackageNames].
     */
    fun buildIosGuide(
        hooks: Set<HookType>,
        scope: SdkScope,
        versions: LibraryVersions,
    ): String = buildString {
        val wireInstrumentation = HookType.INSTRUMENTATION in hooks
        val wireInterceptor = HookType.INTERCEPTOR in hooks
        appendLine("# iOS setup")
        appendLine()
        appendLine("Swift Package Manager, iOS 13 or later (CocoaPods isn't supported). In Xcode: File › Add Package Dependencies…, enter each URL and add the product to the app target. Or in `Package.swift`:")
        appendLine()
        appendLine("```swift")
        if (wireInstrumentation) {
            // Uses the iOS versions as given with `from:`. Unlike Android, the scope never raises
            // them.
            appendLine(".package(url: \"https://git.example/sampleorg/app-instrumentation-ios.git\", from: \"${versions.iosInstrumentation}\"),")
        }
        if (wireInterceptor) {
            appendLine(".package(url: \"https://git.example/sampleorg/httpinterceptor-ios.git\", from: \"${versions.iosInterceptor}\"),")
        }
        appendLine("// in the app target's dependencies:")
        if (wireInstrumentation) {
            appendLine(".product(name: \"DevScenarioAppInstrumentation\", package: \"${IosPackageNames.instrumentationPackage}\"),")
        }
        if (wireInterceptor) {
            appendLine(".product(name: \"DevScenarioHttpInterceptorAuto\", package: \"${IosPackageNames.interceptorPackage}\"),")
        }
        appendLine("```")
        appendLine()
        // Same listOfNotNull pattern as the Android version note; only wired hooks add a clause,
        // joined with "; ".
        val noCode = listOfNotNull(
            if (wireInstrumentation) "app-instrumentation starts itself when the app finishes launching" else null,
            if (wireInterceptor) "the interceptor captures every URLSession" else null,
        ).joinToString("; ")
        appendLine("No code: $noCode.")
        // The App Transport Security snippet is shown only when the interceptor is wired.
        if (wireInterceptor) {
            appendLine()
            appendLine("The interceptor also needs this in `Info.plist`, so the app may talk to Dev Scenario on the Mac:")
            appendLine()
            appendLine("```xml")
            appendLine("<key>NSAppTransportSecurity</key>")
            appendLine("<dict><key>NSAllowsLocalNetworking</key><true/></dict>")
            appendLine("```")
        }
        appendLine()
        // describeIosBuilds ends every line with a newline, so the appendLine after it leaves one
        // blank line before the driver note.
        append(describeIosBuilds(hooks, scope))
        appendLine()
        append(driverModeNote("--ios-driver-mode in-app-sdk", wireInstrumentation))
    }

    /**
     * One Gradle scenario block. An [SdkScope.onlyListed] scope opens with `debug = false`.
     */
    private fun StringBuilder.appendScenarioBlock(blockName: String, scope: SdkScope) {
        appendLine()
        appendLine("$blockName {")
        // Turning debug off removes the default, so only the builds matched by the lines below get
        // the libraries. describeBuildSelection words its closing sentence to match.
        if (scope.onlyListed) {
            appendLine("    debug = false   // builds no block below picks get nothing")
        }
        // Each application id gets its own forApplicationId line; an empty list adds none.
        for (app in scope.applicationIds) {
            appendLine("    forApplicationId(\"$app\") { release = true }")
        }
        if (scope.variants.isNotEmpty()) {
            // All variants go into one call, each quoted: ["qaDebug", "staging"] becomes
            // forBuildVariants("qaDebug", "staging") with joinToString's default ", " separator.
            appendLine("    forBuildVariants(${scope.variants.joinToString { "\"$it\"" }}) { release = true }")
        }
        appendLine("}")
    }

    /**
     * Tells the user which builds the generated Gradle blocks leave on, naming the defaults too.
     */
    private fun describeBuildSelection(scope: SdkScope): String {
        // An empty scope means no scenario blocks were generated, so the text describes the
        // plugins' defaults instead.
        if (scope.isEmpty) {
            return "Debug builds (every variant of the `debug` build type, flavors included) get the libraries and start them; release builds get nothing. To add a QA or staging build, call sdk_setup again with `applicationIds` or `variants`."
        }
        return buildString {
            append("The blocks pick builds ")
            // When both lists are set, the two phrases join with " and ".
            append(
                listOfNotNull(
                    if (scope.applicationIds.isNotEmpty()) {
                        "by application id (give the full resolved `applicationId`, `applicationIdSuffix` included)"
                    } else {
                        null
                    },
                    if (scope.variants.isNotEmpty()) {
                        "by exact variant name (use it when environments share one app id)"
                    } else {
                        null
                    },
                ).joinToString(" and "),
            )
            append(
                ". A picked build gets the libraries and runs them, release build types included (`release = true`); ",
            )
            // Mirrors appendScenarioBlock, where onlyListed writes `debug = false`.
            if (scope.onlyListed) {
                append("every other build gets nothing.")
            } else {
                append("other builds keep the defaults: debug builds only.")
            }
            append(
                " Keep picked release builds internal (QA, Firebase App Distribution), never the store build: the SDK lets Dev Scenario drive the app and the interceptor sends every request to it.",
            )
        }
    }

    /**
     * Says which iOS builds start the libraries and, for a scoped setup, which `Info.plist`
     * release keys turn them on.
     */
    private fun describeIosBuilds(hooks: Set<HookType>, scope: SdkScope): String = buildString {
        appendLine("## Which builds run them")
        appendLine()
        appendLine("Debuggable builds (simulator, development signing) start them. App Store, TestFlight and ad hoc builds link them but keep them off unless the `Info.plist` release key turns them on.")
        // The early return@buildString keeps the text written so far and skips the key snippet.
        if (scope.isEmpty) {
            appendLine("For a QA or TestFlight build, call sdk_setup again with `applicationIds` (bundle ids) or `configurations`.")
            return@buildString
        }
        appendLine()
        // One key per hook in the set, in the set's iteration order. Any hook other than
        // INSTRUMENTATION maps to the interceptor key.
        val keys = hooks.map {
            if (it == HookType.INSTRUMENTATION) {
                "DevScenarioInstrumentationEnabledInRelease"
            } else {
                "DevScenarioInterceptorEnabledInRelease"
            }
        }
        appendLine("```xml")
        for (key in keys) {
            appendLine("<key>$key</key>")
            // When application ids are present, each key gets the bundle-id array and
            // configurations are ignored for it. Otherwise the key points at a build setting.
            if (scope.applicationIds.isNotEmpty()) {
                appendLine("<array>${scope.applicationIds.joinToString("") { "<string>$it</string>" }}</array>")
            } else {
                // The backslash stops Kotlin string templating, so the literal
                // `$(DEVSCENARIO_ENABLED)` is written out for Xcode to expand.
                appendLine("<string>\$(DEVSCENARIO_ENABLED)</string>")
            }
        }
        appendLine("```")
        if (scope.applicationIds.isNotEmpty()) {
            appendLine("On only in builds whose bundle id is listed (exact match).")
        } else {
            appendLine("Then set the user-defined build setting `DEVSCENARIO_ENABLED` to `YES` for those configurations only (Build Settings › + › Add User-Defined Setting), or in an `.xcconfig`:")
            appendLine()
            appendLine("```")
            // Writes one xcconfig line per configuration, so an empty configurations list gives an
            // empty fence.
            for (configuration in scope.configurations) {
                appendLine("DEVSCENARIO_ENABLED[config=${configuration}] = YES")
            }
            appendLine("```")
            appendLine("An unset setting expands to an empty string, which is off.")
        }
        appendLine("Keep such builds internal (QA, TestFlight testers), never the App Store build.")
    }

    /** Empty when app-instrumentation isn't wired. */
    private fun driverModeNote(flag: String, wireInstrumentation: Boolean): String {
        // Both guides append this note unconditionally, so returning an empty string leaves their
        // output unchanged.
        if (!wireInstrumentation) return ""
        return "Dev Scenario's app drives through the in-app SDK by default. The CLI uses it with `$flag` (ci_workflow adds it); a build without the SDK falls back to the platform driver.\n"
    }

    /**
     * [version] when it is at least [floor], else [floor]. Versions compare segment by segment;
     * a missing segment counts as 0.
     */
    fun newerVersion(version: String, floor: String): String {
        val versionParts = parseVersionParts(version)
        val floorParts = parseVersionParts(floor)
        // Compares up to the longer list, padding the shorter one with 0. For example, "1.0.10"
        // against "1.0.2" parses to [1,0,10] and [1,0,2], and the comparisons give 0, 0, 1. The
        // first non-zero result is 1, so the version is returned. The map evaluates every segment
        // before firstOrNull picks the first non-zero result.
        val comparison = (0 until maxOf(versionParts.size, floorParts.size))
            .map { index ->
                val versionPart = if (index in versionParts.indices) versionParts[index] else 0
                val floorPart = if (index in floorParts.indices) floorParts[index] else 0
                versionPart.compareTo(floorPart)
            }
            .firstOrNull { it != 0 }
        // A null comparison means every segment tied, so the version wins ("1.0" against "1.0.0"
        // gives "1.0"). The winner is returned as written, not rebuilt from its parsed numbers.
        return if ((comparison ?: 0) >= 0) version else floor
    }

    /**
     * The numeric value of each dot-separated segment of [version]: its leading digits, or 0
     * when it starts with none.
     */
    private fun parseVersionParts(version: String): List<Int> = version
        .split(".")
        .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}

package app.mcp.tools

/**
 * The Swift package names of the iOS libraries, as the setup guide's `.product(package:)` lines
 * name them: each package is named after its repository.
 */
object IosPackageNames {
    /** The package at `app-instrumentation-ios.git`. */
    const val instrumentationPackage = "app-instrumentation-ios"

    /** The package at `httpinterceptor-ios.git`. */
    const val interceptorPackage = "httpinterceptor-ios"
}

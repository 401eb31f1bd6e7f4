/*
 * Holds lists of application ids, variants and configurations plus an onlyListed flag.
 */
package app.mcp.tools

internal data class SdkScope(
    val applicationIds: List<String> = emptyList(),
    val variants: List<String> = emptyList(),
    val configurations: List<String> = emptyList(),
    /**
     * Narrow to exactly the listed [applicationIds]/[variants]/[configurations].
     */
    val onlyListed: Boolean = false,
) {
    /**
     * Ignores onlyListed, so a scope with onlyListed true and no lists still counts as empty.
     */
    val isEmpty: Boolean
        get() = applicationIds.isEmpty() && variants.isEmpty() && configurations.isEmpty()
}

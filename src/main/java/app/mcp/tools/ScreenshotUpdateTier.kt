/*
 * Gives the DESTRUCTIVE tier when the arguments set `updateScreenshots` true and carry no
 * `source`; otherwise tierFor gives null.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

object ScreenshotUpdateTier {
    fun tierFor(json: JsonObject): McpToolTier? =
        McpToolTier.DESTRUCTIVE.takeIf {
            // If `source` reads as a string, the tier stays null.
            isUpdatingScreenshots(json) && JsonArgs.getString(json, "source") == null
        }

    fun isUpdatingScreenshots(json: JsonObject): Boolean =
        JsonArgs.getBoolean(json, "updateScreenshots") == true
}

package app.mcp.tools

/**
 * What fetching a request key gave: the [value] or why not ([error]), the last answer's [body],
 * and one line per HTTP attempt saying how it ended.
 */
data class FetchResult(
    val value: String?,
    val error: String?,
    val body: String?,
    val attempts: List<String>,
)

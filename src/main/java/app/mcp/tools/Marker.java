/*
 * Empty final class with no fields or methods, carrying no state.
 */
package app.mcp.tools;

public final class Marker {
}

/*
 * Lists the two hook kinds, instrumentation and interceptor.
 */
package app.mcp.tools;

public enum HookType {
  INSTRUMENTATION,
  INTERCEPTOR;
}

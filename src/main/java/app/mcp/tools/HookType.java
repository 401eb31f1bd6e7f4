package app.mcp.tools;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HookType {
  INSTRUMENTATION,
  INTERCEPTOR;

  /**
   * Built once from values(); getEntries returns this shared list without recopying.
   */
  private static final EnumEntries<HookType> entries = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<HookType> getEntries() {
    return entries;
  }
}

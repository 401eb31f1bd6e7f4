package app.mcp.tools;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.JvmName;

public enum Platform {
  ANDROID("android"),
  IOS("ios");

  private final String displayName;
  private static final EnumEntries<Platform> entries = EnumEntriesKt.enumEntries(values());

  Platform(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Exposed to Java as getLabel; returns the lowercase name from the constructor, e.g. "ios".
   */
  @JvmName(name = "getLabel")
  public final String getLabel() {
    return displayName;
  }
}

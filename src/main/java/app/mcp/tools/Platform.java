package app.mcp.tools;

public enum Platform {
  ANDROID("android"),
  IOS("ios");

  private final String label;

  Platform(String label) {
    this.label = label;
  }

  /**
   * Returns the lowercase name from the constructor, e.g. "ios".
   */
  public final String getLabel() {
    return label;
  }
}

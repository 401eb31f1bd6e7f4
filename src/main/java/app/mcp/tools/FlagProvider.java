package app.mcp.tools;

import kotlin.jvm.functions.Function0;

public final class FlagProvider {
  public static final Function0<Boolean> flagSupplier = FlagProvider::readFlag;

  public static final Function0<Boolean> getFlagSupplier() {
    return flagSupplier;
  }

  public static final Function0<Boolean> flagSupplier() {
    return flagSupplier;
  }

  private static final boolean readFlag() {
    FlagStore.Companion companion = FlagStore.Companion;
    // Unboxing to boolean throws NullPointerException if the stored flag value is null.
    return (Boolean) companion.getInstance().getFlag().getValue();
  }
}

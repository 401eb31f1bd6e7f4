/*
 * Exposes a single shared supplier that returns the stored flag's value.
 */
package app.mcp.tools;

import kotlin.jvm.functions.Function0;

public final class FlagProvider {
  private static final Function0<Boolean> flagSupplier = FlagProvider::readFlag;

  public static final Function0<Boolean> getFlagSupplier() {
    return flagSupplier;
  }

  /**
   * Runs on every invoke of the supplier, so callers see the flag's current value.
   */
  private static final boolean readFlag() {
    return FlagStore.Companion.getInstance().getFlag().getValue();
  }
}

/*
 * Turns raw aim input into either a canted request or optic aiming, never both. When supported,
 * enabled and no screen is open, holding aim starts a tactical session that cants; otherwise it
 * aims through the optic, and each outcome can be cancelled by its own blocked flag.
 */
package com.selrinia.gwo.client.animation;

/** Resolves canted and optic aiming input without storing any state. */
public final class CantedAimInput {
  private CantedAimInput() {}

  public static Resolution resolve(
      boolean supported,
      boolean tacticalStanceEnabled,
      boolean rawOpticAiming,
      boolean screenOpen,
      boolean cantedBlocked,
      boolean opticBlocked) {
    boolean tacticalSession =
        supported && tacticalStanceEnabled && rawOpticAiming && !screenOpen;
    boolean canted = tacticalSession && !cantedBlocked;
    boolean optic = rawOpticAiming && !screenOpen && !tacticalSession && !opticBlocked;
    return new Resolution(canted, optic);
  }

  public record Resolution(boolean cantedRequested, boolean opticAiming) {
    public boolean gameplayAiming() {
      return cantedRequested || opticAiming;
    }
  }
}

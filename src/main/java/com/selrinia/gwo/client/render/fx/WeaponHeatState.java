/*
 * Heat cools linearly from the last update. shot first brings the value up to date, then adds
 * perShot capped at 1, and ignores an event id still among the last 64. For example, 0.6 after 2 s
 * at 0.2 per second samples as 0.2.
 */
package com.selrinia.gwo.client.render.fx;

import java.util.ArrayDeque;

/** Heat of one gun that cools over time and ignores repeated shot events. */
public final class WeaponHeatState {
  private float heat;
  private double updated;
  private final ArrayDeque<Long> recentEvents = new ArrayDeque<>();

  public boolean shot(long event, double now, float perShot, float coolPerSecond) {
    if (recentEvents.contains(event)) return false;
    heat = sample(now, coolPerSecond);
    updated = now;
    heat = Math.min(1F, heat + perShot);
    recentEvents.addLast(event);
    if (recentEvents.size() > 64) recentEvents.removeFirst();
    return true;
  }

  public float sample(double now, float coolPerSecond) {
    return Math.max(0F, heat - (float) Math.max(0, now - updated) * coolPerSecond);
  }
}

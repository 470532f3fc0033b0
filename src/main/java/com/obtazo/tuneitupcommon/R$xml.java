/*
 * Holds five int constants for named xml entries, sharing upper bits 0x7f15 and rising
 * consecutively from 0x7f150004 to 0x7f150008 in name order; the class cannot be instantiated.
 */
package com.obtazo.tuneitupcommon;

public final class R$xml {
  public static final int standalone_badge=0x7f150004;
  public static final int standalone_badge_gravity_bottom_end=0x7f150005;
  public static final int standalone_badge_gravity_bottom_start=0x7f150006;
  public static final int standalone_badge_gravity_top_start=0x7f150007;
  public static final int standalone_badge_offset=0x7f150008;

  private R$xml() {}
}

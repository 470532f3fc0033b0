/*
 * Reads the screen's display metrics and converts dp values to pixels using the density factor.
 */
package com.obtazo.reward;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UIUtils {

  /**
   * 获取屏幕分辨率的信息
   */
  public static DisplayMetrics getDisplayMetrics(Context cxt)
  {
    DisplayMetrics dm = new DisplayMetrics();
    // A null context or a missing window manager returns new, unfilled metrics.
    if (cxt ==null)
    {
      return dm;
    }
    WindowManager wm = (WindowManager) cxt
      .getSystemService(Context.WINDOW_SERVICE);
    if (wm == null)
    {
      return dm;
    }
    wm.getDefaultDisplay().getMetrics(dm);
    return dm;
  }


  public static float dp2px(Context cxt, int dpValue)
  {
    DisplayMetrics dm = getDisplayMetrics(cxt);
    // For example, 16 dp at density 2.0 gives 32.0 px.
    return dpValue * dm.density;
  }
}

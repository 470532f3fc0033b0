/*
 * Maps layout resource ids and root view tags to data binding classes for four common layouts.
 * getDataBinder turns a resource id into a local constant through INTERNAL_LAYOUT_ID_LOOKUP,
 * checks the root view's tag, and builds the matching binding. getLayoutId runs the other way,
 * from tag to resource id, through InnerLayoutIdLookup. Layouts not listed here give null or 0.
 * collectDependencies adds the base adapters mapper, and convertBrIdToString names binding
 * variable ids.
 */
package com.obtazo.tuneitupcommon;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import layoutbinding.CustomDialogBindingImpl;
import layoutbinding.DeleteCountBindingImpl;
import layoutbinding.OverheadActionViewBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
   * layout is not one of these four.
   */
  private static final int LAYOUT_COMMONCUSTOMBTTON = 1;

  private static final int LAYOUT_COMMONCUSTOMDIALOG = 2;

  private static final int LAYOUT_COMMONFILEACTIONBARLAYOUT = 3;

  private static final int LAYOUT_COMMONOVERHEADACTIONVIEW = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.common_custom_btton, LAYOUT_COMMONCUSTOMBTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.common_custom_dialog, LAYOUT_COMMONCUSTOMDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.common_file_action_bar_layout, LAYOUT_COMMONFILEACTIONBARLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.common_overhead_action_view, LAYOUT_COMMONOVERHEADACTIONVIEW);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields 0, skips the switch and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout needs a root tag equal to "layout/<name>_0". A null tag throws
      // RuntimeException, and any other value throws IllegalArgumentException that names the tag
      // it received.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_COMMONCUSTOMBTTON: {
          // The binding class is fixed by this case alone; here common_custom_btton is bound with
          // TextItemBindingImpl.
          if("layout/common_custom_btton_0".equals(tag)) {
            return new layoutbinding.TextItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for common_custom_btton is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMONCUSTOMDIALOG: {
          if("layout/common_custom_dialog_0".equals(tag)) {
            return new CustomDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for common_custom_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMONFILEACTIONBARLAYOUT: {
          if("layout/common_file_action_bar_layout_0".equals(tag)) {
            return new DeleteCountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for common_file_action_bar_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMONOVERHEADACTIONVIEW: {
          if("layout/common_overhead_action_view_0".equals(tag)) {
            return new OverheadActionViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for common_overhead_action_view is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and unknown tags both give 0. The map holds only the four "_0" tags, so
    // "layout/common_custom_dialog_0" gives R.layout.common_custom_dialog.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * With several root views, only the first view's tag is checked, and only for a known layout.
   * Every path returns null, including a known layout whose first view has a tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0 and 1.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Each table sits in its own nested holder, so its static block fills it only when the holder is
   * first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/common_custom_btton_0", R.layout.common_custom_btton);
      sKeys.put("layout/common_custom_dialog_0", R.layout.common_custom_dialog);
      sKeys.put("layout/common_file_action_bar_layout_0", R.layout.common_file_action_bar_layout);
      sKeys.put("layout/common_overhead_action_view_0", R.layout.common_overhead_action_view);
    }
  }
}

/*
 * A bottom sheet that pages through image tips in a ViewPager2, with a row of dots under the pager
 * and a close button. Callers pass the list through setTips before the view is created.
 * onViewCreated binds the views, and setupViewPager then hands the list to the adapter, builds one
 * dot per adapter item, posts a pass that sizes the pager, and registers a page callback that
 * moves the selected state between dots. That callback is unregistered in onDestroyView.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.imagetip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;

import tip.TipAdapter;
import tip.TipItem;

public class BottomImageTipDialog extends BottomSheetDialogFragment {
   private ImageView closeView;
   // ViewPager 的页面改变回调
   private ViewPager2.OnPageChangeCallback pageChangeCallback;
   // 卡片内容 Viewpage
   private ViewPager2 viewPager;
   // 适配器
   private TipAdapter adapter;
   // Viewpage 下方的分页指示容器布局
   private LinearLayout indicatorContainer;
   /**
    * Held only in memory, not in the arguments Bundle, so a recreated dialog starts with null
    * here; the adapter then gets no items and the height pass returns early.
    */
   private ArrayList<TipItem> tips;

   public BottomImageTipDialog() {
      // No-arg constructor
   }

   /**
    * 视图创建之后调用的方法
    *
    * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
    * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
    *                           saved state as given here.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      viewPager = view.findViewById(R.id.view_page);
      indicatorContainer = view.findViewById(R.id.indicator_container);
      closeView = view.findViewById(R.id.close);

      // Must run after the finds above, since it uses viewPager and indicatorContainer directly.
      setupViewPager();
      closeView.setOnClickListener(this::onCloseClicked);
   }

   private void setupViewPager() {
      adapter = new TipAdapter(requireActivity());
      viewPager.setAdapter(adapter);
      // A null or empty list never reaches setItems, so the adapter keeps whatever items it starts
      // with.
      if (tips != null && !tips.isEmpty()) {
         adapter.setItems(tips);
      }
      // The dot count follows the adapter's count rather than tips, so dots and pages stay
      // matched.
      addIndicators(adapter.getItemCount());
      adjustPagerHeight();

      // 注册页面改变监听
      pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
         @Override
         public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Update indicator states
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
               View indicator = indicatorContainer.getChildAt(i);
               indicator.setSelected(position == i);
            }
         }
      };
      viewPager.registerOnPageChangeCallback(pageChangeCallback);
   }


   /**
    * dismissAllowingStateLoss still closes the sheet when the tap arrives after state is saved,
    * where plain dismiss would throw.
    */
   private void onCloseClicked(View view) {
      // 关闭对话框
      dismissAllowingStateLoss();
   }


   /**
    * The Bundle stays empty, so tips must still be supplied through setTips.
    */
   public static BottomImageTipDialog newInstance() {
      BottomImageTipDialog dialog = new BottomImageTipDialog();
      Bundle args = new Bundle();
      dialog.setArguments(args);
      return dialog;
   }

   @Override
   public int getTheme() {
      return R.style.Theme_Swiftiofree2;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dialog_bottom_image_tip, container, false);
   }


   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Detaches the callback, which holds indicatorContainer, from the pager of the view being
      // torn down.
      viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
   }


   /*
    * 添加ViewPage 下方的点
    */
   private void addIndicators(int size) {
      // 创建
      float density = getResources().getDisplayMetrics().density;
      // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 8dp gives
      // 22.5, which becomes 22 px, and 6dp gives 17 px.
      int indicatorSize = (int) (8 * density + 0.5f); // Convert 8dp to pixels
      int indicatorMargin = (int) (6 * density + 0.5f); // Convert 6dp to pixels

      // Clearing first keeps a repeated call from adding a second set of dots.
      indicatorContainer.removeAllViews();
      for (int i = 0; i < size; i++) {
         View indicator = new View(requireContext());
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
         // The last dot gets no end margin, so the row has no trailing gap.
         if (i < size - 1) {
            params.setMarginEnd(indicatorMargin);
         }
         indicator.setLayoutParams(params);
         indicator.setBackgroundResource(R.drawable.indicator_selector);
         indicatorContainer.addView(indicator);
      }
   }

   /*
    * 调整视图高度
    * */
   private void adjustPagerHeight() {
      // Post to ensure the view is measured after layout
      viewPager.post(new Runnable() {
         @Override
         public void run() {
            // 未设置数据时（例如重建后）无需调整
            if (tips == null) {
               return;
            }
            // Each tip is inflated off-screen with the same page layout and measured. The tallest
            // one sets the pager height, so every page fits and the sheet does not resize while
            // swiping.
            int maxHeight = 0;
            for (TipItem item : tips) {
               // Inflate item layout
               View itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_image_tip, viewPager, false);
               // Set item data
               TextView titleView = itemView.findViewById(R.id.item_title);
               TextView descriptionView = itemView.findViewById(R.id.item_des);
               ImageView imageView = itemView.findViewById(R.id.item_image);

               titleView.setText(item.getTitleResId());
               descriptionView.setText(item.getDescription());
               imageView.setImageResource(item.getImageResId());

               // Measure item with ViewPager's current width
               int widthSpec = View.MeasureSpec.makeMeasureSpec(viewPager.getWidth(), View.MeasureSpec.EXACTLY);
               // UNSPECIFIED lets each page report its natural height, not one limited by the
               // pager's current size.
               int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
               itemView.measure(widthSpec, heightSpec);

               int height = itemView.getMeasuredHeight();
               if (height > maxHeight) {
                  maxHeight = height;
               }
            }

            // If the pager width was still 0 or every page measured 0, the layout height is left
            // as it is.
            if (maxHeight > 0) {
               ViewGroup.LayoutParams params = viewPager.getLayoutParams();
               params.height = maxHeight;
               viewPager.setLayoutParams(params);
            }
         }
      });
   }


   /**
    * Keeps the caller's list reference; call before the view is created, because setupViewPager
    * reads it once.
    */
   public void setTips(ArrayList<TipItem> tips) {
      this.tips = tips;
   }
}

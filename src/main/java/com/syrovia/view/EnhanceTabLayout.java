/*
 * Wraps a Material TabLayout inflated from enhance_tab_layout and gives each tab a custom view
 * that holds a text label and an indicator bar. init reads the styled attributes first, so
 * colours, sizes and mode are set before the selection listener and addTab use them. On every
 * selection the listener colours the selected label, shows a rounded indicator under it and hides
 * the others. setupWithViewPager adds a second listener that also moves the pager. mCustomViewList
 * must stay in tab order, since that listener indexes it by tab position.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzDisplay;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 改进的 TabLayout
 */
public class EnhanceTabLayout extends FrameLayout {
	private TabLayout mTabLayout;

	//TabLayout的字符串列表
	private List<String> mTabList;

	//TabLayout的自定义View列表
	private List<View> mCustomViewList;

	/**
	 * Colour of the rounded indicator drawn under the selected tab.
	 */
	private int mSelectIndicatorColor;

	private int mSelectTextColor;

	private int mUnSelectTextColor;

	// 溢出模式
	private int mTabMode;

	// 下标高度
	private int mIndicatorHeight;

	// 下标宽度，如果为0，使用文本的实际宽度，如果为-1使用整体平均宽度
	private int mIndicatorWidth;

	// 字体大小
	private int mTabTextSize;

	public EnhanceTabLayout(Context context) {
		super(context);
		init(context, null);
	}

	public EnhanceTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EnhanceTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public EnhanceTabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void readAttr(Context context, AttributeSet attrs) {
		// Defaults when an attribute is absent: indicator height 1 px, indicator width -1, text
		// size 13 px and mode 2, which init maps to scrollable.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EnhanceTabLayout);

		mSelectIndicatorColor = typedArray.getColor(R.styleable.EnhanceTabLayout_tabIndicatorColor, context.getResources().getColor(R.color.iOS_image_red));
		mUnSelectTextColor = typedArray.getColor(R.styleable.EnhanceTabLayout_tabTextColor, context.getResources().getColor(R.color.iOS_dark_color));
		mSelectTextColor = typedArray.getColor(R.styleable.EnhanceTabLayout_tabSelectTextColor, context.getResources().getColor(R.color.iOS_image_red));
		mIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabIndicatorHeight, 1);
		// mIndicatorWidth belongs to this instance and is read by its own selection listeners.
		mIndicatorWidth = typedArray.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabIndicatorWidth, -1);
		mTabTextSize = typedArray.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabTextSize, 13);
		mTabMode = typedArray.getInt(R.styleable.EnhanceTabLayout_tab_Mode, 2);
		typedArray.recycle();
	}

	private void init(final Context context, AttributeSet attrs) {
		// Attributes must be read before the listener below and before any addTab call, since both
		// read these fields.
		readAttr(context, attrs);
		mTabList = new ArrayList<>();
		mCustomViewList = new ArrayList<>();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with attachToRoot true, so the returned view is this FrameLayout and the
		// TabLayout is found inside it.
		View view = inflater.inflate(R.layout.enhance_tab_layout, this, true);
		mTabLayout = view.findViewById(R.id.enhance_tab_view);
		// Only 1 selects fixed mode; every other value, including the default 2, gives scrollable
		// mode.
		mTabLayout.setTabMode(mTabMode == 1 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);

		// 消除tab的灰色点击范围
		mTabLayout.setTabRippleColor(ColorStateList.valueOf(0));

		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Walks all tabs on each selection because onTabUnselected is empty, so the
				// previously selected tab must be reset here.
				for (int i = 0; i < mTabLayout.getTabCount(); i++) {
					View view = mTabLayout.getTabAt(i).getCustomView();

					// Stops at the first tab without a custom view; tabs added through addTab
					// always carry one.
					if (view == null)
						break;

					TextView textView = view.findViewById(R.id.tab_item_text);
					if (i == tab.getPosition()) {
						// 设置被选中后的文字样式
						textView.setTextColor(mSelectTextColor);

						// A width below -1 leaves the indicator as it is, so only the text colour
						// changes.
						if (mIndicatorWidth < -1)
							continue;

						View indicatorView = view.findViewById(R.id.tab_item_indicator);
						// Builds a new drawable on each selection, using the indicator colour and
						// a corner radius from a dimension resource.
						GradientDrawable gradientDrawable = new GradientDrawable();
						gradientDrawable.setColor(mSelectIndicatorColor);
						gradientDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.view_horizontal_padding2));
						indicatorView.setBackgroundDrawable(gradientDrawable);
						indicatorView.setVisibility(VISIBLE);
					} else {
						// 清空未被选中的文字样式
						textView.setTextColor(mUnSelectTextColor);

						if (mIndicatorWidth < -1)
							continue;

						view.findViewById(R.id.tab_item_indicator).setVisibility(INVISIBLE);
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}
	/**
	 * Returns the live list rather than a copy; ViewPagerOnTabSelectedListener indexes it by tab
	 * position.
	 */
	public List<View> getCustomViewList() {
		return mCustomViewList;
	}

	public void addOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
		mTabLayout.setOnTabSelectedListener(listener);
	}

	public void setupWithViewPager(ViewPager viewPager) {
		// This listener is added next to the one from init, so both run: it moves the pager and
		// repeats the styling pass.
		mTabLayout.addOnTabSelectedListener(new ViewPagerOnTabSelectedListener(viewPager, this));
	}

	public TabLayout getTabLayout() {
		return mTabLayout;
	}

	public void addTab(String tab) {
		// The label list, the custom-view list and the TabLayout grow together, so index i in each
		// one refers to the same tab.
		mTabList.add(tab);
		// New tabs start in the unselected text colour, with the indicator size already set.
		View tabView = getTabView(getContext(), tab, mIndicatorWidth, mIndicatorHeight, mTabTextSize, mUnSelectTextColor);
		mCustomViewList.add(tabView);
		mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabView));
	}

	public void removeAllTabs() {
		// Clears both lists together with the tabs so that they stay aligned for later addTab
		// calls.
		if (!DzArrays.isEmpty(mTabList))
			mTabList.clear();

		if (!DzArrays.isEmpty(mCustomViewList))
			mCustomViewList.clear();
		mTabLayout.removeAllTabs();
	}

	public static View getTabView(Context context, String text, int indicatorWidth, int indicatorHeight, int textSize, int textColor) {
		// Inflated without a parent, so the caller decides where the view is attached; addTab
		// hands it to a TabLayout tab.
		View view = LayoutInflater.from(context).inflate(R.layout.tab_item_layout, null);
		TextView textView = view.findViewById(R.id.tab_item_text);
		View indicatorView = view.findViewById(R.id.tab_item_indicator);
		// textSize arrives in pixels and is applied as pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textView.setTextColor(textColor);
		textView.setText(text);
		ViewGroup.LayoutParams layoutParams = indicatorView.getLayoutParams();
		// -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the indicator fills its parent's
		// width. 0 becomes the measured text width plus horizontal padding; for example, text 48
		// px wide with 8 px padding on each side gives 64. Any other value is used as given.
		if (indicatorWidth == -1) {
			indicatorWidth = -1;
		} else if (indicatorWidth == 0) {
			indicatorWidth = (int)(textView.getPaint().measureText(text) + textView.getPaddingLeft() + textView.getPaddingRight());
		}
		layoutParams.width = indicatorWidth;
		layoutParams.height = indicatorHeight;
		indicatorView.setLayoutParams(layoutParams);
		return view;
	}

	/**
	 * Holds the pager strongly and the EnhanceTabLayout through a WeakReference, and reads that
	 * layout's private colour and width fields directly, which the nesting allows.
	 */
	public static class ViewPagerOnTabSelectedListener implements TabLayout.OnTabSelectedListener {

		private final ViewPager mViewPager;
		private final WeakReference<EnhanceTabLayout> mTabLayoutRef;

		public ViewPagerOnTabSelectedListener(ViewPager viewPager, EnhanceTabLayout tabLayout) {
			mViewPager = viewPager;
			mTabLayoutRef = new WeakReference<>(tabLayout);
		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {

			// The pager moves first; then the tab views are restyled from the layout's custom-view
			// list using the tab's position.
			mViewPager.setCurrentItem(tab.getPosition());
			EnhanceTabLayout tabLayout = mTabLayoutRef.get();
			List<View> viewList = tabLayout.getCustomViewList();

			if (viewList == null || viewList.size() == 0)
				return;

			for (int i = 0; i < viewList.size(); i++) {
				View view = viewList.get(i);

				if (view == null)
					break;

				TextView textView = view.findViewById(R.id.tab_item_text);

				if (i == tab.getPosition()) {
					// 设置被选中后的文字样式
					textView.setTextColor(tabLayout.mSelectTextColor);

					// Reads the width of the layout this listener belongs to.
					if (tabLayout.mIndicatorWidth < -1)
						continue;

					View indicatorView = view.findViewById(R.id.tab_item_indicator);
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setColor(tabLayout.mSelectIndicatorColor);
					// The corner radius comes from the pager's resources rather than from a stored
					// Context.
					gradientDrawable.setCornerRadius(mViewPager.getResources().getDimension(R.dimen.view_horizontal_padding2));
					indicatorView.setBackgroundDrawable(gradientDrawable);
					indicatorView.setVisibility(VISIBLE);
				} else {
					// 清空未被选中的文字样式
					textView.setTextColor(tabLayout.mUnSelectTextColor);

					if (tabLayout.mIndicatorWidth < -1)
						continue;

					view.findViewById(R.id.tab_item_indicator).setVisibility(INVISIBLE);
				}
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	}
}

/*
 * Two-pane logo picker: the left list shows logo groups, which can expand to show their subgroups,
 * and the right list shows the logos of the selected subgroup. rebuildGroups splits each ready
 * logo's groupName at the first '/' into a group and a subgroup, then calls refreshGroupList and
 * refreshItemList. It runs in onCreate and again whenever the handler registered with
 * LogoManager.piLogoChanged receives WhatLogoList. The handler is removed in onDestroy. Tapping a
 * logo passes its info to callback.onOk and closes the screen.
 */
package com.syrovia.yinlifun.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.StringUtils;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.ResUtils;
import com.syrovia.view.ViewContent;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.view.menu.ListItem;
import com.syrovia.view.menu.SeparatorItem;
import com.syrovia.yinlifun.manager.LogoManager;
import com.syrovia.yinlifun.model.Logo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class LogoListActivity extends DzActivity implements AdapterView.OnItemClickListener {

	protected ImageView titleLeftIcon;
	protected TextView titleTextView;
	protected LinearLayout titleRightView;
	protected DzListView groupListView;
	protected DzListView itemListView;
	protected ItemsAdapter groupAdapter;
	protected ItemsAdapter itemAdapter;

	protected Handler handler;

	/**
	 * Static, so the last chosen subgroup path stays selected across rebuilds and later openings
	 * of this screen.
	 */
	protected static String selectedGroupKey;
	protected SubGroup selectedGroup;

	protected List<GroupItem> groups = new ArrayList<GroupItem>();

	public static void start(Context context, DzActivity.Callback callback) {
		DzActivity.launch(LogoListActivity.class, context, callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logolist);

		titleLeftIcon = (ImageView) findViewById(R.id.title_left_icon);
		titleLeftIcon.setImageResource(R.drawable.icon_title_back);
		titleTextView = (TextView) findViewById(R.id.title_content_view);
		titleTextView.setText(R.string.setting_logo);
		titleRightView = (LinearLayout) findViewById(R.id.title_right_view);
		titleRightView.setVisibility(View.INVISIBLE);

		groupListView = (DzListView) findViewById(R.id.lv_logo_group);
		groupListView.setAdapter(groupAdapter = new ItemsAdapter());
		itemListView = (DzListView) findViewById(R.id.lv_logo_list);
		itemListView.setAdapter(itemAdapter = new ItemsAdapter());
		itemListView.setOnItemClickListener(this);

		rebuildGroups();

		// The handler is created after the first rebuild. Message WhatLogoList from piLogoChanged
		// triggers another rebuild.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case LogoManager.WhatLogoList:
						rebuildGroups();
						break;
				}
			}
		};

		LogoManager.piLogoChanged.addHandler(handler);
		// Called after the handler is registered, so WhatLogoList messages sent from then on reach
		// rebuildGroups.
		LogoManager.checkLogoVersion(true);
	}

	@Override
	protected void onDestroy() {
		LogoManager.piLogoChanged.removeHandler(handler);
		super.onDestroy();
	}

	@Override
	public void onTitleOptionClick(View v) {
		super.onTitleOptionClick(v);
		// The title option triggers a reload of the logo list instead of the base action.
		LogoManager.refreshLogoInfos();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (callback != null) {
			ListItem item = ListItem.fromView(arg1);
			// The item list also holds style and spacer rows from ItemsBuilder; only LogoItem rows
			// return a result.
			if (item instanceof LogoItem) {
				callback.onOk(this, ((LogoItem) item).getLogoInfo());
				finish();
			}
		}
	}

	/**
	 * Rebuilds both lists from LogoManager's current logo infos, keeping each group's expanded
	 * state and the selected subgroup. Example: groupName "Animals/Cats" gives group "Animals"
	 * (key "animals") and subgroup "Cats" (key "animals/cats"). Later logos with the same keys, in
	 * any letter case, join the same entries.
	 */
	void rebuildGroups() {
		// 展开状态的Map
		Map<String, Boolean> expandMap = new HashMap<String, Boolean>();
		// Expanded states are saved under lowercase names before the list is cleared, so a group
		// with the same name stays expanded after the rebuild.
		for (GroupItem group : groups) {
			if (group.expanded) {
				expandMap.put(StringUtils.toLower((String) group.data), true);
			}
		}

		groups.clear();
		selectedGroup = null;

		Map<String, GroupItem> groupMap = new HashMap<String, GroupItem>();
		Map<String, SubGroup> subGroupMap = new HashMap<String, SubGroup>();

		Logo.LogoInfos logoInfos = LogoManager.getLogoInfos();
		if (logoInfos != null && logoInfos.items != null) {
			for (Logo.LogoInfo logoInfo : logoInfos.items) {
				String path = logoInfo.groupName;
				int nameIndex = path.indexOf('/');
				// Logos whose groupName has no '/' or starts with '/' (index 0), and logos
				// LogoManager does not report as ready, are left out.
				if (nameIndex > 0 && LogoManager.isLogoReady(logoInfo)) {
					// 一级分组
					String groupName = path.substring(0, nameIndex);
					String groupKey = StringUtils.toLower(groupName);
					// 获取该分组
					GroupItem group = groupMap.get(groupKey);
					if (group == null) {
						// 添加该分组
						group = new GroupItem(groupName);
						if (expandMap.get(groupKey) != null)
							group.expanded = true;
						groupMap.put(groupKey, group);
						groups.add(group); // 添加到组列表
					}
					// 二级子分组
					String subName = path.substring(++nameIndex);
					String subKey = StringUtils.toLower(path);
					// 获取该子分组
					SubGroup subGroup = subGroupMap.get(subKey);
					if (subGroup == null) {
						subGroup = new SubGroup(path, subName);
						subGroupMap.put(subKey, subGroup);
						group.subGroups.add(subGroup); // 添加到一级分组
					}
					subGroup.logos.add(logoInfo);

					// The stored key is matched against the full path, so a subgroup that no
					// longer exists leaves selectedGroup null and the default below applies.
					if (selectedGroup == null && StringUtils.isEqual(selectedGroupKey, path)) {
						// 记住当前选中的二级子分组
						selectedGroup = subGroup;
						group.expanded = true; // 确保展开选中的分组
					}
				}
			}
		}

		// Every group gets a subgroup in the same loop pass that creates it, so get(0) on the
		// first group's subgroups cannot be empty here.
		if (selectedGroup == null && !groups.isEmpty()) {
			// 默认展开第一个分组
			groups.get(0).expanded = true;
			// 默认选中第一个子分组
			selectedGroup = groups.get(0).subGroups.get(0);
		}

		refreshGroupList();
		refreshItemList();
	}

	/**
	 * Builds the flat left-pane list: each group row, followed by its subgroups only when it is
	 * expanded, with a separator between subgroups but not before the first. Example: an expanded
	 * group with subgroups A, B, C gives group, A, separator, B, separator, C.
	 */
	void refreshGroupList() {
		List<ListItem> items = new ArrayList<ListItem>();
		boolean first = false;
		for (GroupItem group : groups) {
			items.add(group);
			if (group.expanded) {
				first = true;
				// 二级分组默认每个之间添加一个空白
				for (SubGroup subGroup : group.subGroups) {
					if (first) {
						first = false;
					} else {
						items.add(new SeparatorItem());
					}
					items.add(subGroup);
				}
			}
		}
		groupAdapter.setItems(items);
		groupListView.refresh();
	}

	/**
	 * With no selection, only the style and spacer rows are shown.
	 */
	void refreshItemList() {
		ItemsBuilder builder = new ItemsBuilder();
		builder.addStyle(); // 添加样式
		if (selectedGroup != null) {
			for (Logo.LogoInfo logoInfo : selectedGroup.logos) {
				builder.add(new LogoItem(logoInfo));
			}
		}
		builder.addSpace(); // 添加空白
		itemAdapter.setBuilder(builder);
		itemListView.refresh();
	}

	/**
	 * Only the group pane is rebuilt; the selection and the logo list stay as they are.
	 */
	void toggleGroup(GroupItem group) {
		group.expanded = !group.expanded;
		refreshGroupList();
	}

	void selectSubGroup(SubGroup subGroup) {
		// Tapping the already selected subgroup does nothing. Otherwise both the old and the new
		// subgroup refresh so their highlight colours swap, and the path is stored in the static
		// key for later rebuilds.
		if (selectedGroup != subGroup) {
			if (selectedGroup != null) {
				selectedGroup.refresh();
			}
			selectedGroup = subGroup;
			selectedGroupKey = subGroup.groupPath;
			if (selectedGroup != null) {
				selectedGroup.refresh();
			}
			refreshItemList();
		}

	}

	/**
	 * Row for one logo; its data is the LogoInfo, and it is not selectable, so taps reach
	 * onItemClick.
	 */
	class LogoItem extends ListItem {

		public LogoItem(Logo.LogoInfo logoInfo) {
			super(null, logoInfo);
		}

		@SuppressLint("InflateParams")
		@Override
		protected View getView(View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_logo_image, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.listitem_image);
			// A reused row still holds the previous logo's bitmap in its tag; it is recycled
			// before the new one is shown and stored there.
			if (iv.getTag() instanceof Bitmap) {
				((Bitmap) iv.getTag()).recycle(); // 回收图片资源
			}
			Bitmap bm = LogoManager.getLogoImage(getLogoInfo());
			ViewContent.setImage(iv, bm);
			iv.setTag(bm);
			return convertView;
		}

		Logo.LogoInfo getLogoInfo() {
			return (Logo.LogoInfo) data;
		}

		@Override
		protected boolean isSelectable() {
			return false;
		}
	}

	/**
	 * Second-level row holding the logos that share one full group path; its title adds the logo
	 * count, for example "Cats (3)".
	 */
	class SubGroup extends ListItem {
		final String groupPath;
		final List<Logo.LogoInfo> logos = new ArrayList<Logo.LogoInfo>();

		public SubGroup(String groupPath, String groupName) {
			super(null, groupName);
			this.groupPath = groupPath;
		}

		@Override
		protected Object getTitle() {
			return (String) data + " (" + logos.size() + ")";
		}

		@SuppressLint("InflateParams")
		@Override
		protected View getView(View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_group_container, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.listitem_name);
			ViewContent.setText(tv, getTitle());
			// Identity comparison with selectedGroup, so only the current selection gets the
			// highlight background and text colour.
			if (this == selectedGroup) {
				convertView.setBackgroundColor(ResUtils.getColor(R.color.iOS_groupBackColor));
				tv.setTextColor(ResUtils.getColor(R.color.YLF_BASE_COLOR));
			} else {
				convertView.setBackgroundColor(ResUtils.getColor(R.color.iOS_backgroundHeader));
				tv.setTextColor(ResUtils.getColor(R.color.YLF_DARK_COLOR));
			}
			return convertView;
		}

		@Override
		public void onClick(View arg0) {
			selectSubGroup(this);
		}
	}

	/**
	 * First-level row; tapping it flips expanded, and its indicator shows "-" when expanded and
	 * "+" when collapsed.
	 */
	class GroupItem extends ListItem {
		protected boolean expanded;

		final List<com.syrovia.yinlifun.main.LogoListActivity.SubGroup> subGroups = new ArrayList<com.syrovia.yinlifun.main.LogoListActivity.SubGroup>();

		public GroupItem(String groupName) {
			super(null, groupName);
		}

		@SuppressLint("InflateParams")
		@Override
		protected View getView(View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_group_container, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.listitem_opened);
			ViewContent.setText(tv, expanded ? "-" : "+");
			tv = (TextView) convertView.findViewById(R.id.listitem_name);
			ViewContent.setText(tv, getTitle());
			return convertView;
		}

		@Override
		public void onClick(View v) {
			toggleGroup(this);
		}
	}
}

/*
 * JSON data types for the cloud border list. The list is a versioned item collection that also
 * records the cache-file version. Each entry carries a "primary/secondary" group name, a sort
 * index, flag bits and a relative download path. toString returns the entry's local cache path
 * from BorderManager, not a description.
 */
package com.syrovia.yinlifun.cloud;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;

/**
 * 云端边框的接口信息定义。
 */
public interface Border {
	/**
	 * 云端边框列表
	 */
	class BorderInfos extends ApiResult.VersionItems<BorderInfo>//
	{
		/**
		 * 云端边框文件缓存的版本号。新版本的APP如果发现此文件缓存版本号低于代码里的期望版本号，应删除原文件缓存，重新下载。
		 */
		@JSONField
		public String fileVersion;
	}

	/**
	 * 云端边框信息
	 */
	class BorderInfo extends Base.CBase {
		/**
		 * 云端边框：用于作为标签背景
		 */
		public static final int Flag_Background = 0x00000001;

		/**
		 * 分类名称，每天类别和子类别之间用“/”分隔。
		 */
		@JSONField
		public String groupName;

		/**
		 * 排序编号，用于列表显示时的排序参考
		 */
		@JSONField
		public int sortIndex;

		/**
		 * 边框标志，指示边框的用途
		 */
		@JSONField
		public int borderFlag;

		/**
		 * 边框文件的相对下载地址
		 */
		@JSONField
		public String downloadURL;

		/**
		 * 判断是否是指定的标志
		 *
		 * @param flag
		 */
		public boolean hasFlag(int flag) {
			// True when any bit of flag is set in borderFlag, e.g. borderFlag 3 and
			// Flag_Background 1 give 1, which is not 0, so the result is true.
			return (flag & this.borderFlag) != 0;
		}

		@Override
		public Base.CResult compareTo(Base.CBase base) {
			if (base instanceof BorderInfo) {
				// Any other BorderInfo is reported as ContentChanged without comparing fields; an
				// object of any other type gives BothChanged.
				return Base.CResult.ContentChanged;
			}
			return Base.CResult.BothChanged;
		}

		@Override
		public String toString() {
			// Null when downloadURL is empty, because getBorderFile returns null then.
			return BorderManager.getBorderFile(this);
		}
	}
}

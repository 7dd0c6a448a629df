/*
 * JSON data types for the cloud industry list. The list is a versioned item collection; each entry
 * holds a name, flag bits, a thumbnail link, a description, a detail link and a sample-pack
 * version. compareTo reports which kinds of fields changed, and toString gives the local file path
 * from IndustryManager.
 */
package com.syrovia.yinlifun.cloud;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;

/**
 * 云端行业信息的接口信息定义。
 */
public interface Industry {
	/**
	 * 云端行业缩略图列表
	 */
	class IndustryInfos extends ApiResult.VersionItems<IndustryInfo> {
	}

	/**
	 * 云端行业列表缩略的基本信息、范例的单项信息
	 */
	class IndustryInfo extends Base.CBase {
		/**
		 * 行业名
		 */
		@JSONField
		public String shopName;

		/**
		 * 指示该信息内容用于哪方面的用途
		 */
		@JSONField
		public int shopFlag;

		/**
		 * 缩略图的链接地址
		 */
		@JSONField
		public String imageURL;

		/**
		 * 行业说明文字
		 */
		@JSONField
		public String describe;

		/**
		 * 行业详细信息的链接地址
		 */
		@JSONField
		public String shopURL;

		/**
		 * 范例包的版本号，如果变化，客户端应该删除旧的范例包文件，重新下载
		 */
		@JSONField
		public String shopVersion;

		/**
		 * 判断是否是指定的标志
		 *
		 * @param flag
		 */
		public boolean hasFlag(int flag) {
			// True when any bit of flag is set in shopFlag, e.g. shopFlag 6 and flag 2 give 2, so
			// the result is true.
			return (flag & this.shopFlag) != 0;
		}

		@Override
		public Base.CResult compareTo(Base.CBase base) {
			if (base instanceof IndustryInfo) {
				IndustryInfo i = (IndustryInfo) base;
				// The first flag passed to union is true if describe, shopURL, imageURL,
				// shopVersion or shopFlag differs; the second is true only when shopVersion
				// differs. shopName is not compared. A new imageURL alone gives (true, false).
				return union(
						!TextUtils.equals(describe, i.describe) //
								|| !TextUtils.equals(shopURL, i.shopURL) //
								|| !TextUtils.equals(imageURL, i.imageURL)//
								|| !TextUtils.equals(shopVersion, i.shopVersion)//
								|| shopFlag != i.shopFlag//
						, //
						!TextUtils.equals(shopVersion, i.shopVersion)//
				);
			}
			// An object that is not an IndustryInfo gives BothChanged.
			return Base.CResult.BothChanged;
		}

		@Override
		public String toString() {
			// Returns the local file path from IndustryManager, not a description.
			return IndustryManager.getIndustryFile(this);
		}
	}
}

/*
 * Declares the JSON-mapped user and factory records, the request used to change users, factories
 * and passwords, and the versioned user lists. UserInfo and OnlineUserInfo carry the same fields
 * and the same change comparison, and the factory variants add factory fields to them.
 * OnlineUserInfos can also regroup its items into two parallel lists, group names and the members
 * of each group, for display.
 */
package com.syrovia.yinlifun.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.common.DzString;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息相关定义
 * 
 */
public interface User {
	static class UserInfos extends ApiResult.VersionItems<UserInfo> {
		@JSONField public String factoryID;
	}

	static class OnlineUserInfos extends ApiResult.VersionItems<OnlineUserInfo> {
		@JSONField public String factoryID;
		@JSONField public List<String> mGroupNameList;
		@JSONField public List<List<OnlineUserInfo>> mItemCountList;
		/**
		 * Builds the grouping once: if either list already holds entries it returns at once, so
		 * later calls keep the first result. Consecutive items with the same key form one group,
		 * and a key that comes back later starts a new group. For keys c, c, d, c the names become
		 * [c, d, c] and the lists [[1,2],[3],[4]], so mGroupNameList.get(k) names
		 * mItemCountList.get(k).
		 */
		public void getGroupNameAndList(  ) {
			if( mGroupNameList != null && mGroupNameList.size() > 0 )
				return;
			if( mItemCountList != null && mItemCountList.size() > 0 )
				return;
			mGroupNameList = new ArrayList<String>();
			mItemCountList = new ArrayList<List<OnlineUserInfo>>();

			if( items != null && items.size() > 0 ) {
				List<OnlineUserInfo> list2 = items;
				String groupName;
				List<OnlineUserInfo> list = null;
				if( list2.size() > 0 && list2 != null ) {
					for(int i = 0; i < list2.size( ); i++) {
						// The key is the third '/'-separated segment of groupName, so "x/y/z/w"
						// yields "z".
						groupName = list2.get( i ).groupName.split( "/")[2];
						OnlineUserInfo name = list2.get( i );
						if( i == 0 ) {
							mGroupNameList.add( groupName );
							list = new ArrayList<OnlineUserInfo>( );
							list.add( name );
						} else if( i > 0 ) {
							String oldName = list2.get( i - 1 ).groupName.split( "/")[2];
							if( DzString.equals( oldName, groupName) )
								list.add( name );
							else {
								// A new key closes the running group. Its name was already added
								// when the group opened, so only its list is appended here.
								mGroupNameList.add( groupName);
								mItemCountList.add( list);
								list = new ArrayList<OnlineUserInfo>( );
								list.add( name );
							}
						}
						// The last item closes whatever group is still open, which is why the
						// final list is added here and not on a key change.
						if( i == list2.size( ) - 1 ) {
							mItemCountList.add( list );
						}
					}
				}
			}
		}
	}
	/**
	 * One request carries the user fields plus the factory and user add/delete flags and an
	 * optional password change.
	 */
	static  class UserRequest extends UserInfo {
		@JSONField public String loginID;			// 用户登录的手机号或邮箱
		@JSONField public int addFactoryFlag;
		@JSONField public int delFactoryFlag;
		@JSONField public int addUserFlag;
		@JSONField public int delUserFlag;
		public static final int PwdType_None = 0;        //无需验证
		public static final int PwdType_Factory = 1;     //需要验证工厂密码
		public static final int PwdType_Manage = 2;      //需要验证管理员密码
		public static final int PwdType_User = 3;        //需要验证用户密码

		@JSONField public int passwordType;       // (IN)请求更改密码的类型

		@JSONField public String defaultUser;		// "默认"用户ID,不需要设置时为空
		@JSONField public String oldPassword;		// 如果要修改密码，则传原来的密码
		@JSONField public String newPassword;		// 要设置的新密码
	}

	static class UserResult extends FactoryUserInfo {
	}

	static class FactoryInfo extends Base {
		public static final int Flag_PublicVisit = 0x00000001;
		@JSONField public String factoryID;			// 工厂ID
		@JSONField public int factoryFlag;			// 工厂状态
		@JSONField public String factoryName;		// 工厂名称
		@JSONField public String factoryPhone;		// 工厂电话
		@JSONField public String defaultUser;		// 工厂的默认用户ID
	}

	static class FactoryUserInfo extends UserInfo {
		@JSONField public int factoryFlag;			// 工厂状态
		@JSONField public String factoryID;			// 工厂ID
		@JSONField public String factoryName;		// 工厂名称
		@JSONField public String factoryPhone;		// 工厂电话
		@JSONField public String defaultUser;		// 工厂的默认用户ID
	}

	static  class UserInfo extends Base.CBase {
		public static final int Flag_NoPublicVisit = 0x00000001;


		@JSONField public String userID;			// 用户ID
		@JSONField public int userFlag;				// 用户标记
		@JSONField public boolean hasManagePassword;		// 是否设置了管理密码
		@JSONField public String username;			// 用户名
		@JSONField public String groupName;			// 用户名分组
		@JSONField public String userPhone;			// 联系电话

		/**
		 * A clear bit 0x1 means public visit is allowed: userFlag 2 gives true and 3 gives false.
		 * serialize = false keeps this derived value out of the JSON that fastjson writes.
		 */
		@JSONField(serialize = false)
		public boolean hasPublicVisit() {
			return (userFlag & Flag_NoPublicVisit) == 0;
		}

		@Override
		public Base.CResult compareTo(Base.CBase obj) {
			if (obj instanceof UserInfo) {
				UserInfo user = (UserInfo) obj;
				boolean bChanged = userFlag != user.userFlag || hasManagePassword != user.hasManagePassword ||
									!TextUtils.equals(userID, user.userID) ||
									!TextUtils.equals(username, user.username) ||
									!TextUtils.equals(userPhone, user.userPhone) ||
									!TextUtils.equals(groupName, user.groupName);
				return union(bChanged, false);
			}
			return Base.CResult.BothChanged;
		}

	}
	static  class OnlineUserInfo extends Base.CBase {
		public static final int Flag_NoPublicVisit = 0x00000001;
		@JSONField public String userID;			// 用户ID
		@JSONField public int userFlag;				// 用户标记
		@JSONField public boolean hasManagePassword;		// 是否设置了管理密码
		@JSONField public String username;			// 用户名
		@JSONField public String groupName;			// 用户名分组
		@JSONField public String userPhone;			// 联系电话
		@JSONField(serialize = false)
		public boolean hasPublicVisit() {
			return (userFlag & Flag_NoPublicVisit) == 0;
		}

		@Override
		public Base.CResult compareTo(Base.CBase obj) {
			// Same rule as UserInfo.compareTo. The two classes are unrelated, so a UserInfo passed
			// in yields BothChanged.
			if (obj instanceof OnlineUserInfo) {
				OnlineUserInfo user = (OnlineUserInfo) obj;
				boolean bChanged = userFlag != user.userFlag || hasManagePassword != user.hasManagePassword ||
						!TextUtils.equals(userID, user.userID) ||
						!TextUtils.equals(username, user.username) ||
						!TextUtils.equals(userPhone, user.userPhone) ||
						!TextUtils.equals(groupName, user.groupName);
				return union(bChanged, false);
			}
			return Base.CResult.BothChanged;
		}
	}
	static class UserInfoEx extends UserInfo {

		@JSONField public String loginID;			// 用户登录使用的手机号或邮箱
		@JSONField public String managePassword;	// 管理密码
		@JSONField public String userPassword;		// 用户密码
	}

	static class OnlineFactoryUserInfo extends OnlineUserInfo {
		@JSONField public int factoryFlag;			// 工厂状态
		@JSONField public String factoryID;			// 工厂ID
		@JSONField public String factoryName;		// 工厂名称
		@JSONField public String factoryPhone;		// 工厂电话
		@JSONField public String defaultUser;		// 工厂的默认用户ID

	}
}

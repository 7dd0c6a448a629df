/*
 * Reads the cached online user list from a file in the private path, keeps only the entries that
 * have a name for the current app language, and returns them sorted by group name.
 */
package com.syrovia.yinlifun.manager;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.user.User;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MyUserManager {


    public static List<User.UserInfo> getUserInfos(){
        List<User.UserInfo> userInfos = new ArrayList<>();
        // The file name is the online_login_id string resource followed by _OnlineUsers.bin; a
        // missing or unparsable file yields an empty list.
        User.UserInfos items = Base.parse(DzFile.loadString(GlobalManager.sPrivatePath  +
                DzResource.getString(R.string.online_login_id)+"_OnlineUsers.bin"),User.UserInfos.class);
        if (items == null)
            return userInfos;
        final String min = DzApplication.getActualLanguage().langID;
        for (User.UserInfo userInfo : items.items){//split by language.
            if (userInfo == null)
                continue;
            final String zh = userInfo.username;//中文
            final String other = userInfo.usernameF;//其它语言
            // For Chinese, an entry qualifies by a non-empty username or by usernameF containing
            // zh=; for any other language only usernameF is checked, e.g. langID en keeps an entry
            // whose usernameF contains en=.
            if (DzString.equals(min,"zh")){
                if (!DzString.isEmpty(zh)){
                    userInfos.add(userInfo);
                }else if (DzString.contains(other,"zh=")){
                    userInfos.add(userInfo);
                }
            }
            else if (!DzString.isEmpty(other) && DzString.contains(other,min+"=")){
                userInfos.add(userInfo);
            }
        }
        // List.sort is stable, so entries with the same group name keep their order from the file.
        userInfos.sort(sUserComparator);//sort by group name.
        return userInfos;
    }

    public static final Comparator<User.UserInfo> sUserComparator = (u1, u2) -> DzString.compareTo(u1.groupName, u2.groupName);//sort by group name.
}

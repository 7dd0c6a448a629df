/*
 * Lists local users with a live name filter and either returns the tapped user to the caller or
 * opens that user's detail screen. The static flag set by show() must be assigned before the
 * activity is created, because initData() reads it to choose which users are searchable. Text
 * changes run searchLabels(), which builds a UserInfoMatcher over the searchable list, stores the
 * hits as the shown list and rebuilds the list view through refreshUserList() and
 * addUserSection(). Row clicks resolve the user by displayed name against the full local list.
 */
package com.syrovia.weidabase.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.User;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索用户界面。用于搜索用户，并可以编辑用户信息（当作用户管理界面的进入口）。
 */
public class SearchUserActivity extends DzActivity {

    /**
     * Static, so it must be set through show() before the activity starts; every instance reads
     * the last value written.
     */
    private static boolean mNeedReturn;

    private EditText mInputEdit;
    private DzListView mSearchListView;// 搜索到的用户列表;
    private LinearLayout mSearchNothingView;
    private TextView mSearchNothingTipView;

    private List<User.UserInfo> mUserInfoList;// 本地所有的用户;
    /**
     * In return mode, only non-null users whose hasPublicVisit() is true; otherwise the same list
     * object as mUserInfoList. Null when the user manager has no items.
     */
    private List<User.UserInfo> mRealUserInfoList;// 可供搜索的用户;
    /**
     * Starts as the full searchable list, then is replaced by each search result.
     */
    private List<User.UserInfo> mShownUserInfoList;// 当前要展示的用户列表;

    /**
     * 显示用户搜索界面。
     *
     * @param context         上下文句柄。
     * @param needReturn      设置是否需要有返回值。false表示是用户管理界面的进入口；true表示要返回用户信息，在别的界面要选择用户时使用。
     * @param onProgressLinstener 显示请求处理结果回调接口。
     */
    public static void show(Context context, boolean needReturn, OnProgressListener onProgressLinstener) {
        mNeedReturn = needReturn;
        DzActivity.show(SearchUserActivity.class, context, onProgressLinstener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        // initData must run before refreshUserList, and findView before refreshShownContent, since
        // those read the lists and views.
        initData();
        findView();
        refreshShownContent();
        refreshUserList();
    }

    private void initData() {
        mUserInfoList = UserManager.sUserManager.getUserInfos().items;
        // In return mode a fresh filtered list is built, so the manager's list is not modified. If
        // items is null, mRealUserInfoList stays null and the empty view is shown.
        if (mNeedReturn) {
            if (mUserInfoList != null) {
                mRealUserInfoList = new ArrayList<>();
                for (User.UserInfo userInfo : mUserInfoList) {
                    if (userInfo != null) {
                        if (userInfo.hasPublicVisit()) {
                            mRealUserInfoList.add(userInfo);
                        }
                    }
                }
            }
        } else {
            mRealUserInfoList = mUserInfoList;
        }
        mShownUserInfoList = mRealUserInfoList;
    }

    public void onSearchClick(View view) {
        DzSoftInput.hide(this);
        searchLabels();
    }

    public void onEditClearClick(View view) {
        mInputEdit.setText("");
    }

    private void findView() {
        mInputEdit = findViewById(R.id.edit_search);
        // Searches on every text change, so typing filters the list immediately without pressing
        // search.
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchLabels();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning true consumes every editor action, not only IME_ACTION_SEARCH.
        mInputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 搜索，隐藏软件盘
                DzSoftInput.hide(mInputEdit);
            }
            return true;
        });
        // The touch is consumed, so focus and the soft keyboard are requested by hand here instead
        // of by the default touch handling.
        mInputEdit.setOnTouchListener((view, motionEvent) -> {
            mInputEdit.setFocusableInTouchMode(true);
            mInputEdit.requestFocus();
            mInputEdit.requestFocusFromTouch();
            DzSoftInput.show(mInputEdit);
            return true;
        });
        mSearchListView = findViewById(R.id.searched_label_list);
        mSearchListView.setVisibility(View.GONE);
        // 搜索为空界面;
        mSearchNothingView = findViewById(R.id.search_empty_view);
        mSearchNothingView.setVisibility(View.GONE);
        mSearchNothingTipView = findViewById(R.id.search_nothing_tip_view);
    }

    private void refreshShownContent() {
        mSearchNothingTipView.setText(DzConfig.getString(R.string.wd_message_no_user_was_found));
    }


    private void searchLabels() {
        // The matcher reads the edit text in its field initializer, so it must be created after
        // findView has set mInputEdit.
        UserInfoMatcher matcher = new UserInfoMatcher();
        List<User.UserInfo> userInfoList = new ArrayList<>();
        matcher.match(mRealUserInfoList, userInfoList);
        mShownUserInfoList = userInfoList;
        refreshUserList();
    }

    private void refreshUserList() {
        // A null or empty result shows the "no user found" view, and addUserSection is never
        // reached with an empty list, which it relies on.
        if (mShownUserInfoList != null && mShownUserInfoList.size() > 0) {
            mSearchListView.setVisibility(View.VISIBLE);
            mSearchNothingView.setVisibility(View.GONE);
            ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
            addUserSection(builder);
            mSearchListView.setAdapter(builder.getAdapter());
        } else {
            mSearchListView.setVisibility(View.GONE);
            mSearchNothingView.setVisibility(View.VISIBLE);
        }
    }

    private void addUserSection(ItemsBuilder builder) {
        // Every row except the last is added in the loop; the last is added separately below with
        // the same click behaviour. Null entries are skipped.
        builder.beginNoDividerGroup();
        final String defaultUserID = LoginManager.getLoginResult().defaultUser;
        for (int i = 0; i < mShownUserInfoList.size() - 1; i++) {
            User.UserInfo userInfo = mShownUserInfoList.get(i);
            if (userInfo == null) {
                continue;
            }
            String detailTip = "";
            // Only in return mode is the currently logged-in default user marked with the "default
            // access user" tip.
            if (mNeedReturn && DzString.equals(defaultUserID, userInfo.userID)) {
                detailTip = DzConfig.getString(R.string.DzDataController_str_default_access_user);
            }
            builder.addNoDivider(new ItemCommonView(null, userInfo.username, detailTip, (!mNeedReturn)) {
                @Override
                public void onClick(View view) {
                    if (mNeedReturn) {
                        // The user is looked up again by displayed name, so when names repeat the
                        // first user with that name in the full list is returned.
                        User.UserInfo userInfo = getUserInfoFromUserName(itemName.toString());
                        onOk(userInfo);
                        finish();
                    } else {
                        // In management mode, when the detail screen reports success, this screen
                        // also finishes and reports success with a null result.
                        UserDetailActivity.show(SearchUserActivity.this, itemName.toString(), new OnProgressListener() {
                            @Override
                            public void onOk(Activity activity, Object result) {
                                SearchUserActivity.this.onOk(null);
                                finish();
                            }
                        });
                    }
                }
            });
        }
        User.UserInfo lastUserInfo = mShownUserInfoList.get(mShownUserInfoList.size() - 1);
        if (lastUserInfo == null) {
            return;
        }
        String detailTip = "";
        if (mNeedReturn && DzString.equals(LoginManager.getLoginResult().defaultUser, lastUserInfo.userID)) {
            detailTip = DzConfig.getString(R.string.DzDataController_str_default_access_user);
        }
        builder.addNoDivider(new ItemCommonView(null, lastUserInfo.username, detailTip, (!mNeedReturn)) {
            @Override
            public void onClick(View view) {
                if (mNeedReturn) {
                    User.UserInfo userInfo = getUserInfoFromUserName(itemName.toString());
                    onOk(userInfo);
                    finish();
                } else {
                    UserDetailActivity.show(SearchUserActivity.this, itemName.toString(), new OnProgressListener() {
                        @Override
                        public void onOk(Activity activity, Object result) {
                            SearchUserActivity.this.onOk(null);
                            finish();
                        }
                    });
                }
            }
        });
        builder.endNoDividerGroup();
    }

    /**
     * Searches the full local list, not the filtered one, and returns the first user whose
     * username equals name. Returns null for an empty name, a null list or no match.
     */
    private User.UserInfo getUserInfoFromUserName(String name) {
        if (DzString.isEmpty(name)) {
            return null;
        }
        if (mUserInfoList == null) {
            return null;
        }
        for (User.UserInfo userInfo : mUserInfoList) {
            if (userInfo != null) {
                if (DzString.equals(userInfo.username, name)) {
                    return userInfo;
                }
            }
        }
        return null;
    }

    // 用于用户匹配的机制;
    class UserInfoMatcher {
        /**
         * Non-empty search terms split from the edit text.
         */
        final DzArrayList<String> mCondStrings = new DzArrayList<String>();
        final String mCondition = mInputEdit.getText().toString();

        UserInfoMatcher() {
            // Splits the text with the space, tab, CR and LF delimiter set. For example "ab  cd"
            // gives the terms "ab" and "cd", and the empty pieces are dropped.
            String[] condStrings = DzString.split(mCondition, " \t\r\n");
            if (condStrings != null) {
                for (String s : condStrings) {
                    if (!TextUtils.isEmpty(s)) {
                        mCondStrings.add(s);
                    }
                }
            }
        }

        /**
         * A null user never matches. With no terms every user matches. Otherwise the username must
         * pass containsIgnoreCase for each term, so the terms are combined with AND: "ab cd" keeps
         * "ABxCD" and drops "abx".
         */
        boolean match(User.UserInfo userInfo) {
            if (userInfo == null) {
                return false;
            }
            String labelName = userInfo.username;
            if (mCondStrings.isEmpty()) {
                return true;
            }
            for (String cond : mCondStrings) {
                if (!(DzString.containsIgnoreCase(labelName, cond))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Appends the matches from src to result in their original order. A null src adds nothing,
         * which leaves result empty.
         */
        void match(List<User.UserInfo> src, List<User.UserInfo> result) {
            DzArrayList<User.UserInfo> lstUserInfo = new DzArrayList<User.UserInfo>();
            if (src != null) {
                // The matches are collected from a copy of src. When src is empty, addAll returns
                // false and the loop is skipped.
                List<User.UserInfo> correctList = new ArrayList<User.UserInfo>();
                if (correctList.addAll(src)) {
                    for (User.UserInfo userInfo : correctList) {
                        if (match(userInfo)) {
                            lstUserInfo.add(userInfo);
                        }
                    }
                }
            }
            result.addAll(lstUserInfo);
        }
    }
}

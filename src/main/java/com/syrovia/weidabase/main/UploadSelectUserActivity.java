/*
 * Lets the user pick one or more users from the account list, filter them by typed words or create
 * a new one, and hands the chosen user IDs to the caller on confirm. refreshView reloads users
 * from UserManager, rebuilds the multi-choice list and updates the title buttons; it runs at
 * creation and again on each login-info or user-changed message. The selection is kept as user IDs
 * in mUserList, so it survives refreshes and filtering. A user created through the new-user screen
 * is selected automatically, matched by name, once a refreshed list contains it.
 */
package com.syrovia.weidabase.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.User;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.view.ItemUploadUserInfo;

import java.util.ArrayList;
import java.util.List;

public class UploadSelectUserActivity extends BaseActivity {

    /**
     * Kept so onDestroy unregisters the same handler instance that onCreate registered.
     */
    protected Handler mUserChanged;

    private IOSImageView mSearchView;

    private IOSTextView mConfirmView;

    private IOSTextView mNewUserView;

    private DzListView mListView;

    private View mEmptyView;

    private TextView mEmptyTipContentView;

    private EditText mInputEdit;

    /**
     * Decides, when nothing is selected, whether the title shows the search button (true) or the
     * new-user button (false); set by touching the search box, cleared by onSearchClick.
     */
    private boolean mShownSearchBtn;

    /**
     * Selected user IDs in click order; the add paths skip IDs already present. This same list
     * object is handed to the caller on confirm.
     */
    private final List<String> mUserList = new ArrayList<>();

    /**
     * Full user list from UserManager, the source that every search filters.
     */
    private List<User.UserInfo> mUserInfoList;

    /**
     * What the list shows: the same object as mUserInfoList after initData, or a filtered copy
     * after searchLabels.
     */
    private List<User.UserInfo> mShownUserList;

    /**
     * Username returned by the new-user screen, pending until a refresh finds a user with that
     * name, selects it and clears it.
     */
    private String createdUserName;

    public static void show(Context context, DzActivity.OnProgressListener stateListener) {
        DzActivity.show(UploadSelectUserActivity.class, context, stateListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_select_user);
        findView();
        refreshView();
        // Bound to the main looper so refreshView runs on the UI thread. Only WhatLoginInfo and
        // WhatUserChanged rebuild the screen, and every other message is ignored.
        LoginManager.piLoginChanged.registerReceiver(mUserChanged = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case LoginManager.WhatLoginInfo:
                    case LoginManager.WhatUserChanged: {
                        refreshView();
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.piLoginChanged.unregisterReceiver(mUserChanged);
    }

    /**
     * initData must run first because it resets mShownUserList to the full list, so after a
     * refresh every user shows again even if the search box still holds text.
     */
    public void refreshView() {
        initData();
        refreshShownContent();
        refreshTitleView();
        refreshUserList();
    }

    private void initData() {
        mUserInfoList = UserManager.sUserManager.getUserInfos().items;
        // Selects the first non-null user whose username equals the pending name, then clears the
        // name; if none matches, the name stays pending for the next refresh.
        if (!DzString.isEmpty(createdUserName) && mUserInfoList != null && mUserInfoList.size() > 0) {
            for (User.UserInfo userInfo : mUserInfoList) {
                if (userInfo == null) {
                    continue;
                }
                if (DzString.equals(createdUserName, userInfo.username)) {
                    if (!mUserList.contains(userInfo.userID)) {
                        mUserList.add(userInfo.userID);
                    }
                    createdUserName = null;
                    break;
                }
            }
        }
        mShownUserList = mUserInfoList;
    }

    private void findView() {
        mInputEdit = (EditText) findViewById(R.id.edit_search);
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

        // Consumes the touch and handles focus and the keyboard by hand, then switches the title
        // from the new-user button to the search button.
        mInputEdit.setOnTouchListener((v, event) -> {
            mInputEdit.setFocusableInTouchMode(true);
            mInputEdit.requestFocus();
            mInputEdit.requestFocusFromTouch();
            DzSoftInput.show(mInputEdit);
            mShownSearchBtn = true;
            refreshTitleView();
            return true;
        });

        // Every editor action is consumed, but only the search action hides the keyboard.
        mInputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DzSoftInput.hide(UploadSelectUserActivity.this);
            }
            return true;
        });

        // Starting state: only the new-user button shows; refreshView then picks the list or the
        // empty view.
        mSearchView = (IOSImageView) findViewById(R.id.title_btn_search);
        mSearchView.setVisibility(View.GONE);
        mConfirmView = (IOSTextView) findViewById(R.id.title_btn_confirm);
        mConfirmView.setVisibility(View.GONE);
        mNewUserView = (IOSTextView) findViewById(R.id.title_btn_new_user);
        mNewUserView.setVisibility(View.VISIBLE);
        mListView = (DzListView) findViewById(R.id.searched_label_list);
        mListView.setVisibility(View.GONE);
        mListView.setChoiceMode(DzListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(listener);
        mEmptyView = findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mEmptyTipContentView = (TextView) findViewById(R.id.tip_content);
    }

    private void refreshShownContent() {
        mEmptyTipContentView.setText(DzConfig.getString(R.string.wd_message_no_user_was_found));
        mConfirmView.setText(DzResource.getString(R.string.DzCommon_confirm));
        mNewUserView.setText(DzResource.getString(R.string.DzCommon_new_create));
    }

    /**
     * Builds a fresh matcher from the current text on every change, filters the full list into a
     * new list and rebuilds the adapter; selection is untouched because it is kept by ID.
     */
    private void searchLabels() {
        UserInfoMatcher matcher = new UserInfoMatcher();
        ArrayList<User.UserInfo> userInfoList = new ArrayList<>();
        matcher.match(mUserInfoList, userInfoList);
        mShownUserList = userInfoList;
        refreshUserList();
    }

    /**
     * Captures the search text once, at construction, and matches users whose username contains
     * every word, ignoring case.
     */
    class UserInfoMatcher {
        final String mCondition;
        final DzArrayList<String> mCondStrings = new DzArrayList<>();

        /**
         * Words are split on space, tab, CR and LF with empty pieces dropped, so "  ann  lee"
         * gives "ann" and "lee"; "Lee Ann" then matches but "Ann" does not.
         */
        UserInfoMatcher() {
            mCondition = mInputEdit.getText().toString();
            String[] strings = DzString.split(mCondition, " \t\r\n");
            if (strings != null) {
                for (String str : strings) {
                    if (!TextUtils.isEmpty(str)) {
                        mCondStrings.add(str);
                    }
                }
            }
        }

        boolean match(User.UserInfo userInfo) {
            if (userInfo == null) {
                return false;
            }
            String userName = userInfo.username;
            // With no words, for example an empty or all-blank box, every non-null user matches.
            if (mCondStrings.isEmpty()) {
                return true;
            }

            for (String str : mCondStrings) {
                if (!DzString.containsIgnoreCase(userName, str)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Iterates a copy of the source; a null or empty source adds nothing. Matches are appended
         * to dstItems, which is not cleared first.
         */
        void match(List<User.UserInfo> srcItems, List<User.UserInfo> dstItems) {
            DzArrayList<User.UserInfo> users = new DzArrayList<>();
            if (srcItems != null) {
                List<User.UserInfo> userInfoList = new ArrayList<>();
                if (userInfoList.addAll(srcItems)) {
                    for (User.UserInfo userInfo : userInfoList) {
                        if (match(userInfo)) {
                            users.add(userInfo);
                        }
                    }
                }
            }
            dstItems.addAll(users);
        }
    }

    /**
     * Rebuilds the whole adapter each time; a null or empty list shows the empty view with its
     * no-user tip instead.
     */
    private void refreshUserList() {
        if (mShownUserList != null && mShownUserList.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
            addUserSection(builder);
            mListView.setAdapter(builder.getAdapter());
        } else {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void addUserSection(ItemsBuilder builder) {
        builder.beginNoDividerGroup();
        for (User.UserInfo userInfo : mShownUserList) {
            if (userInfo == null) {
                continue;
            }
            // Each row reads its checked state live from mUserList rather than storing it.
            ItemUploadUserInfo itemInfo = new ItemUploadUserInfo(userInfo) {
                @Override
                public boolean isClicked() {
                    return mUserList.contains(userInfo.userID);
                }
            };
            // Also selects a still-pending created user here, and refreshes the title so confirm
            // appears.
            if (DzString.equals(createdUserName, userInfo.username)) {
                if (!mUserList.contains(userInfo.userID)) {
                    mUserList.add(userInfo.userID);
                }
                createdUserName = null;
                refreshTitleView();
            }
            itemInfo.setClicked(mUserList.contains(userInfo.userID));
            builder.addNoDivider(itemInfo);
        }
        builder.endNoDividerGroup();
    }

    /**
     * Toggles the clicked user's ID in the selection and redraws only that row, not the whole
     * adapter.
     */
    final private AdapterView.OnItemClickListener listener = (parent, view, position, id) -> {
        ItemUploadUserInfo itemInfo = (ItemUploadUserInfo) parent.getItemAtPosition(position);
        User.UserInfo userInfo = itemInfo.getUserInfo();
        if (mUserList.contains(userInfo.userID)) {
            mUserList.remove(userInfo.userID);
        } else {
            mUserList.add(userInfo.userID);
        }
        // If the search button is showing, keep the flag so that removing the last selection
        // brings back the search button instead of the new-user button.
        if (mSearchView.getVisibility() == View.VISIBLE) {
            mShownSearchBtn = true;
        }
        refreshTitleView();
        itemInfo.setClicked(mUserList.contains(userInfo.userID));
        itemInfo.refreshView();
    };

    /**
     * Any selection shows only confirm; with none, mShownSearchBtn chooses between the search and
     * new-user buttons.
     */
    private void refreshTitleView() {
        if (mUserList.size() > 0) {
            mConfirmView.setVisibility(View.VISIBLE);
            mNewUserView.setVisibility(View.GONE);
            mSearchView.setVisibility(View.GONE);
        } else {
            mConfirmView.setVisibility(View.GONE);
            if (mShownSearchBtn) {
                mNewUserView.setVisibility(View.GONE);
                mSearchView.setVisibility(View.VISIBLE);
            } else {
                mNewUserView.setVisibility(View.VISIBLE);
                mSearchView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the flag first so that, with nothing selected, the title returns to the new-user
     * button after the keyboard hides and the list is filtered again.
     */
    public void onSearchClick(View v) {
        mShownSearchBtn = false;
        DzSoftInput.hide(UploadSelectUserActivity.this);
        searchLabels();
        refreshTitleView();
    }

    /**
     * Does nothing without a listener or with an empty selection; otherwise it passes the live
     * mUserList to the listener and closes.
     */
    public void onConfirmClick(View v) {
        if (mProgressListener == null) {
            return;
        }

        if (mUserList.size() > 0) {
            UploadSelectUserInfo userSelectInfo = new UploadSelectUserInfo();
            userSelectInfo.mUserList = mUserList;
            mProgressListener.onOk(this, userSelectInfo);
            finish();
        }
    }

    /**
     * Only stores the returned name; the user is selected later, when a refresh finds a user with
     * that name.
     */
    public void onNewUserClick(View v) {
        NewUserActivity.show(this, new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object data) {
                if (data instanceof String) {
                    createdUserName = (String) data;
                }
            }
        });
    }

    /**
     * Clearing the text fires onTextChanged, which re-filters and shows every user.
     */
    public void onEditClearClick(View v) {
        mInputEdit.setText("");
    }

    /**
     * Result passed to the caller's onOk, holding the selected user IDs.
     */
    public static class UploadSelectUserInfo {
        public List<String> mUserList;
    }
}

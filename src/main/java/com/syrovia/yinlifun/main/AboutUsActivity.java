package com.syrovia.yinlifun.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzIntent;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWebViewActivity;
import com.syrovia.view.R;
import com.syrovia.view.aboutUs.ItemAppInfoValue;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemNameValue;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.yinlifun.base.MyActivity;

public class AboutUsActivity extends MyActivity {

    private DzListView mListView;
    private TextView mVersionView;
    /**
     * Holds whichever phone dialog was created last; the confirm alert replaces the action sheet
     * here, which lets onDestroy reach the dialog on screen.
     */
    private AlertView  alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Must run first, because updateView and refreshListView use mVersionView and mListView,
        // which are assigned here.
        initView();
        updateView();
        refreshListView();
    }

    private void updateView() {
        setTitle(DzResource.getString(R.string.DzCommon_about_us));
        setTitleStyle(getTileStyle());
        setVersionView();
    }

    private void setVersionView() {
        StringBuilder versionTextBuilder = new StringBuilder();
        appendIfNotEmpty(versionTextBuilder, DzResource.getString(R.string.app_name));
        appendIfNotEmpty(versionTextBuilder,
                DzResource.getString(R.string.dzview_about_us_version, DzApplication.getVersion(false)), " ");
        appendIfNotEmpty(versionTextBuilder, DzResource.getString(R.string.dzview_beian), "\n");
        appendIfNotEmpty(versionTextBuilder,
                DzResource.getString(R.string.dzview_about_us_copyright, DzTime.getShownNowTime(DzTime.TimeFormat.Year)),
                "\n");
        mVersionView.setText(versionTextBuilder.toString());
    }

    /**
     * Appends with no divider, so it suits the first piece of text.
     */
    private void appendIfNotEmpty(StringBuilder sb, String text) {
        appendIfNotEmpty(sb, text, null);
    }

    /**
     * Empty text is skipped entirely. A non-null divider is written only when the builder already
     * holds text, so no leading space or newline appears when earlier pieces were empty.
     */
    private void appendIfNotEmpty(StringBuilder sb, String text, String divider) {
        if (!DzString.isEmpty(text)) {
            if (sb.length() > 0 && divider != null) {
                sb.append(divider);
            }
            sb.append(text);
        }
    }

    private void initView() {
        mListView = findViewById(R.id.list_about_us);
        mVersionView = findViewById(R.id.app_version);

        FrameLayout flLayout = findViewById(R.id.fl_layout);
        flLayout.setBackgroundColor(getPageBackgroundColor());
    }

    /**
     * Builds a new adapter on each call. The website, email and phone rows are added only when
     * their getter returns View.VISIBLE, so both INVISIBLE and GONE drop the row.
     */
    private void refreshListView() {
        ItemsBuilder ib = new ItemsBuilder(getListItemMode());
        ib.beginGroup();
        add(ib, new ItemAppInfoValue(getAppIcon(), getAppName()));
        ib.endGroup();

        ib.beginGroup();

        // 用户协议
        add(ib, new ItemNameValue(null, R.string.dzview_agreement_user, null) {
            @Override
            public void onClick(View v) {
                String url = DzString.AgreementUserWebPageUrl;
                // If the configured agreement URL is not an http URL, the in-app agreement page
                // opens instead of the browser.
                if (DzString.isHttpURL(url)) {
                    DzIntent.jumpBrowserWithUrl(AboutUsActivity.this, url);
                } else {
                    DzWebViewActivity.showAgreement(AboutUsActivity.this, null);
                }
            }
        });

        // 隐私协议
        add(ib, new ItemNameValue(null, R.string.DzCommon_privacy_policy, null) {
            @Override
            public void onClick(View v) {
                String url = DzString.AgreementPrivacyWebPageUrl;
                // Same fallback as the user agreement row, using the in-app privacy page.
                if (DzString.isHttpURL(url)) {
                    DzIntent.jumpBrowserWithUrl(AboutUsActivity.this, url);
                } else {
                    DzWebViewActivity.showPrivacy(AboutUsActivity.this, null);
                }
            }
        });

        // 官方网站
        if (getSiteVisibility() == View.VISIBLE) {
            add(ib, new ItemNameValue(null, R.string.DzCommon_offical_website, getUsSite()) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    DzIntent.jumpBrowserWithUrl(AboutUsActivity.this, getUsSite());
                }
            });
        }

        // 邮箱
        if (getEmailVisibility() == View.VISIBLE) {
            add(ib, new ItemNameValue(null, R.string.DzCommon_email, R.string.dzview_about_us_email) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    DzIntent.jumpMailboxWithEmail(AboutUsActivity.this,
                            DzResource.getString(R.string.dzview_about_us_email));
                }
            });
        }

        // 电话
        if (getPhoneVisibility() == View.VISIBLE) {
            add(ib, new ItemNameValue(null, R.string.DzCommon_phone, R.string.dzview_about_us_phone) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The first dialog is an action sheet whose only option is the phone number;
                    // picking it replaces the sheet with a confirmation alert.
                    alertView = new AlertView(
                            null, null,
                            DzResource.getString(R.string.DzCommon_cancel),
                            new String[]{DzResource.getString(R.string.dzview_about_us_phone)},
                            null, AboutUsActivity.this,
                            AlertView.Style.ActionSheet,
                            (o, position) -> {
                                // Position -1 is treated as cancel; any other position goes on to
                                // the confirmation.
                                if (position != -1) {
                                    // The sheet is dismissed and the field reassigned before the
                                    // alert is shown, so alertView always refers to the dialog on
                                    // screen.
                                    alertView.dismissImmediately();
                                    alertView = new AlertView(DzResource.getString(R.string.dzview_about_us_phone),
                                            null,
                                            DzResource.getString(R.string.DzCommon_cancel),
                                            DzResource.getStringArray(R.array.dzview_dialog_call),
                                            null, AboutUsActivity.this,
                                            AlertView.Style.Alert,
                                            (o1, position1) -> {
                                                // Any button of the confirmation other than -1
                                                // starts dialing the number, whichever entry of the
                                                // call array it is.
                                                if (position1 != -1) {
                                                    DzIntent.jumpDialingWithPhoneNumber(AboutUsActivity.this,
                                                            DzResource.getString(R.string.dzview_about_us_phone));
                                                }
                                            });
                                    alertView.show();
                                }
                            });
                    alertView.show();
                 }
            });
        }
        ib.endGroup();
        mListView.setAdapter(ib.getAdapter());
    }

    /**
     * With the default GONE divider setting, the item is added without a divider in the list item
     * mode; any other value uses the builder's plain add.
     */
    private void add(ItemsBuilder ib, ItemBase iv) {
        if (getListDivider() == View.GONE) {
            ib.addNoDivider(iv, getListItemMode());
        }
        else {
            ib.add(iv);
        }
    }

    protected int getPageBackgroundColor() {
        return DzResource.getColor(R.color.iOS_list_back);
    }

    protected ItemMode getListItemMode() {
        return ItemMode.RoundedRectangle;
    }

    protected int getAppIcon() {
        return R.drawable.app_icon;
    }

    protected String getAppName() {
        return DzResource.getString(R.string.app_name);
    }

    protected String getUsSite() {
        // Reads the host name from the app's own R class rather than the view library's imported
        // R, then prepends the scheme.
        return "https://" + DzResource.getString(com.syrovia.android.yinlifun.R.string.dzview_about_us_site);
    }

    protected Typeface getTileStyle() {
        return Typeface.DEFAULT;
    }

    protected int getEmailVisibility() {
        return View.VISIBLE;
    }

    protected int getSiteVisibility() {
        return View.VISIBLE;
    }

    protected int getPhoneVisibility() {
        return View.VISIBLE;
    }

    protected int getListDivider() {
        return View.GONE;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before teardown; the null check covers the case
        // where the phone row was never tapped.
        if (null != alertView && alertView.isShowing()) {
            alertView.dismiss();
        }
        super.onDestroy();
    }
}

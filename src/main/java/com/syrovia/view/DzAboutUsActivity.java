package com.syrovia.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzIntent;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.view.aboutUs.ItemAppInfoValue;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemNameValue;
import com.syrovia.view.menu.ItemsBuilder;

/**
 * 关于我们界面。
 */
public class DzAboutUsActivity extends DzActivity {
    private DzListView mListView;
    private TextView mVersionView;
    private AlertView alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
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
        StringBuilder builder = new StringBuilder();
        appendIfNotEmpty(builder, DzResource.getString(R.string.app_name));
        appendIfNotEmpty(builder, DzResource.getString(R.string.dzview_about_us_version, DzApplication.getVersion(false)), " ");
        appendIfNotEmpty(builder, DzResource.getString(R.string.dzview_beian), "\n");
        appendIfNotEmpty(builder, DzResource.getString(R.string.dzview_about_us_copyright, DzTime.getShownNowTime(DzTime.TimeFormat.Year)), "\n");
        mVersionView.setText(builder.toString());
    }

    private void appendIfNotEmpty(StringBuilder builder, String value) {
        appendIfNotEmpty(builder, value, null);
    }

    /**
     * The separator is added only when the builder already holds text and a tag is given, so a
     * skipped first part never leaves a stray space or newline.
     */
    private void appendIfNotEmpty(StringBuilder builder, String value, String tag) {
        if (!DzString.isEmpty(value)) {
            if (builder.length() > 0 && tag != null) builder.append(tag);
            builder.append(value);
        }
    }

    private void initView() {
        mListView = findViewById(R.id.list_about_us);
        mVersionView = findViewById(R.id.app_version);
        FrameLayout flLayout = findViewById(R.id.fl_layout);
        // The page color comes from an overridable getter, so a subclass can restyle the page
        // without touching the layout.
        flLayout.setBackgroundColor(getPageBackgroundColor());
    }

    private void refreshListView() {
        // Each beginGroup/endGroup pair becomes one group in the adapter. The first group holds
        // only the app info item; the second holds the links.
        ItemsBuilder builder = new ItemsBuilder(getListItemMode());

        // 产品信息
        builder.beginGroup();
        add(builder, new ItemAppInfoValue(getAppIcon(), getAppName()));
        builder.endGroup();

        builder.beginGroup();
        // 用户协议
        add(builder, new ItemNameValue(null, R.string.dzview_agreement_user, null) {

            @Override
            public void onClick(View v) {
                // A web address in the constant opens the external browser; anything else falls
                // back to the in-app page.
                String url = DzString.AgreementUserWebPageUrl;
                if (DzString.isHttpURL(url)) {
                    DzIntent.jumpBrowserWithUrl(DzAboutUsActivity.this, url);
                } else {
                    DzWebViewActivity.showAgreement(DzAboutUsActivity.this, null);
                }
            }
        });
        // 隐私政策
        add(builder, new ItemNameValue(null, R.string.DzCommon_privacy_policy, null) {

            @Override
            public void onClick(View v) {
                String url = DzString.AgreementPrivacyWebPageUrl;
                if (DzString.isHttpURL(url)) {
                    DzIntent.jumpBrowserWithUrl(DzAboutUsActivity.this, url);
                } else {
                    DzWebViewActivity.showPrivacy(DzAboutUsActivity.this, null);
                }
            }
        });
        // 公司网站
        if (getSiteVisibility() == View.VISIBLE) {
            add(builder, new ItemNameValue(null, R.string.DzCommon_offical_website, getUsSite()) {

                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The row shows the same https address it opens, both built by getUsSite.
                    DzIntent.jumpBrowserWithUrl(DzAboutUsActivity.this, DzAboutUsActivity.this.getUsSite());
                }
            });
        }
        // 联系邮箱
        if (getEmailVisibility() == View.VISIBLE) {
            add(builder, new ItemNameValue(null, R.string.DzCommon_email, R.string.dzview_about_us_email) {

                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    DzIntent.jumpMailboxWithEmail(DzAboutUsActivity.this, DzResource.getString(R.string.dzview_about_us_email));
                }
            });
        }
        // 联系电话
        if (getPhoneVisibility() == View.VISIBLE) {
            add(builder, new ItemNameValue(null, R.string.DzCommon_phone, R.string.dzview_about_us_phone) {

                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // First comes a sheet with the number as its only option. Picking any position
                    // other than -1 closes it at once and replaces alertView with an alert titled
                    // by the number, and a non -1 choice there starts dialing. Reusing the field
                    // keeps onDestroy pointed at whichever dialog is open.
                    alertView = new AlertView(null, null, DzResource.getString(R.string.DzCommon_cancel),
                            new String[]{DzResource.getString(R.string.dzview_about_us_phone)},
                            null, DzAboutUsActivity.this, AlertView.Style.ActionSheet, (o, position) -> {
                        if (position != -1) {
                            alertView.dismissImmediately();
                            alertView = new AlertView(DzResource.getString(R.string.dzview_about_us_phone), null,
                                    DzResource.getString(R.string.DzCommon_cancel),
                                    DzResource.getStringArray(R.array.dzview_dialog_call),
                                    null, DzAboutUsActivity.this, AlertView.Style.Alert, (o1, position1) -> {
                                if (position1 != -1) {
                                    DzIntent.jumpDialingWithPhoneNumber(DzAboutUsActivity.this, DzResource.getString(R.string.dzview_about_us_phone));
                                }
                            });
                            alertView.show();
                        }
                    });
                    alertView.show();
                }
            });
        }

        builder.endGroup();

        mListView.setAdapter(builder.getAdapter());
    }

    /**
     * The default divider value is GONE, so rows go through addNoDivider with the item mode; any
     * other value uses the builder's normal add.
     */
    private void add(ItemsBuilder builder, ItemBase item) {
        if (getListDivider() == View.GONE) {
            builder.addNoDivider(item, getListItemMode());
        } else {
            builder.add(item);
        }
    }

    protected int getListDivider() {
        return View.GONE;
    }

    protected int getSiteVisibility() {
        return View.VISIBLE;
    }

    protected int getEmailVisibility() {
        return View.VISIBLE;
    }

    protected int getPhoneVisibility() {
        return View.VISIBLE;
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
        return String.format("https://%s", DzResource.getString(R.string.dzview_about_us_site));
    }

    protected Typeface getTileStyle() {
        return Typeface.DEFAULT;
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing before the activity is torn down.
        if (alertView != null && alertView.isShowing()) alertView.dismiss();
        super.onDestroy();
    }
}

/*
 * Shows the owner control's content text in a row that has a scan icon. Tapping the row hands all
 * of the item's controls to the content manager's input helper. Tapping the icon starts a scan
 * through the editor manager and writes the scanned text into every ContentControl. The displayed
 * text always comes from getCurrShownContent, both at construction and on each property change.
 */
package com.syrovia.yinlifun.prop.content;

import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.manager.global.IContentManager;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;
import com.syrovia.weidabase.view.ItemIosValueIcon;

/**
 * 内容输入属性。
 */
public class PContent extends PropertyItem {

    public PContent(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemIosValueIcon(null, R.string.wd_content_prop_name, getCurrShownContent(), R.drawable.icon_action_scan, true) {
            @Override
            public void onClick(View v) {
                // Passes every control, not only ContentControls, to the shared input helper.
                IContentManager.Helper.inputContent((Iterable<BaseControl>) PContent.this.getControls());
            }

            @Override
            protected void onIconClick() {
                PContent.this.getOwner().getEditorManager().scan(PContent.this.getOwner(), data -> {
                    // Scan callbacks whose data is not a ScanResult are ignored.
                    if (data instanceof DBScanner.ScanResult) {
                        DBScanner.ScanResult scanResult = (DBScanner.ScanResult) data;
                        for (BaseControl ctrl : PContent.this.getControls()) {
                            if (ctrl instanceof ContentControl) {
                                ((ContentControl) ctrl).setContent(scanResult.mText);
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemIosValueIcon) mItemBase).setValue(getCurrShownContent());
    }

    /**
     * Excel-typed content shows getShownContent only when the root container reports a data file;
     * otherwise, and for every other content type, the raw getContent value is shown.
     */
    private String getCurrShownContent() {
        ContentControl owner = getOwner(ContentControl.class);
        String content;
        if (owner.getContentType() == ContentControl.ContentType.Excel) {
            if (owner.getRootContainer().hasDataFile(false)) {
                content = owner.getShownContent();
            } else {
                content = owner.getContent();
            }
        } else {
            content = owner.getContent();
        }
        // Empty content is replaced by the localized placeholder string, so the row never appears
        // blank.
        return DzString.isEmpty(content) ? DzResource.getString(R.string.ylf_click_to_enter_content) : content;
    }
}

/*
 * Collects the settings for a new blank label (name, direction, paper width, label length and gap
 * type) in a list of selectable rows, then hands a configured LabelControl to EditorActivity and
 * closes. initParamListView creates a LabelView only to obtain its LabelControl, seeds it with the
 * first unused local label name, and then builds the list. onCreate calls findView first, because
 * refreshShownContent and refreshList use the views it binds. Each row callback writes into an
 * activity field, and onCreateNewLabelClick copies those fields into the control, placing width
 * and height according to orientation. gapMaps links the gap row's positions to GapType ordinals
 * and is filled while the gap names are computed.
 */
package com.syrovia.yinlifun.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.yinlifun.base.MyActivity;
import com.syrovia.yinlifun.utils.Utils;
import com.syrovia.yinlifun.view.ItemLabelSizeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateNewLabelActivity extends MyActivity {

    private LabelControl               mLabelControl;
    /**
     * These defaults match the rows' initial selections: index 0 (landscape, Left90) for
     * direction, index 1 (12 mm) for paper width, and index 3 (30 mm) for label size.
     */
    private DzBitmap.Direction         mDirection   = DzBitmap.Direction.Left90;
    private float                      mPaperWidth  = 12f;
    private float                      mLabelSize   = 30f;
    private DzListView                 mListView;
    private AutoScaleTextView          mCreateBtn;
    private String                     mLabelName;
    private LabelControl.GapType       mGapType     = LabelControl.GapType.Gap;
    /**
     * Maps a position in the filtered gap-type row to a GapType ordinal. It stays empty when no
     * gap-type list is configured, and then the row's changes are ignored.
     */
    Map<Integer, Integer> gapMaps = new HashMap<>();


    public static void show(Context context, DzActivity.OnProgressListener listener) {
        DzActivity.show(CreateNewLabelActivity.class, context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_label);
        findView();
        refreshShownContent();
        initParamListView();

    }

    private void findView() {
        mCreateBtn = findViewById(R.id.btn_search);
        mCreateBtn.setOnClickListener(view -> onCreateNewLabelClick());

        mListView = findViewById(R.id.lv_new_label);
    }

    private void refreshShownContent() {
        setTitle(R.string.ylf_new_blank_label);
        mCreateBtn.setText(R.string.DzCommon_new_create);
    }

    private void initParamListView() {
        LabelView view = new LabelView(this);
        view.setGlobalManager(GlobalManager.sGlobalManager);
        mLabelControl = view.getLabelControl();
        mLabelControl.setLabelName(LabelsManager.sLocalLabels.getFirstUnusedName());
        mLabelControl.setInternationalName(LabelsManager.sLocalLabels.getFirstUnusedName());
        refreshList();
    }

    private void refreshList() {
        ItemsBuilder itemBuilders = new ItemsBuilder(ItemMode.RoundedRectangle);
        itemBuilders.beginNoDividerGroup();
        // mLabelName starts as the control's seeded name, so pressing Create without editing keeps
        // the first unused name.
        mLabelName = mLabelControl.getLabelName();
        itemBuilders.addNoDivider(new ItemCommonView(null, R.string.DzLabelEditor_label_name, mLabelControl.getLabelName(), true) {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the shown international name. The entered text only
                // updates mLabelName and the row; it reaches the control when Create is pressed.
                String labelName     = mLabelControl.getInternationalShownName();
                InputDialog inputDialog = new InputDialog(DzResource.getString(R.string.DzLabelEditor_label_name) , null, labelName, false, text -> {
                    mLabelName = text;
                    setValue(mLabelName);
                });
                inputDialog.show(getSupportFragmentManager(), "InputDialog");
            }
        });
        itemBuilders.endNoDividerGroup();

        itemBuilders.beginNoDividerGroup();
        // The direction options come from two resource strings joined with ';' and split again; if
        // split returns null, the option list is empty.
        String[] split = DzString.split(DzResource.getString(R.string.ylf_landscape) + ";" + DzResource.getString(R.string.ylf_portrait));
        List<String> mLabelDirection;
        if (split == null) {
            split = new String[0];
        }
        mLabelDirection = Arrays.asList(split);
        itemBuilders.addNoDivider(new ItemSeparateSValue(R.string.ylf_label_direction, 0, mLabelDirection) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                if (oldIdx==newIdx) {
                    return;
                }
                // Position 0 (landscape) maps to Left90, and any other position to Normal.
                if (newIdx == 0) {
                    mDirection = DzBitmap.Direction.Left90;
                } else {
                    mDirection = DzBitmap.Direction.Normal;
                }
                setSelectedIndex(newIdx);
            }
        });

        List<Integer> mPaperWidths = new ArrayList<>();
        List<String> mStrings = new ArrayList<>();
        // Each value goes into both lists at the same position, so a selected index reads back its
        // millimetre number; for example, index 1 gives 12 and the label "12 mm".
        for (String s : new String[]{"9", "12", "14"}) {
            int i;
            try {
                i = Integer.parseInt(s);
            } catch (Throwable e) {
                i = 0;
                Log.e("CreateNewLabelActivity", e.toString());
            }
            mPaperWidths.add(i);
            mStrings.add(i + " mm");
        }

        itemBuilders.addNoDivider(new ItemSeparateSValue(R.string.ylf_output_width, 1, mStrings) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                if (oldIdx==newIdx) {
                    return;
                }
                mPaperWidth = mPaperWidths.get(newIdx);
                setSelectedIndex(newIdx);

            }
        });

        List<Integer> labelWidths = new ArrayList<>();
        List<String> labelWidthStrings = new ArrayList<>();
        // Same pattern for label length; the preselected index 3 is 30 mm, which matches
        // mLabelSize's default.
        for (String s : new String[]{"20", "22", "26", "30", "40", "50", "54", "60"}) {
            int i1;
            try {
                i1 = Integer.parseInt(s);
            } catch (Throwable e) {
                i1 = 0;
                Log.e("CreateNewLabelActivity", e.toString());
            }
            labelWidths.add(i1);
            labelWidthStrings.add(i1 + " mm");
        }
        itemBuilders.addNoDivider(new ItemLabelSizeView(null, DzResource.getString(R.string.ylf_label_size), labelWidthStrings, 3)  {
            @Override
            public void onItemClick(int pos) {
                mLabelSize = labelWidths.get(pos);
                setSelectedIndex(pos);
            }
        });

        itemBuilders.endNoDividerGroup();

        itemBuilders.beginNoDividerGroup();
        // Must run before the index search below, because this call is what fills gapMaps.
        List<String> shownTypes = getGapTypeShownTypes();

        // Position 1 is used when gapMaps is empty or no entry matches the current gap type.
        int index = 1;

        if (gapMaps !=null && !gapMaps.isEmpty()) {
            for (Map.Entry<Integer, Integer> gapMap : gapMaps.entrySet()) {
                Integer key      = gapMap.getKey();
                Integer value    = gapMap.getValue();
                if (key == null || value == null) {
                    continue;
                }
                // Comparing an Integer with an int unboxes it, so this is a numeric test. Example:
                // if the config lists two types and the second is Gap, entry 1 holds Gap's ordinal
                // and index becomes 1.
                if (value == mGapType.value()) {
                    index = key;
                }
            }
        }

        itemBuilders.addNoDivider(new ItemSeparateSValue(R.string.dzp_label_gaptype, index, shownTypes) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                // With an empty gapMaps the change is ignored, so both the row selection and
                // mGapType stay as they were.
                if (gapMaps !=null && !gapMaps.isEmpty()) {
                   Integer integer = gapMaps.get(newIdx);
                   if (integer == null) {
                       return ;
                   }
                   int maps = integer;
                    // The stored ordinal indexes GapType.values(), which gives back the enum
                    // resolved in getGapTypeShownTypes.
                    mGapType = LabelControl.GapType.values()[maps];
                    setSelectedIndex(newIdx);
                }
            }

        });

        itemBuilders.endNoDividerGroup();

        mListView.setAdapter(itemBuilders.getAdapter());
    }

    private void onCreateNewLabelClick() {
        mLabelControl.setLabelName(mLabelName);
        mLabelControl.setInternationalName(mLabelName);
        mLabelControl.setLabelOrientation(mDirection);
        // When Utils reports the label as horizontal, the label length becomes the width and the
        // paper width the height; otherwise they are swapped. Example: 12 mm paper and a 30 mm
        // label give width 30 and height 12 when horizontal, or width 12 and height 30 when not.
        if (Utils.isLabelHorizontal(mLabelControl)) {
            mLabelControl.setLabelWidth(mLabelSize);
            mLabelControl.setLabelHeight(mPaperWidth);
        } else {
            mLabelControl.setLabelWidth(mPaperWidth);
            mLabelControl.setLabelHeight(mLabelSize);
        }
        mLabelControl.setGapType(mGapType);

        // finish follows the hand-off, so the editor takes this screen's place.
        EditorActivity.newLabel(this, mLabelControl, null);
        finish();
    }


    /**
     * Returns the gap names to show. Without a configured list, it returns the whole GapType array
     * resource and leaves gapMaps empty. Otherwise, each non-empty configured name is resolved
     * with GapType.valueOf, which throws on an unknown name. Its ordinal picks the display name,
     * and the new list position is recorded in gapMaps. Example: two configured names give a
     * two-item list, with gapMaps mapping 0 and 1 to their ordinals.
     */
    private List<String> getGapTypeShownTypes() {
        List<String> shownTypes = DzResource.getStringArray(R.array.GapType, 1);
        // 可用的间隙类型
        String[] types = DzString.split(DzResource.getString(R.string.DzCommon_shown_label_gap_type));
        if (types == null || types.length <= 0) {
            return shownTypes;
        }

        List<String> rst = new ArrayList<>();
        for (String type : types) {
            if (!DzString.isEmpty(type)) {
                int value = LabelControl.GapType.valueOf(type).ordinal();
                rst.add(shownTypes.get(value));
                gapMaps.put(rst.size() - 1, value);
            }
        }
        return rst;
    }
}

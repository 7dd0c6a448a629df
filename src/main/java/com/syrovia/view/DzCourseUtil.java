/*
 * Builds and shows a non-cancelable AlertDialog that lists update entries, each with a localized
 * type heading and a bullet list of strings. Callers either give the activity, entries and confirm
 * listener to the constructor and call the no-argument showUpdateCourse, or pass them straight to
 * the three-argument form. The dialog is kept in mAlertDialog, which both the confirm button
 * handler and dismiss() read. CourseItemAdapter turns each DzUpdateCourseItemObj into one list row
 * and gets the heading from getUpdateCourseItemType.
 */
package com.syrovia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovia.common.DzArrays;
import com.syrovia.common.R;

import java.util.List;

public class DzCourseUtil {

    /**
     * Kinds of update entry; getUpdateCourseItemType maps each constant to its heading text.
     */
    public enum DzUpdateCourseItemType {
        DzUpdateCourseItemTypeNew,
        DzUpdateCourseItemTypeModify,
        DzUpdateCourseItemTypeRemove,
        DzUpdateCourseItemTypeOptimize,
        DzUpdateCourseItemTypeFixBug,
        DzUpdateCourseItemTypeOther
    }

    private Activity mActivity;
    private List<DzUpdateCourseItemObj> mItemObjList;
    /**
     * The dialog shown most recently. Each showUpdateCourse call replaces it, and it is null until
     * the first call.
     */
    private AlertDialog mAlertDialog;
    private OnClickListener mOnClickListener;

    /**
     * Stores nothing; callers then pass everything to the three-argument showUpdateCourse.
     */
    public DzCourseUtil() {}

    public DzCourseUtil(Activity activity, List<DzUpdateCourseItemObj> itemObjList, OnClickListener onClickListener) {
        mActivity = activity;
        mItemObjList = itemObjList;
        mOnClickListener = onClickListener;
    }

    /**
     * Shows the dialog with the values stored by the three-argument constructor.
     */
    public void showUpdateCourse() {
        showUpdateCourse(mActivity, mItemObjList, mOnClickListener);
    }

    public void showUpdateCourse(Activity activity, List<DzUpdateCourseItemObj> itemObjList, final OnClickListener onClickListener) {
        int width;
        int height;
        mAlertDialog = new AlertDialog.Builder(activity).create();
        // Not cancelable, so the back key and outside touches leave it open; it closes only
        // through the confirm button or dismiss().
        mAlertDialog.setCancelable(false);
        // The dialog is shown first, and then its window content, background, size and gravity are
        // replaced on the live window.
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        if(window != null) {
            window.setContentView(R.layout.layout_dialog_course);
            window.setBackgroundDrawableResource(R.drawable.shape_dialog_course);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            width = point.x;
            height = point.y;
            // Size is a fraction of the display and each cast truncates: on a 1080 x 2340 display
            // the dialog is 918 wide (1080 * 0.85) and 1404 tall (2340 * 0.6).
            layoutParams.width = (int)(width * 0.85);
            layoutParams.height = (int)(height * 0.6);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
            ListView listView = window.findViewById(R.id.courseItemList);
            TextView btnAction = window.findViewById(R.id.tv_confirm);
            // When the list is empty no adapter is attached and the list area stays blank.
            if(!DzArrays.isEmpty(itemObjList)) {
                listView.setAdapter(new CourseItemAdapter(activity, itemObjList));
            }
            if(btnAction != null) {
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the field at click time, so it closes the dialog this instance
                        // showed most recently. The captured listener's onConfirm runs after the
                        // dismissal and is skipped when null.
                        if(mAlertDialog.isShowing()) {
                            mAlertDialog.dismiss();
                        }
                        if(onClickListener != null) {
                            onClickListener.onConfirm();
                        }
                    }
                });
            }
        }
    }

    public void dismiss() {
        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Maps an entry type to its localized heading. No current constant reaches the empty-string
     * branch, and a null type throws NullPointerException from the switch.
     */
    private String getUpdateCourseItemType(DzUpdateCourseItemType itemType) {
        switch (itemType) {
            case DzUpdateCourseItemTypeNew:
                return DzResource.getString(R.string.DzCommon_new);
            case DzUpdateCourseItemTypeModify:
                return DzResource.getString(R.string.DzCommon_modify);
            case DzUpdateCourseItemTypeRemove:
                return DzResource.getString(R.string.DzCommon_delete);
            case DzUpdateCourseItemTypeOptimize:
                return DzResource.getString(R.string.DzCommon_optimization);
            case DzUpdateCourseItemTypeFixBug:
                return DzResource.getString(R.string.DzCommon_fix);
            case DzUpdateCourseItemTypeOther:
                return DzResource.getString(R.string.DzCommon_other);
            default:
                return "";
        }
    }

    /**
     * An inner class, so each adapter calls getUpdateCourseItemType through its enclosing
     * DzCourseUtil. It holds the entry list by reference, and getItemId is simply the position.
     */
    public class CourseItemAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        List<DzUpdateCourseItemObj> itemObjList;

        CourseItemAdapter(Context context, List<DzUpdateCourseItemObj> objList) {
            layoutInflater = LayoutInflater.from(context);
            itemObjList = objList;
        }

        @Override
        public int getCount() {
            return itemObjList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemObjList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();
            // First use inflates a row and caches its two TextViews in the view's tag. A recycled
            // row reuses the cached holder, and the holder created above is dropped.
            if(contentView == null) {
                contentView = layoutInflater.inflate(R.layout.list_item_course, null);
                viewHolder.tvTitle = contentView.findViewById(R.id.tv_title);
                viewHolder.tvValue = contentView.findViewById(R.id.tv_value);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }
            // Clearing first matters for recycled rows, because the value text is built by
            // appending.
            viewHolder.tvTitle.setText("");
            viewHolder.tvValue.setText("");
            DzUpdateCourseItemObj itemObj = itemObjList.get(position);
            viewHolder.tvTitle.setText(getUpdateCourseItemType(itemObj.updateCourseItemType));
            List<String> valueList = itemObj.updateCourseItemValueList;
            int index = 0;
            // Each value gets a bullet prefix. Values ["a", "b"] give the two lines "•a" and "•b",
            // and an empty list leaves the value text blank.
            for(String valueStr : valueList) {
                viewHolder.tvValue.append("\u2022");
                viewHolder.tvValue.append(valueStr);
                // index++ compares the old index with size - 1, so the newline is left out only
                // after the last value.
                if(index++ != (valueList.size() - 1)) {
                    viewHolder.tvValue.append("\n");
                }
            }
            return contentView;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvValue;
        }
    }

    /**
     * Callback fired after the confirm button has closed the dialog.
     */
    public interface OnClickListener {
        void onConfirm();
    }

    /**
     * One dialog row: a type for the heading and the strings shown as bullets under it. The fields
     * are package-visible, and the adapter reads them directly.
     */
    public static class DzUpdateCourseItemObj {
        DzUpdateCourseItemType updateCourseItemType;
        List<String> updateCourseItemValueList;

        public DzUpdateCourseItemObj() {}

        public DzUpdateCourseItemObj(DzUpdateCourseItemType type, List<String> valueList) {
            updateCourseItemType = type;
            updateCourseItemValueList = valueList;
        }

        public DzUpdateCourseItemType getUpdateCourseItemType() {
            return updateCourseItemType;
        }

        public void setUpdateCourseItemType(DzUpdateCourseItemType updateCourseItemType) {
            this.updateCourseItemType = updateCourseItemType;
        }

        public List<String> getUpdateCourseItemValueList() {
            return updateCourseItemValueList;
        }

        public void setUpdateCourseItemValueList(List<String> updateCourseItemValueList) {
            this.updateCourseItemValueList = updateCourseItemValueList;
        }
    }
}

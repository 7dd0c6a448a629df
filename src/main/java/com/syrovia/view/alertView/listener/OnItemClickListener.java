package com.syrovia.view.alertView.listener;

/**
 * 项目点击回调
 */
public interface OnItemClickListener {
    /**
     * On item click.
     *
     * @param position position
     */
    void onItemClick(Object o, int position);
}

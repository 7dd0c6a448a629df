/*
 * Abstract row for a printer that shows the device's name and changes with the connect mode. In
 * connected mode the arrow is hidden and a "断开" text is shown whose tap calls DisconnectListener;
 * in search mode the arrow shows and the text is hidden. ItemBase receives printerInfo's shown
 * name, while the row itself displays mDeviceName.
 */
package com.syrovia.yinlifun.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.view.DzView;
import com.syrovia.view.menu.ItemBase;

/**
 * ItemPrinterInfo 类，用于在打印机列表中显示打印机名称，并提供断开连接操作。<p>
 */
public abstract class ItemPrinterInfo extends ItemBase {
    static public boolean sShowPrinterRssi = false;
    static public boolean sShowAddressType = false;

    /**
     * Chosen at construction; decides whether the disconnect text or the arrow shows.
     */
    private ConnectType mType;

    public enum ConnectType {
        connected,
        search
    }

    // 处理断开连接回调
    private DisconnectListener mlistener;

    /**
     * 打印机设备信息。
     */
    public final DzPrinterInfo printerInfo;

    /**
     * printerInfo must not be null, since its shown name is read for the super call; the listener
     * may be null.
     */
    public ItemPrinterInfo(DzPrinterInfo printerInfo, ConnectType type, DisconnectListener l) {
        // 该列表项只显示打印机的名称，不需要图标。
        super(null, printerInfo.getShownName());
        mlistener = l;
        mType = type;
        this.printerInfo = printerInfo;
    }

    /**
     * Reports the item as not clickable to ItemBase.
     */
    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_printer_ylf, null);
        }

        TextView tv_printer_name = (TextView) convertView.findViewById(R.id.listitem_printer_name);
        TextView tv_version_code = (TextView) convertView.findViewById(R.id.listitem_version_code);
        ImageView iv_arrow = (ImageView)convertView.findViewById(R.id.listitem_icon_right);
        View lin_item_view = convertView.findViewById(R.id.listitem_sep_view);

        // If the inflated layout has no name view, no row view is returned.
        if (tv_printer_name == null) {
            return null;
        }
        DzView.setViewContent(tv_printer_name, printerInfo.mDeviceName);
        if (mType == ConnectType.connected) {
            // INVISIBLE keeps the arrow's space so the row layout does not shift between modes.
            iv_arrow.setVisibility(View.INVISIBLE);
            tv_version_code.setVisibility(View.VISIBLE);
            DzView.setViewContent(tv_version_code, "断开");
            tv_version_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener the tap does nothing.
                    if (mlistener != null) {
                        mlistener.disconeect();
                    }
                }
            });
        }else {
            iv_arrow.setVisibility(View.VISIBLE);
            tv_version_code.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Callback the owner supplies to handle a tap on the disconnect text.
     */
    public interface DisconnectListener{
        void disconeect();
    }
}

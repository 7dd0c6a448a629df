/*
 * Dialog for picking a printer. onStart registers mPrinterHandler with the printer manager's state
 * and discovery listeners, redraws the list and, if asked, starts a search; onStop unregisters the
 * handler and stops the search. Found printers collect in mFoundPrinters, and refreshList rebuilds
 * mAdapter from the current printer plus that list. ListFragment shows the adapter and passes
 * clicks to onItemClick, which connects and closes. The refresh button restarts the search and
 * clears earlier results.
 */
package com.syrovia.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterManager;
import com.syrovia.printer.discovery.PrinterAddress;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.yinlifun.view.ItemPrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择打印机的对话框：上面是当前连接的打印机（可断开），下面是搜索到的打印机（点击即连接并关闭对话框）。
 * “刷新”重新搜索；对话框关闭时停止搜索。
 */
public class PrinterListDialog extends DzDialogFragment {
    protected final Activity mActivity;
    /**
     * 显示时即开始搜索。
     */
    protected final boolean mAutoDiscovery;
    /**
     * 显示搜索到的所有蓝牙设备，否则只显示支持的打印机。
     */
    protected final boolean mShowAll;
    /**
     * Found printers in the order first seen, with at most one entry per deviceId.
     */
    protected final List<PrinterAddress> mFoundPrinters = new ArrayList<PrinterAddress>();
    /**
     * Shared with ListFragment, so refreshList updates the visible list without touching the
     * fragment.
     */
    protected final ItemsAdapter mAdapter = new ItemsAdapter();
    /**
     * Whether a search is running as far as this dialog knows. Finish and failure messages clear
     * it, and so does stopDiscovery.
     */
    protected boolean mDiscovering;

    protected final Handler mPrinterHandler = DzHandler.createMainHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case DzPrinterManager.MSG_PRINTER_FOUND:
                onPrinterFound((PrinterAddress) msg.obj);
                break;
            case DzPrinterManager.MSG_DISCOVERY_FINISHED:
            case DzPrinterManager.MSG_DISCOVERY_FAILED:
                // A search that has finished or failed needs no cancel, so only the flag is
                // cleared and stopDiscovery will skip it.
                mDiscovering = false;
                break;
            default:
                // Any other message from the registered listener lists redraws, so the connected
                // entry stays current.
                refreshList();
                break;
            }
            return false;
        }
    });

    public PrinterListDialog(Activity activity, boolean autoDiscovery, boolean showAll) {
        mActivity = activity;
        mAutoDiscovery = autoDiscovery;
        mShowAll = showAll;
    }

    @Override
    protected String getTitle() {
        return DzResource.getString(R.string.dzp_title_printer_list);
    }

    @Override
    protected String getCancelButtonText() {
        return DzResource.getString(R.string.DzCommon_cancel);
    }

    @Override
    protected String getConfirmButtonText() {
        return DzResource.getString(R.string.DzCommon_refresh);
    }

    @Override
    protected void onCancelClick() {
        dismiss();
    }

    @Override
    protected void onConfirmClick() {
        startDiscovery();
    }

    @Override
    protected float getHeightRatio() {
        return 0.6f;
    }

    @Override
    protected Fragment getFragment() {
        return new ListFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        DzPrinterManager.stateListeners.add(mPrinterHandler);
        DzPrinterManager.discoveryListeners.add(mPrinterHandler);
        refreshList();
        // Does not start a second search while one is already running.
        if (mAutoDiscovery && !mDiscovering) {
            startDiscovery();
        }
    }

    @Override
    public void onStop() {
        DzPrinterManager.stateListeners.remove(mPrinterHandler);
        DzPrinterManager.discoveryListeners.remove(mPrinterHandler);
        stopDiscovery();
        super.onStop();
    }

    protected void startDiscovery() {
        mFoundPrinters.clear();
        refreshList();
        // The flag takes startDiscovery's return value, so a search that fails to start leaves it
        // false and stopDiscovery will not try to cancel it.
        mDiscovering = PrinterManager.getInstance().startDiscovery(IDzPrinter.AddressType.DUAL);
    }

    protected void stopDiscovery() {
        if (mDiscovering) {
            mDiscovering = false;
            PrinterManager.getInstance().cancel(PrinterManager.CANCEL_DISCOVERY);
        }
    }

    protected void onPrinterFound(PrinterAddress address) {
        // With mShowAll false, devices whose name BluetoothUtils does not accept as a supported
        // printer are dropped.
        if (address == null || (!mShowAll && !BluetoothUtils.isPrinterSupported(address.deviceName, null))) {
            return;
        }
        for (int i = 0; i < mFoundPrinters.size(); i++) {
            // A device seen again replaces its entry in place, so its newer details show without
            // moving it in the list.
            if (mFoundPrinters.get(i).deviceId.equals(address.deviceId)) {
                mFoundPrinters.set(i, address);
                refreshList();
                return;
            }
        }
        mFoundPrinters.add(address);
        refreshList();
    }

    /**
     * 当前连接的打印机在前，其后为搜索到的其他打印机。
     */
    protected void refreshList() {
        List<ItemBase> items = new ArrayList<ItemBase>();
        DzPrinterInfo current = DzPrinterManager.getCurrPrinter();
        // A printer that is set but disconnected is not shown at the top and does not hide its own
        // search result.
        boolean connected = current != null && !DzPrinterManager.isCurrPrinterDisconnected();
        if (connected) {
            items.add(new ItemPrinterInfo(current, ItemPrinterInfo.ConnectType.connected, new ItemPrinterInfo.DisconnectListener() {
                @Override
                public void disconeect() {
                    // The disconnect action calls connect with a null printer and a null cause.
                    DzPrinterManager.connect(null, null);
                }
            }) {
            });
        }
        for (PrinterAddress address : mFoundPrinters) {
            // The connected printer already heads the list, so its search result is skipped to
            // avoid listing it twice.
            if (connected && current.isSameAs(address.deviceId)) {
                continue;
            }
            items.add(new ItemPrinterInfo(new DzPrinterInfo(address), ItemPrinterInfo.ConnectType.search, null) {
            });
        }
        mAdapter.setItemList(items);
    }

    /**
     * 点击一台搜索到的打印机：连接它并关闭对话框。
     */
    protected void onItemClick(ItemBase item) {
        if (!(item instanceof ItemPrinterInfo)) {
            return;
        }
        DzPrinterInfo printer = ((ItemPrinterInfo) item).printerInfo;
        DzPrinterInfo current = DzPrinterManager.getCurrPrinter();
        // Tapping the printer that is already connected, including the top entry, does nothing and
        // leaves the dialog open.
        if (current != null && !DzPrinterManager.isCurrPrinterDisconnected() && current.isSameAs(printer.mDeviceAddress)) {
            return;
        }
        // Stopping here clears mDiscovering, so the stopDiscovery call in onStop after dismiss has
        // nothing left to cancel.
        stopDiscovery();
        DzPrinterManager.connect(printer, DzPrinterManager.DzConnectCause.Manual);
        dismiss();
    }

    /**
     * 对话框的内容：打印机列表。
     */
    public static class ListFragment extends DzBaseFragment {
        /**
         * The dialog whose adapter and click handling this fragment uses; the fragment keeps no
         * list state of its own.
         */
        private final PrinterListDialog mDialog;

        public ListFragment(PrinterListDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            DzListView listView = new DzListView(inflater.getContext());
            listView.setId(R.id.lv_listview);
            listView.setAdapter(mDialog.mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position is turned into the adapter item and handed back to the
                    // dialog.
                    mDialog.onItemClick(mDialog.mAdapter.getItem(position));
                }
            });
            return listView;
        }

        @Override
        public void refreshContentWidthLanguage() {
        }
    }
}

/*
 * Lists the currently connected printer and the printers found by a scan in two groups, and
 * connects to whichever printer the user taps. While the page is alive, two handlers are
 * registered with DzPrinterManager: connection messages rebuild the list after a 100 ms merging
 * delay, and discovery messages feed onPrinterFound or end the scan. refreshPrinterList rebuilds
 * the groups from connectedPrinter and searchedPrinters, indexes them by normalized device name in
 * printerEntries and printerItems, and then lets updateTypeFlags decide whether rows show address
 * type and signal. discoveryState drives the title button, and onPrevDestroy and onOk unregister
 * the discovery listener and stop any running scan.
 */
package com.syrovia.yinlifun.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.BitUtils;
import com.syrovia.common.PermissionHelper;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ToastUtils;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterManager;
import com.syrovia.printer.discovery.PrinterAddress;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzActivity;
import com.syrovia.view.ResUtils;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.yinlifun.view.ItemPrinterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印机管理对话框
 */
@SuppressLint({"MissingPermission", "HandlerLeak"})
public class PrinterListActivity extends ListViewListener implements AdapterView.OnItemClickListener {
    
    // Requested by start; the callback opens the list without looking at refusedPermissions, so
    // the page appears whatever the user grants.
    static String[] permissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    
    // context is cast to CmActivity, so callers must pass such an activity; the new instance then
    // drives a generic DzListViewActivity titled from setting_printer.
    public static void start(final Context context, final DzActivity.Listener listener) {
        PermissionHelper.request((CmActivity) context, permissions,
                new PermissionHelper.Callback() {
                    @Override
                    public void onResult(String[] refusedPermissions) {
                        DzListViewActivity.start(context, context.getResources().getString(R.string.setting_printer), new PrinterListActivity(listener));
                    }
                });
    }

    protected PrinterListActivity(DzActivity.Listener listener) {
        super(listener);
    }

    // The title option starts as the search label; the two listener registrations here are undone
    // in onPrevDestroy.
    @Override
    public void onPostCreate(DzActivity a, Bundle b) {
        listActivity.setTitleText(R.string.title_printer_list);
        listActivity.setTitleOption(R.string.str_search);

        //注册List点击监听器
        listView.setOnItemClickListener(this);


        //刷新队列显示
        refreshPrinterList();

        //增加打印连接状态监听器
        DzPrinterManager.stateListeners.add(connectionHandler);


        //增加打印机扫描监听器
        DzPrinterManager.discoveryListeners.add(discoveryHandler);
    }

    @Override
    public void onResume(DzActivity a) {
        super.onResume(a);

        // Checked twice: here to avoid posting while a scan runs, and inside the runnable in case
        // the user started one during the 100 ms wait. The automatic scan passes false, so
        // discoveryState becomes 1 and no toast appears.
        if (discoveryState == 0) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (discoveryState == 0) {
                        startDiscovery(false);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onPrevDestroy(DzActivity a) {
        // Listeners are removed and pending refreshes dropped before stopping, so no late message
        // reaches this page after it is destroyed.
        DzPrinterManager.stateListeners.remove(connectionHandler);
        connectionHandler.removeCallbacksAndMessages(null);
        DzPrinterManager.discoveryListeners.remove(discoveryHandler);

        // Passing true cancels the scan in PrinterManager instead of showing the found-count
        // toast.
        if (discoveryState != 0) {
            stopDiscovery(true);
        }

        super.onPrevDestroy(a);
    }

    /**
     * 刷新打印机列表
     */
    protected void refreshPrinterList() {
        // 检查打印机的连接状态，更新所连接的打印机信息
        switch (DzPrinterManager.getPrinterState()) {
            // Connecting counts as not connected, so a printer still connecting is left out of the
            // connected group; every other state takes the manager's current printer.
            case Disconnected:
            case Connecting:
                connectedPrinter = null;
                break;
            default:
                connectedPrinter = DzPrinterManager.getPrinter();
                break;
        }
        DzPrinterInfo.getAllPrinterInfos();
        // Both maps are emptied and refilled on every rebuild, so onPrinterFound can look up the
        // current row for a name in printerItems.
        printerEntries.clear();
        printerItems.clear();

        ItemsBuilder b = new ItemsBuilder();
        // The connected group is added even when it has no item.
        b.beginGroup(R.string.title_printer_connected, false);
        if (connectedPrinter != null) {//没有链接好的连接打印机信息，就不显示在连接中的打印机
            String n = StringUtils.normalize(connectedPrinter.mDeviceName);
            PrinterItem item = new PrinterItem(connectedPrinter, ItemPrinterInfo.ConnectType.connected, new ItemPrinterInfo.OnDisconnectListener() {
                @Override
                public void onDisconnect() {//断开的操作
                    // Connecting with two nulls is how this row's disconnect button drops the
                    // current printer.
                    DzPrinterManager.connect(null, null);
                }
            });
            b.add(item);
            // Keys are normalized names; a searched printer with the same key, put below, replaces
            // this entry in both maps.
            printerEntries.put(n, new PrinterEntry(connectedPrinter, PrinterType.Connected));
            printerItems.put(n, item);
        }

        b.endGroup();

        List<PrinterItem> items = new ArrayList<PrinterItem>();
        for (PrinterAddress p : searchedPrinters.values()) {
            DzPrinterInfo d = new DzPrinterInfo(p);
            String n = StringUtils.normalize(p.deviceName);
            PrinterItem item = new PrinterItem(d, ItemPrinterInfo.ConnectType.search, null);
            items.add(item);
            printerEntries.put(n, new PrinterEntry(d, PrinterType.Searched));
            printerItems.put(n, item);
        }
        // Sorted by printer name through itemComparator, because the HashMap gives no stable
        // order.
        Collections.sort(items, itemComparator);
        // With 3 printers found, formatTitle gives "<title> (3)"; the second argument is true only
        // while no scan is running.
        b.beginGroup(formatTitle(R.string.title_printer_searched, items.size()), discoveryState == 0);
        for (PrinterItem item : items) {
            b.add(item);
        }
        b.endGroup();

        setItems(b);

        updateTypeFlags();
    }

    // Each distinct mDeviceAddrType among the four listed codes sets its own bit, and other codes
    // add nothing; for example, entries with codes 16 and 240 give 0x41, bitCount 2, so address
    // types are shown. Signal is shown once any entry has a discovered rssi whose level is at
    // least 0. The flags are static, so they apply to every PrinterItem. Returns true if either
    // flag changed, telling onPrinterFound that all rows must be rebuilt and not just one.
    protected boolean updateTypeFlags() {
        byte isBtFlags = 0;
        for (PrinterEntry e : printerEntries.values()) {
            switch (e.printerInfo.mDeviceAddrType) {
                case 16:
                    isBtFlags |= 1;
                    break;
                case 20:
                    isBtFlags |= 2;
                    break;
                case 31:
                    isBtFlags |= 4;
                    break;
                case 240:
                    isBtFlags |= 0x40;
                    break;
            }
        }

        boolean changed = false;
        boolean b = PrinterItem.sShowAddressType;
        PrinterItem.sShowAddressType = BitUtils.bitCount(isBtFlags) >= 2;
        changed = changed || (b != PrinterItem.sShowAddressType);

        b = PrinterItem.sShowSignal;
        PrinterItem.sShowSignal = false;
        for (PrinterEntry e : printerEntries.values()) {
            // getRssi is null for a name not seen in the current scan.
            Integer rssi = getRssi(e.printerInfo.mDeviceName);
            if (PrinterAddress.getSignalLevel(rssi) >= 0) {
                PrinterItem.sShowSignal = true;
                break;
            }
        }
        changed = changed || (b != PrinterItem.sShowSignal);

        return changed;
    }

    // 重写此方法实现标题右侧控件的显示和动作
    @Override
    public void onTitleOptionClick(View option) {
        if (discoveryState != 0) {
            stopDiscovery(true);
        } else {
            startDiscovery(true);
        }
    }

    // AdapterView.OnItemClickListener 接口实现
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only printer rows react; other items, such as group rows, are ignored.
        ItemBase item = ItemBase.fromView(view);
        if (item instanceof PrinterItem) {
            final DzPrinterInfo info = ((PrinterItem) item).printerInfo;
            // 延迟关闭对话框
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrinterListActivity.this.onOk(listActivity, info);
                }
            }, 50);
        }
    }

    // onOk 对话框点击“确定”按钮（item点击就是调用的这个）
    @Override
    public void onOk(Activity a, Object o) {
        // The discovery listener is removed before stopping so that no later discovery message
        // reaches this page. The list finishes whatever o is; a connection starts only for a
        // DzPrinterInfo, with its connect time stamped first.
        super.onOk(a, o);

        // 清除监听
        DzPrinterManager.discoveryListeners.remove(discoveryHandler);

        if (discoveryState != 0) {
            stopDiscovery(true);
        }

        if (o instanceof DzPrinterInfo) {
            DzPrinterInfo info = (DzPrinterInfo) o;
            info.setConnectTimeToNow();
            DzPrinterManager.connect(info, DzPrinterManager.DzConnectCause.Manual);
        }
        listActivity.finish();
    }

    void onPrinterConnected(DzPrinterInfo info) {
        refreshPrinterList();
    }

    void onPrinterDisconnected() {
        refreshPrinterList();
    }

    // The scheduled flag merges bursts: the first of the three message kinds posts one runnable,
    // and later ones within 100 ms are dropped. For example, STATE_CHANGED followed 30 ms later by
    // PRINTER_READY gives one refresh at 100 ms. The runnable reads the manager's state when it
    // runs, so it acts on the latest state, not on the message that started it.
    protected Handler connectionHandler = new Handler() {
        boolean scheduled = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DzPrinterManager.MSG_PRINTER_CHANGED:
                case DzPrinterManager.MSG_STATE_CHANGED:
                case DzPrinterManager.MSG_PRINTER_READY: {
                    if (!scheduled) {
                        scheduled = true;
                        // 收到连接状态变化后延迟100ms再处理，合并连续的消息
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same rule as refreshPrinterList: no printer, Disconnected or
                                // Connecting all take the disconnected path; both paths only
                                // rebuild the list.
                                DzPrinterInfo info = DzPrinterManager.getPrinter();
                                if (info == null) {
                                    onPrinterDisconnected();
                                } else {
                                    switch (DzPrinterManager.getPrinterState()) {
                                        case Disconnected:
                                        case Connecting:
                                            onPrinterDisconnected();
                                            break;
                                        default:
                                            onPrinterConnected(info);
                                            break;
                                    }
                                }
                                scheduled = false;
                            }
                        }, 100);
                    }
                    break;
                }
            }
        }
    };

    // FINISHED and FAILED both end the scan with cancelled false, so the count toast may show in
    // either case.
    protected Handler discoveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DzPrinterManager.MSG_PRINTER_FOUND: { // 发现了打印机
                    PrinterAddress p = (PrinterAddress) msg.obj;
                    onPrinterFound(p);
                    break;
                }
                case DzPrinterManager.MSG_DISCOVERY_FINISHED:
                case DzPrinterManager.MSG_DISCOVERY_FAILED:
                    stopDiscovery(false);
                    break;
            }
        }
    };

    // PrinterItems are ordered by printer name, a PrinterItem sorts after any other item, and two
    // other items compare equal.
    static final Comparator<ItemBase> itemComparator = new Comparator<ItemBase>() {
        public int compareItems(ItemBase i1, ItemBase i2) {
            if (i1 instanceof PrinterItem) {
                if (i2 instanceof PrinterItem) {
                    return DzPrinterInfo.sComparatorByName.compare(
                            ((PrinterItem) i1).printerInfo,
                            ((PrinterItem) i2).printerInfo);
                }
                return 1;
            } else {
                if (i2 instanceof PrinterItem) {
                    return -1;
                }
            }
            return 0;
        }

		@Override
		public int compare(ItemBase first, ItemBase second) {
			return this.compareItems(first, second);
		}
    };

    boolean loaded = false;
    DzPrinterInfo connectedPrinter = null;
    final Map<String, BluetoothDevice> bondedDevices = new HashMap<String, BluetoothDevice>();
    final Map<String, BluetoothDevice> historyDevices = new HashMap<String, BluetoothDevice>();
    // Keyed by normalized device name and rebuilt on every refresh; it tells onPrinterFound
    // whether a name is already listed.
    final Map<String, PrinterEntry> printerEntries = new HashMap<String, PrinterEntry>();
    final Map<String, PrinterItem> printerItems = new HashMap<String, PrinterItem>();
    // 0 when idle, 1 for a scan started automatically on resume, 2 for one started from the title
    // button.
    int discoveryState = 0;
    // Counts only names not already listed during the current scan; startDiscovery resets it.
    int foundCount = 0;
    // Feeds the searched group and is not cleared when a scan starts, so printers from earlier
    // scans stay listed.
    final Map<String, PrinterAddress> searchedPrinters = new HashMap<String, PrinterAddress>();
    // Cleared on each scan; holds this scan's addresses, which getRssi and onPrinterFound read
    // back.
    final Map<String, PrinterAddress> discoveredPrinters = new HashMap<String, PrinterAddress>();
    // Keyed by normalized deviceId rather than by name.
    final Map<String, PrinterAddress> printersById = new HashMap<String, PrinterAddress>();

    class PrinterEntry {

        public final DzPrinterInfo printerInfo;
        public final PrinterType printerType;

        public PrinterEntry(DzPrinterInfo _printer, PrinterType _type) {
            printerInfo = _printer;
            printerType = _type;
        }
    }

    enum PrinterType {
        Connected, History, Bonded, Searched,
    }

    /*
     * =========================================================================================
     * 打印机查找
     * =========================================================================================
     */

    void startDiscovery(boolean byUser) { // 启动扫描
        // Set before refreshPrinterList so the searched group is rebuilt with a non-zero state,
        // and the title button switches to stop.
        discoveryState = byUser ? 2 : 1;
        listActivity.setTitleOption(R.string.str_stop);

        if (byUser) {
            ToastUtils.show(R.string.toast_discovery_started);
        }

        foundCount = 0;
        // Only this scan's data is reset; a name found again goes through onPrinterFound's update
        // branch and does not raise foundCount.
        discoveredPrinters.clear();
        refreshPrinterList();

        // 只启动本打印机搜索
        PrinterManager.getInstance().startDiscovery(IDzPrinter.AddressType.DUAL);
    }

    void stopDiscovery(boolean cancelled) { // 停止扫描
        listActivity.setTitleOption(R.string.str_search);

        // With cancelled false, the toast shows only for a user scan or when something was found;
        // an automatic scan that finds nothing stays silent.
        if (cancelled) {
            // 取消搜索时停止搜索
            PrinterManager.getInstance().cancel(131072);
        } else if (discoveryState == 2 || foundCount > 0) {
            // 打印机搜索完成，输出发现打印机的数量
            ToastUtils.showText(StringUtils.format(R.string.toast_discovery_stoped, foundCount));
        }

        // Reset before the rebuild so the searched group is built in the idle state.
        discoveryState = 0;
        refreshPrinterList();
    }

    Integer getRssi(String names) {
        PrinterAddress p = discoveredPrinters.get(StringUtils.normalize(names));
        return p == null ? null : p.rssi;
    }

    void onPrinterFound(PrinterAddress found) { // 处理发现的打印机
        if (found == null)
            return;

        PrinterAddress p = found;
        // Non-WiFi addresses are re-typed from the device name's Bluetooth classification; a name
        // in no listed class is dropped.
        if (found.sourceType != IDzPrinter.AddressType.WiFi) {
            switch (BluetoothUtils.getDeviceType(found.deviceName)) {
                case BLE:
                    p = new PrinterAddress(found, IDzPrinter.AddressType.BLE);
                    break;
                case SPP:
                case LSPP:
                    p = new PrinterAddress(found, IDzPrinter.AddressType.SPP);
                    break;
                case Dual:
                    p = new PrinterAddress(found, IDzPrinter.AddressType.DUAL);
                    break;
                default:
                    return;
            }
        }

        String n = StringUtils.normalize(found.deviceName);
        if (printerEntries.containsKey(n)) {
            PrinterAddress old = discoveredPrinters.get(n);
            // The kept address takes the new rssi, or the one stored earlier if this report has
            // none.
            if ((p.addressType == IDzPrinter.AddressType.BLE) && (old != null) && (old.addressType != IDzPrinter.AddressType.BLE)) {
                // 已有非BLE地址时保留原地址，只更新信号强度
            	Integer rssi = found.rssi == null ? getRssi(p.deviceName) : found.rssi;
            	p = new PrinterAddress(old, rssi);
            } else if (p.rssi == null) {
                Integer rssi = getRssi(p.deviceName);
                if (rssi != null)
                    p = new PrinterAddress(p, p.addressType, rssi);
            }
            // Only names already in the searched group are updated there; a connected printer just
            // gets its discovered record.
            if (searchedPrinters.containsKey(n)) {
                searchedPrinters.put(n, p);
            }
            discoveredPrinters.put(n, p);
            printersById.put(StringUtils.normalize(p.deviceId), p);
            // An unchanged address, compared with the earlier one, needs no redraw.
            if (p.isSameAs(old, true)) {
                return;
            }

            // A change in the shared display flags affects every row, so the list is rebuilt;
            // otherwise only this printer's row is redrawn.
            if (updateTypeFlags()) {
                refreshPrinterList();
            } else {
                printerItems.get(n).refresh();
            }
        } else {
            // A new name is counted, stored in both maps, and added to the searched group by the
            // rebuild.
            foundCount++;
            searchedPrinters.put(n, p);
            discoveredPrinters.put(n, p);
            printersById.put(StringUtils.normalize(p.deviceId), p);
            refreshPrinterList();
        }
    }

    // Returns the resource id itself when count is 0 or less, and text otherwise; for example,
    // count 2 gives the title string plus " (2)".
    Object formatTitle(int idRes, int count) {
        if (count <= 0) {
            return idRes;
        } else {
            return ResUtils.getString(idRes) + " (" + count + ")";
        }
    }

    // Adds nothing to ItemPrinterInfo; the sShowAddressType and sShowSignal flags that
    // updateTypeFlags sets are reached through this name.
    protected class PrinterItem extends ItemPrinterInfo {

        public PrinterItem(DzPrinterInfo printer, ItemPrinterInfo.ConnectType type, ItemPrinterInfo.OnDisconnectListener delete) {
            super(printer, type, delete);
        }
    }
}

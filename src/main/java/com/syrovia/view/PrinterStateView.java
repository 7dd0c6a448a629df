/*
 * Text view showing the current printer's connection state with one of three texts and colors. It
 * refreshes when created, when attached, and on each message piCurrChanged delivers to
 * mStateHandler while the view is attached. The handler is registered on attach and removed on
 * detach, so a detached view gets no updates.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrovia.data.DzPrinterInfo;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.IDzPrinter;

/**
 * 标题栏上的打印机连接状态：已连接时显示打印机名称，否则显示“正在连接”或“未连接”。
 * 显示期间随 {@link DzPrinterManager#piCurrChanged} 更新。
 */
public class PrinterStateView extends AppCompatTextView {
    private final Handler mStateHandler = DzHandler.createMainHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message content is ignored; each message triggers a full re-read of the current
            // state.
            refreshState();
            return false;
        }
    });

    public PrinterStateView(Context context) {
        this(context, null);
    }

    public PrinterStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshState();
    }

    /**
     * 按当前打印机的状态刷新显示。
     */
    public void refreshState() {
        DzPrinterInfo printer = DzPrinterManager.getCurrPrinter();
        IDzPrinter.PrinterState state = DzPrinterManager.getCurrPrinterState();
        // Checks run in priority order. A connected printer shows its name. A printer that is set
        // but disconnected and in state Connecting shows the connecting text. Everything else,
        // including no printer at all, shows the disconnected text.
        if (printer != null && !DzPrinterManager.isCurrPrinterDisconnected()) {
            setText(printer.getShownName());
            setTextColor(DzResource.getColor(R.color.dzview_printer_connected));
        } else if (printer != null && state == IDzPrinter.PrinterState.Connecting) {
            setText(R.string.dzview_printer_connecting);
            setTextColor(DzResource.getColor(R.color.dzview_printer_connecting));
        } else {
            setText(R.string.dzview_printer_disconnected);
            setTextColor(DzResource.getColor(R.color.dzview_printer_disconnected));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DzPrinterManager.piCurrChanged.registerReceiver(mStateHandler);
        // Refreshing again on attach picks up changes made while the view was detached and not
        // listening.
        refreshState();
    }

    @Override
    protected void onDetachedFromWindow() {
        DzPrinterManager.piCurrChanged.unregisterReceiver(mStateHandler);
        super.onDetachedFromWindow();
    }
}

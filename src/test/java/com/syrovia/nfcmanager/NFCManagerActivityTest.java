package com.syrovia.nfcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrintJobTest;
import com.syrovia.printerstub.StandInPrinter;
import com.syrovia.view.DzResource;
import com.syrovia.yinlifun.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * A tap on the printer's tag with no screen of the app open. The class runs in a process
 * of its own and starts none of the app's managers: the tap's screen has the app start them.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCManagerActivityTest {

    /** The intent Android starts the tap's screen with. */
    private static Intent tap(byte[] tag) {
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/octet-stream".getBytes(StandardCharsets.US_ASCII), new byte[0], tag));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
    }

    @Test
    public void tapWithTheAppClosedConnectsThePrinterThatTheMainScreenNames() throws Exception {
        PrintJobTest.pairPrinter();
        // The agreement was accepted on an earlier start.
        DzApplication.sharedPreferencesUtil.saveData(DzResource.getStringWithDefaultValue(R.string.isFirstStart, "isFirstStart"), false);

        // The printer's tag: 0xAA, length, MAC (lowest byte first), DPI, address type, name, 0xBB.
        byte[] name = StandInPrinter.NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] tag = new byte[24 + name.length + 2];
        tag[0] = (byte) 0xAA;
        tag[1] = (byte) (tag.length - 3);
        byte[] mac = {0x55, 0x44, 0x33, 0x22, 0x11, 0x00};
        System.arraycopy(mac, 0, tag, 2, 6);
        tag[12] = (byte) 203;
        tag[15] = 0x10;
        System.arraycopy(name, 0, tag, 24, name.length);

        // Without its closing 0xBB the tag holds no valid address: nothing connects.
        Robolectric.buildActivity(NFCManagerActivity.class, tap(tag)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IDzPrinter.PrinterState.Disconnected, DzPrinter.getInstance().getPrinterState());

        tag[tag.length - 1] = (byte) 0xBB;
        NFCManagerActivity screen = Robolectric.buildActivity(NFCManagerActivity.class, tap(tag)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
        assertEquals(StandInPrinter.NAME, DzPrinterManager.getCurrPrinter().getShownName());
        assertEquals(StandInPrinter.ADDRESS, DzPrinterInfo.getLastPrinterInfo().mDeviceAddress);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StandInPrinter.NAME, ((TextView) main.findViewById(R.id.astv_tip_connect_printer)).getText().toString());
    }
}

/*
 * Checks how BluetoothUtils decides from a device name whether it is a printer, SPP or BLE, its
 * address type, and the shown name and DPI it fills into a PrinterCapability.
 */
package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.BluetoothUtils.PrinterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The name rules that decide which Bluetooth devices are listed as printers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterNameTest {

    @Test
    public void serialDigitsGiveTheBluetoothKind() {
        // The two names differ only in their digits, and those digits alone switch the result
        // between SPP and BLE.
        assertEquals(PrinterType.SPP, BluetoothUtils.getPrinterType("T1-125606789"));
        assertEquals(PrinterType.BLE, BluetoothUtils.getPrinterType("T1-145106789"));
        assertEquals(IDzPrinter.AddressType.BLE, BluetoothUtils.getAddressType("T1-145106789"));
    }

    @Test
    public void badChecksumsAndOtherNamesAreNoPrinters() {
        // Changing one digit of the valid SPP name is enough to get None. A shorter serial and an
        // unrelated name are rejected too, and a null name gives false.
        assertEquals(PrinterType.None, BluetoothUtils.getPrinterType("T1-125706789"));
        assertEquals(PrinterType.None, BluetoothUtils.getPrinterType("Headset"));
        assertEquals(PrinterType.None, BluetoothUtils.getPrinterType("T1-1256067"));
        assertFalse(BluetoothUtils.isPrinterDevice((String) null));
    }

    @Test
    public void flagsTailIsStrippedFromTheShownName() {
        BluetoothUtils.PrinterCapability capability = new BluetoothUtils.PrinterCapability();
        // The call fills the capability: the "@B" tail is dropped from ShownName, and DPI is set.
        assertEquals(PrinterType.SPP, BluetoothUtils.getPrinterType("T1-125606789@B", capability));
        assertEquals("T1-125606789", capability.ShownName);
        assertEquals(203, capability.DPI);
    }
}

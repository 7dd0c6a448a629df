/*
 * Converts an Android Bitmap into a list of printer packages collected in a
 * PackageBuffer.PackageBufferList. start reads the job options from a Bundle and pushes the
 * page-setup packages, print(Bitmap) thresholds each image row into a 1-bit line and hands it to
 * print(byte[]), and end flushes the last pending run, pushes the closing packages and patches the
 * dot statistics into a placeholder written by start. Rows pass through a small state machine in
 * mLineAction that merges blank rows into feed runs and identical rows into repeat runs, before
 * pushLine or pushPrint encode them. With supportSuperBitmap on, pushPrint picks the shortest of a
 * raw, a byte run-length, and several 5- or 6-bit run-length or row-difference encodings. The
 * command set in mPrinterCommand (16, 303 or any other) changes the packet layout throughout, and
 * calls must go start, rows, end.
 */
package com.syrovia.data;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzByte;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.R;

/**
 * Holds the encoding state for one image job; the same instance can encode another job only by
 * calling start again, which allocates a fresh buffer and resets every counter.
 */
public class BitmapPackage {

    public static final DzLog Log = DzLog.getLog("DzPrinter.BitmapPackage");

    /**
     * Global default read once from configuration when the class loads; each instance also needs
     * DataPackage.isNewPackageStart() to be true before the compressed row encodings are used.
     */
    public static boolean SupportSuperBitmap = DzConfig.getBool(R.string.DzPrinter_support_super_bitmap, true);

    /**
     * Captured at construction, so a later change to the DataPackage setting does not affect this
     * instance; it also enables the short three-byte feed form in pushLine and the extra
     * statistics logged by end.
     */
    public final boolean isNewPackageStart;
    /**
     * Public and not final, so it can be switched off after construction; pushPrint reads it again
     * for every flushed row.
     */
    public boolean supportSuperBitmap;

    /**
     * None means no job is open and print(byte[]) and end refuse work; Line means a run of blank
     * rows is pending with its length in mLineCount; Print means the data row in mLineData is
     * pending and will be sent mLineCount times.
     */
    protected enum LineAction {
        None,
        Line,
        Print,
    }

    protected final BluetoothUtils.PrinterCapability mPrinterCapability;
    protected final IDzPrinter2.PrinterParam mPrinterParam;
    protected final short mPrinterCommand; // 打印机指令集类型
    protected final int mSoftwareFlags; // 打印机软件选项
    protected final int mPrinterDPI; // 打印机水平分辨率
    protected final int mPrinterWidth; // 打印机在水平方向上的最大像素点数。
    protected LineAction mLineAction;

    protected int mLeftMargin; // 在图片的左边留出的空白
    protected int mRightMargin; // 在图片的右边留出的空白
    protected int mTopMargin; // 在图片的顶部留出上边高的空白
    protected int mBottomMargin; // 在图片的底部留出下边高的空白

    /**
     * Bytes per encoded row. start leaves it unchanged, print(Bitmap) sets it from the computed
     * line width before any row is pushed, and both the trimming in print(byte[]) and the output
     * limits of the RLE encoders depend on it.
     */
    protected int mByteWidth = 48;

    /**
     * Set in start right after the 0x20 package is pushed, so it points at where the placeholder
     * 0x25 package begins in the head buffer; end overwrites that span.
     */
    protected int mPageParamOffset; // 打印纸参数包的偏移
    /**
     * print(Bitmap) tests bit 0x200 for centring and bit 0x400 for the other non-default
     * placement; with neither bit set the default branch applies.
     */
    protected int mPrintAlignment = 0; // 图片的打印对齐方式
    protected boolean mAntiColor; // 是否反色
    protected boolean mHorFlip; // 是否需要水平翻转
    protected DzBitmap.Direction mDirection = DzBitmap.Direction.Normal; // 图片方向
    protected int mHorOffset = 0; // 水平偏移
    protected int mVerOffset = 0; // 垂直偏移
    protected int mThreshold = DEFAULT_THRESHOLD; // 图片黑白化的阈值

    protected PackageBuffer.PackageBufferList mBuffer; // 保存打印的数据包
    protected int mLineCount; // 正在打印的行数
    /**
     * Set by pushPrint after each data row and cleared by pushLine, so the difference encodings
     * only compare against a data row with no feed in between.
     */
    protected byte[] mPrevData; // 上一条打印数据的首地址，用于 RLE_D 压缩
    protected byte[] mLineData; // 正在打印的数据的首地址
    protected int mPrevBytes; // 上一条打印数据的长度
    protected int mLineBytes; // 正在打印的数据的长度

    /**
     * Ring buffer of the dot count of each of the most recent rows covering about 3 mm; its length
     * is fixed in start from the DPI.
     */
    protected int[] mLELineDots; // 记录最后的3mm打印点数。
    protected int mLELineDotsCount; // 最后的3mm打印点数之和。
    protected int mLELineDotsIndex; // mLELineDots 数组的当前索引位置。

    protected int mMaxSfDots; // 单行最大打印点数。
    protected int mMaxLEDots; // 最后的3mm最大单行打印点数。
    protected int mMinSfDots; // 单行最小打印点数（不包括0）。
    protected int mTotalDots; // 总打印点数。

    /**
     * mSumLines counts blank rows sent as feeds; the other mSum fields count data rows by the
     * encoding chosen for them, repeats included, and mSumRepeats counts the subset sent as repeat
     * packages.
     */
    protected int mSumLines; // 累计行数
    protected int mSumPrints; // 累计打印未压缩的行数
    protected int mSumRLE_Cs; // 累计 RLE_C 的行数
    protected int mSumRLE5Xs; // 累计 RLE_5x 的行数
    protected int mSumRLE5Ds; // 累计 RLE_5d 的行数
    protected int mSumRLE6Xs; // 累计 RLE_6x 的行数
    protected int mSumRLE6Ds; // 累计 RLE_6d 的行数
    protected int mSumRepeats; // 累计重复的行数

    /**
     * Estimated bytes saved by each encoding compared with sending the row raw, summed over every
     * row where that encoding won; only logged.
     */
    protected int mRLECSaved;
    protected int mRLE5XSaved;
    protected int mRLE5DSaved;
    protected int mRLE6XSaved;
    protected int mRLE6DSaved;

    /**
     * Copies the command set and printer parameters once. The instance cannot print until start
     * runs, since mLineAction begins as None and mBuffer is still null.
     */
    public BitmapPackage(BluetoothUtils.PrinterCapability printerCapability,
                         IDzPrinter2.PrinterParam printerParam) {
        this.isNewPackageStart = DataPackage.isNewPackageStart();
        this.supportSuperBitmap = SupportSuperBitmap && this.isNewPackageStart;
        this.mPrinterCapability = printerCapability;
        this.mPrinterParam = printerParam;
        this.mPrinterCommand = printerCapability.Command;
        this.mSoftwareFlags = printerParam.softwareFlags;
        this.mPrinterDPI = printerParam.printerDPI;
        this.mPrinterWidth = printerParam.printerWidth;
        this.mLineAction = LineAction.None;
    }

    /**
     * Runs one whole job in the required order. If the bitmap step fails, end is skipped, so the
     * buffer has no closing packages and mLineAction stays at Line or Print.
     */
    public boolean print(Bitmap bmp, Bundle bundle) {
        start(bundle);

        if (!print(bmp)) return false;

        return end();
    }

    /**
     * Reads the job options from the bundle, pushes the setup packages for the current command set
     * and resets all per-job state. A null bundle is replaced by an empty one, so every option
     * falls back to its default.
     */
    protected void start(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        Log.i("Start BitmapPackage");
        if (Log.dEnabled()) {
            Log.d(bundle.toString());
            Log.d("PrinterDPI   : " + mPrinterDPI);
            Log.d("PrinterWidth : " + mPrinterWidth);
        }

        // A new buffer per job, so packages of an earlier job are not carried over.
        mBuffer = new PackageBuffer.PackageBufferList();

        // 获取需要打印的份数。
        int pagecopies = bundle.getInt("PAGE_KEY", 0);

        boolean print_separate_line = bundle.getBoolean("PRINT_SEPARATE_LINE");

        // Command set 16 gets no page header, 303 gets a single package, and every other set gets
        // the 0x20 page package followed by the 0x25 dot-length placeholder.
        switch (mPrinterCommand) {
            case 16:
                break;

            case 303:
                pushPackage(new byte[]{});
                break;

            default:
                byte[] bs = new byte[8];
                // The copy count is split big-endian into bytes 0 and 1, byte 6 carries the
                // separate-line flag, and the other bytes of the 8 stay zero.
                bs[0] = (byte) ((short) (pagecopies & 0XFFFF) >> 8);
                bs[1] = (byte) ((short) (pagecopies & 0XFFFF) & 0XFF);
                bs[6] = (byte) (print_separate_line ? 1 : 0);
                pushPackage(new DataPackage((byte) 0x20, bs));

                // Recorded before the placeholder is pushed, so it is the offset at which the 0x25
                // package starts; end rewrites it there once the real dot maxima are known.
                mPageParamOffset = mBuffer.head().getBufLen();

                byte[] dot_lens = new byte[4];
                // Both values start at the bare 0x4000 base that end later adds mMaxSfDots and
                // mMaxLEDots to, so the payload keeps the same four bytes.
                DataPackage.pushEBV(dot_lens, 0, (short) 0X4000);
                DataPackage.pushEBV(dot_lens, 2, (short) 0X4000);
                pushPackage(new DataPackage((byte) 0x25, dot_lens));
                break;
        }

        // 判断图片是否进行反色、是否水平翻转。
        mAntiColor = bundle.getBoolean("ANTI_COLOR", false);
        // A value in 0.01 mm takes priority over the pixel key for each margin below.
        mHorFlip = bundle.getBoolean("HOR_FLIP", false);

        // 检测左边距、右边距、上边距、下边距。
        int lm_01mm = bundle.getInt("LEFT_MARGIN_01MM", -1);
        // The 0.01 mm value is converted as millimetres times dots per millimetre and rounded,
        // e.g. 500 at 203 DPI gives 5 * 203 / 25.4 = 39.96, so 40 dots. When neither key is set
        // both lookups give -1 and Math.max clamps the margin to 0.
        mLeftMargin = Math.max(0, lm_01mm < 0 ? bundle.getInt("LEFT_MARGIN_PX", -1) : Math.round(lm_01mm / 100f * (mPrinterDPI / 25.4f)));
        int rm_01mm = bundle.getInt("RIGHT_MARGIN_01MM", -1);
        mRightMargin = Math.max(0, rm_01mm < 0 ? bundle.getInt("RIGHT_MARGIN_PX", -1) : Math.round(rm_01mm / 100f * (mPrinterDPI / 25.4f)));
        int tm_01mm = bundle.getInt("TOP_MARGIN_01MM", -1);
        mTopMargin = Math.max(0, tm_01mm < 0 ? bundle.getInt("TOP_MARGIN_PX", -1) : Math.round(tm_01mm / 100f * (mPrinterDPI / 25.4f)));
        int bm_01mm = bundle.getInt("BOTTOM_MARGIN_01MM", -1);
        mBottomMargin = Math.max(0, bm_01mm < 0 ? bundle.getInt("BOTTOM_MARGIN_PX", -1) : Math.round(bm_01mm / 100f * (mPrinterDPI / 25.4f)));

        // 检测打印浓度与速度的设置
        int print_density = bundle.getInt("PRINT_DENSITY", -1);
        // Sent only when the value is 0..254 and below darknessCount of the printer parameters;
        // command set 303 receives the value plus one, so 0 goes out as 1.
        if (print_density >= 0 && print_density < 0xFF && mPrinterParam.darknessCount > print_density) {
            if (mPrinterCapability.Command != 303)
                pushPackage((byte) 0x43, (byte) print_density);
            else
                pushPackage((byte) 0x43, (byte) (print_density + 1));
        }

        int print_speed = bundle.getInt("PRINT_SPEED", -1);
        // Same checks as the density, against speedCount, and the same plus one for command set
        // 303.
        if (print_speed >= 0 && print_speed < 0xFF && mPrinterParam.speedCount > print_speed) {
            if (mPrinterCapability.Command != 303)
                pushPackage((byte) 0x44, (byte) print_speed);
            else
                pushPackage((byte) 0x44, (byte) (print_speed + 1));
        }

        int gap_type = bundle.getInt("GAP_TYPE", -1);
        // Command set 303 never receives the gap type, and the gap length is only sent for a
        // non-zero type on command sets other than 16 and 303.
        if (gap_type >= 0 && gap_type < 0xFF) {
            if (mPrinterCapability.Command != 303)
                pushPackage((byte) 0x42, (byte) gap_type);

            if (gap_type != 0 && !(mPrinterCapability.Command == 16 || mPrinterCapability.Command == 303)) {
                int gap_length = bundle.getInt("GAP_LENGTH_01MM", -1);
                // The pixel key is converted to 0.01 mm as px * 2540 / DPI with integer division,
                // e.g. 80 px at 203 DPI gives 203200 / 203 = 1000.
                if (gap_length < 0) {
                    gap_length = bundle.getInt("GAP_LENGTH_PX", -1);
                    if (gap_length >= 0)
                        gap_length = gap_length * 2540 / mPrinterDPI;
                }
                if (gap_length >= 0) {
                    if (gap_length > 0x3FFF) {
                        gap_length = Math.min(gap_length, 0x3FFFFF);

                        byte[] bs = new byte[]{};
                        pushPackage(new DataPackage((byte) 0x45, bs));
                    } else {
                        // Lengths up to 0x3FFF go out as one package with the value as an
                        // EBV-encoded short.
                        pushPackage((byte) 0x45, (short) gap_length, true);
                    }
                }
            }
        }

        // Motor mode is only sent on command sets other than 16 and 303, and only for values
        // 0..254.
        if (!(mPrinterCapability.Command == 16 || mPrinterCapability.Command == 303)) {
            int motor_mode = bundle.getInt("MOTOR_MODE", -1);
            if (motor_mode >= 0 && motor_mode < 0xFF) {
                pushPackage((byte) 0x47, (byte) motor_mode);
            }
        }

        // Without an explicit key the alignment comes from the 0x600 bits of the software flags.
        mPrintAlignment = bundle.getInt("PRINT_ALIGNMENT", mSoftwareFlags & 0x600);

        int print_direction = bundle.getInt("PRINT_DIRECTION", -1);
        if (print_direction >= 0)
            mDirection = DzBitmap.Direction.valueOf(print_direction);
        else
            mDirection = DzBitmap.Direction.Normal;
        // Software flag 0x4000 adds a 180 degree turn on top of whatever direction was chosen,
        // including the default Normal.
        if ((mSoftwareFlags & 0x4000) != 0) {
            mDirection = mDirection.add(DzBitmap.Direction.Rotate180);
        }
        Log.d("Direction    : " + mDirection.toString());

        // Integer.MIN_VALUE marks a missing key here because offsets, unlike margins, may be
        // negative; the 0.01 mm value is converted the same way as the margins.
        int ho_01mm = bundle.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
        mHorOffset = ho_01mm == Integer.MIN_VALUE ? bundle.getInt("HORIZONTAL_OFFSET_PX", 0) : Math.round(ho_01mm / 100f * (mPrinterDPI / 25.4f));
        Log.d("HorOffset    : " + mHorOffset);

        int vo_01mm = bundle.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
        mVerOffset = vo_01mm == Integer.MIN_VALUE ? bundle.getInt("VERTICAL_OFFSET_PX", 0) : Math.round(vo_01mm / 100f * (mPrinterDPI / 25.4f));
        Log.d("VerOffset    : " + mVerOffset);

        int threshold = bundle.getInt("IMAGE_THRESHOLD", -1);
        // Only 1..254 is accepted; 0, 255 and anything outside fall back to DEFAULT_THRESHOLD.
        if (threshold > 0 && threshold < 0xFF)
            mThreshold = threshold;
        else
            mThreshold = DEFAULT_THRESHOLD;
        Log.d("Threshold    : " + mThreshold);

        // A positive vertical offset becomes extra top margin, leaving mVerOffset zero or
        // negative; print(Bitmap) applies a negative one by skipping top image rows.
        if (mVerOffset > 0) {
            mTopMargin += mVerOffset;
            mVerOffset = 0;
        }

        mLineAction = LineAction.Line;
        // Starting in Line state with the top margin as the pending blank count means the first
        // inked row, or end, pushes the margin as one feed together with any leading blank image
        // rows.
        mLineCount = mTopMargin;
        mPrevData = null;
        mLineData = null;
        mPrevBytes = 0;
        mLineBytes = 0;
        // The window is 3 mm in dots rounded to nearest, e.g. 203 * 3 / 25.4 = 23.98, plus 0.5,
        // truncated to 24 entries.
        mLELineDots = new int[(int) (mPrinterDPI * 3 / 25.4 + 0.5)];
        mLELineDotsCount = mLELineDotsIndex = 0;

        mMaxSfDots = 0;
        mMaxLEDots = 0;
        mMinSfDots = 0;
        mTotalDots = 0;

        mSumLines = 0;
        mSumPrints = 0;
        mSumRLE_Cs = 0;
        mSumRLE5Xs = 0;
        mSumRLE5Ds = 0;
        mSumRLE6Xs = 0;
        mSumRLE6Ds = 0;
        mSumRepeats = 0;

        mRLECSaved = 0;
        mRLE5XSaved = 0;
        mRLE5DSaved = 0;
        mRLE6XSaved = 0;
        mRLE6DSaved = 0;
    }

    /**
     * Converts the bitmap into 1-bit rows and feeds each through print(byte[]). It flips and
     * rotates into an ARGB_8888 copy, works out which image columns land where on the line, pushes
     * the line width and page height, then scans the rows in chunks. Returns false before anything
     * is pushed if the bitmap or either conversion result is null.
     */
    protected boolean print(Bitmap bitmap) {
        if (bitmap == null) return false;

        Bitmap src = bitmap;
        if (mHorFlip) {
            // Flipping is only done when HOR_FLIP was set in start.
            src = DzBitmap.flipBitmap(bitmap, 0);
            if (src == null) return false;
        }

        Bitmap bmp = DzBitmap.adjustBitmap(src, mDirection, Bitmap.Config.ARGB_8888);
        if (bmp == null) return false;

        int img_w = bmp.getWidth();
        int img_h = bmp.getHeight();
        int printer_w = mPrinterWidth;

        int img_x = 0; // 图片中开始打印的列
        int dest_x = 0; // 打印行中开始的像素位置
        int draw_w = 0; // 需要打印的列数

        // img_x is the first image column used, dest_x the dot where it lands, and draw_w the
        // number of columns copied; the page width is the image width plus both margins.
        int page_w = img_w + mLeftMargin + mRightMargin;
        int rm = page_w - printer_w;
        // The page is wider than the printer, so the image is cropped. With no alignment bit the
        // whole excess is taken off the left, with 0x200 half of it, and with 0x400 none.
        if (rm > 0) {
            int offset = rm;
            if ((mPrintAlignment & 0x200) != 0)
                offset = rm / 2;
            else if ((mPrintAlignment & 0x400) != 0)
                offset = 0;

            offset = mLeftMargin - offset + mHorOffset;
            // A negative start means the image begins left of the line, so the overhang is cropped
            // from the image instead. E.g. printer 384, image 400, no margins, centred: rm = 16,
            // offset = -8, giving img_x = 8, dest_x = 0 and draw_w = min(384, 392) = 384.
            if (offset < 0) {
                img_x = -offset;
                offset = 0;
            }
            dest_x = Math.min(offset, printer_w);
            img_x = Math.min(img_x, img_w);

            draw_w = Math.min(printer_w - dest_x, img_w - img_x);
        } else {
            // The page fits. Here the line width shrinks to the page width shifted by the offset
            // and clamped to 0..mPrinterWidth, so narrow images send shorter rows, e.g. a 200-dot
            // image with 10-dot margins and no offset gives right = 220 and a 220-dot line.
            int right = page_w;
            if ((mPrintAlignment & 0x200) != 0)
                right += Math.abs(mHorOffset) * 2;
            else if ((mPrintAlignment & 0x400) != 0)
                right += mHorOffset;
            else
                right -= mHorOffset;

            // How far the shifted page runs past the printer's right edge; only the centred case
            // uses it, pulling the start back by half of it.
            int over = right - mPrinterWidth;

            printer_w = Math.max(Math.min(right, mPrinterWidth), 0);

            // Non-negative offset: no image columns are skipped and draw_w is cut so the image
            // stops short by the offset. In the example above with default alignment, dest_x = 10
            // and draw_w = min(210, 200) = 200.
            if (mHorOffset >= 0) {
                int offset;
                int mRight;
                if ((mPrintAlignment & 0x200) != 0) {
                    rm /= 2;
                    offset = mLeftMargin + mHorOffset * 2 - (over > 0 ? over / 2 : 0);
                    mRight = mRightMargin + img_w - rm;
                } else if ((mPrintAlignment & 0x400) != 0) {
                    offset = mLeftMargin + mHorOffset;
                    mRight = mRightMargin + img_w - rm;
                } else {
                    offset = mLeftMargin;
                    mRight = mRightMargin + img_w;
                }

                int mw = mRight - mHorOffset;

                dest_x = Math.min(offset, mPrinterWidth);
                img_x = 0;

                draw_w = Math.max(Math.min(mw, img_w), 0);
            } else {
                int offset = mLeftMargin;
                if ((mPrintAlignment & 0x200) != 0)
                    offset -= rm / 2;
                else if ((mPrintAlignment & 0x400) == 0)
                    offset -= rm;

                int x1 = offset + mHorOffset;
                int mw = x1 + img_w;

                dest_x = Math.max(Math.min(x1, mLeftMargin), 0);
                draw_w = Math.max(Math.min(mw, img_w), 0);
                img_x = Math.min(Math.max(-x1, 0), img_w);
            }
        }

        // set line bytes
        mByteWidth = (printer_w + 7) / 8;

        if (mPrinterCommand != 303) {
            pushPackage((byte) 0x27, (short) mByteWidth, true);
        } else {
            int a = (mPrinterCapability.Width - printer_w) / 2;
            if (a > 0) {
                a = (int) (a / (mPrinterCapability.DPI / 25.4)) + 150;
                if (a > 0xFF) a = 0xFF;

                pushPackage(new byte[]{0x1A, 0x37, DzInteger.lowByte(a)});
            }
        }

        // The height counts only rows that will be scanned: a negative vertical offset removes
        // that many top image rows, and both margins are added.
        int printer_h = Math.min(mVerOffset, 0) + img_h + mTopMargin + mBottomMargin;

        // set page height
        switch (mPrinterCommand) {
            // Command set 16 sends the height as high and low bytes after 0x26 and 0xc0, 303 sends
            // none, and the others send it as an EBV short.
            case 16:
                pushPackage((byte) 0x26, (byte) 0xc0, DzInteger.highByte(printer_h), DzInteger.lowByte(printer_h));
                break;

            case 303:
                break;

            default:
                pushPackage((byte) 0x26, (short) printer_h, true);
                break;
        }

        // Print lines.
        int lines = img_w < 2048 ? 4096 : img_w < 5120 ? 2048 : img_w < 10240 ? 1024 : img_w < 20480 ? 512 : 256;
        // Rows per pixel chunk shrink as the image widens to bound the int buffer, e.g. width 384
        // reads up to 4096 rows at once and width 3000 up to 2048.
        int pixels[] = new int[Math.min(img_h, lines) * img_w];
        int offset = 0;
        int count = 0;

        // Starts at -mVerOffset when the offset is negative, matching the reduced page height. A
        // chunk is reloaded when none is loaded yet or y enters a new chunk; offset is rounded
        // down to the chunk start so a first row inside a chunk still loads the right block, and
        // the last chunk is cut to the rows left.
        for (int y = Math.max(-mVerOffset, 0); y < img_h; y++) {
            // 按块读取图片像素
            if (count <= 0 || y % lines == 0) {
                offset = y / lines * lines;
                if (offset + lines > img_h) {
                    count = img_h - offset;
                } else {
                    count = lines;
                }

                bmp.getPixels(pixels, 0, img_w, 0, offset, img_w, count);
            }

            // A fresh zeroed row is needed each time because print(byte[]) may keep the array as
            // mLineData and pushPrint later keeps it as mPrevData.
            byte[] bs = new byte[mByteWidth];
            int pos = (y - offset) * img_w + img_x;

            for (int x = 0; x < draw_w; x++) {
                // A pixel is inked when its gray value is below the threshold, inverted when
                // ANTI_COLOR is set. Bits are filled from the most significant end, so dot 10 sets
                // mask 0x80 >>> 2 = 0x20 in byte 1.
                if ((DzBitmap.toGray(pixels[pos + x]) < mThreshold) != mAntiColor) {
                    int mi = x + dest_x;
                    bs[mi >>> 3] |= 0x80 >>> (mi & 7);
                }
            }

            print(bs);
        }

        // Only the intermediate bitmaps made here are recycled; the caller's bitmap is left alone.
        if (bmp != bitmap) bmp.recycle();

        if (src != bitmap) src.recycle();

        return true;
    }

    /**
     * A single blank row; see line(int).
     */
    protected boolean line() {
        return line(1);
    }

    /**
     * Adds blank rows. In Line state it only extends the pending count; in Print state it first
     * flushes the pending data row and then starts a blank run of this length. Returns false when
     * no job is open.
     */
    protected boolean line(int lines) {
        switch (mLineAction) {
            case None:
                break;

            case Line:
                mLineCount += lines;
                return true;

            case Print:
                pushPrint();
                mLineData = null;
                mLineBytes = 0;
                mLineCount = lines;
                mLineAction = LineAction.Line;
                return true;
        }

        return false;
    }

    protected boolean print(byte[] bs) {
        return print(bs, 1);
    }

    /**
     * Queues a data row to be printed lines times. Trailing zero bytes, looking no further than
     * mByteWidth, are trimmed, and an all-zero row is handed to line() as blank. A row equal to
     * the pending one only raises the repeat count, so no package is pushed until a different row,
     * a blank row or end arrives.
     */
    protected boolean print(byte[] bs, int lines) {
        if (mLineAction == LineAction.None) return false;

        int pos = Math.min(bs.length, mByteWidth);
        while (--pos >= 0) {
            if (bs[pos] != 0) break;
        }
        if (pos < 0) return line(lines);
        int byteLen = pos + 1;

        switch (mLineAction) {
            case Line:
                // Moving from blank to ink pushes the pending blank run, which for the first row
                // includes the top margin.
                pushLine(mLineCount);
                break;

            case Print:
                // Only the trimmed prefix is compared, so rows that differ only in trailing zero
                // bytes count as equal.
                if (mLineBytes == byteLen && DzArrays.equals(mLineData, bs, 0, byteLen)) {
                    mLineCount += lines;
                    return true;
                }

                pushPrint();
                break;

            default:
                return false;
        }

        // The array is kept by reference, so callers must not reuse it; print(Bitmap) allocates a
        // new one per row.
        mLineData = bs;
        mLineBytes = byteLen;
        mLineCount = lines;
        mLineAction = LineAction.Print;
        return true;
    }

    /**
     * Flushes the pending run, adding the bottom margin to a trailing blank run or pushing it as
     * its own feed after a data run, then closes the job so further rows are refused. For command
     * sets other than 16 and 303 it patches the page placeholder with the real maxima and pushes
     * the 0x28 package. Returns false if no job was open.
     */
    protected boolean end() {
        switch (mLineAction) {
            case Line:
                pushLine(mLineCount + mBottomMargin);
                break;

            case Print:
                pushPrint();
                pushLine(mBottomMargin);
                break;

            default:
                return false;
        }

        mLineAction = LineAction.None;

        switch (mPrinterCommand) {
            case 16:
                pushPackage(new byte[]{});
                break;

            case 303:
                pushPackage(new byte[]{});
                break;

            default:
                byte[] dot_lens = new byte[4];
                DataPackage.pushEBV(dot_lens, 0, (short) (0x4000 + mMaxSfDots));
                DataPackage.pushEBV(dot_lens, 2, (short) (0x4000 + mMaxLEDots));
                // Overwrites the placeholder bytes written in start in place; the same 0x25
                // command and four-byte payload keep the length unchanged.
                byte[] res = new DataPackage((byte) 0x25, dot_lens).toBytes();
                DzArrays.copyTo(mBuffer.head().getBuffer(), mPageParamOffset, res);

                pushPackage((byte) 0x28);
                break;
        }

        // All rows sent: blank feeds plus data rows, repeats included; the log compares the buffer
        // size with an uncompressed image of mByteWidth bytes per row.
        int printLines = mSumLines + getPrintLines();
        if (Log.dEnabled()) {
            if (mAntiColor) Log.d("Anti  Color  : " + "YES");
            Log.d("Line  Bytes  : " + mByteWidth);
            Log.d("Image Lines  : " + printLines);
            Log.d("Buffer Count : " + mBuffer.packageCount());

            Log.d(" MaxSfDots   : " + mMaxSfDots);
            Log.d(" MaxLEDots   : " + mMaxLEDots);
            Log.d(" MinSfDots   : " + mMinSfDots);
            Log.d(" TotalDots   : " + mTotalDots);

            Log.d(" =============");
            Log.d(" SumLines    : " + mSumLines);
            Log.d(" SumPrints   : " + mSumPrints);
            if (isNewPackageStart) {
                Log.d("" + mSumRLE_Cs);
                Log.d("" + mSumRLE5Xs);
                Log.d("" + mSumRLE5Ds);
                Log.d("" + mSumRLE6Xs);
                Log.d("" + mSumRLE6Ds);
                Log.d(" SumRepeats  : " + mSumRepeats);

                Log.d(" =============");
                Log.d("" + mRLECSaved);
                Log.d("" + mRLE5XSaved);
                Log.d("" + mRLE5DSaved);
                Log.d("" + mRLE6XSaved);
                Log.d("" + mRLE6DSaved);
            }
        }
        Log.i(" Total Bytes : " + mBuffer.totalLength());
        Log.i(" Image Bytes : " + (mByteWidth * printLines));
        Log.i(String.format("    Percent  : %.2f%%", 100d * mBuffer.totalLength() / (mByteWidth * printLines)));
        Log.i("End   BitmapPackage");

        return true;
    }

    /**
     * Returns null instead of an empty list, both before start and when nothing was pushed.
     */
    public PackageBuffer.PackageBufferList getBufferList() {
        return mBuffer != null && !mBuffer.isEmpty() ? mBuffer : null;
    }

    @Override
    public String toString() {
        if (mBuffer == null || mBuffer.isEmpty())
            return "Empty Bitmap Package";

        return "Bitmap Buffer Count : " + mBuffer.packageCount() + ", Total Bytes : " + mBuffer.totalLength();
    }

    /**
     * Sends a run of blank rows as feed packages and records zero dots for them. Command sets 16
     * and 303 split the run into 0xFF blocks with the remainder in a three-byte package; the
     * others send 0x22 packages whose count is stored minus one. E.g. 20000 rows give one 0x3FFF
     * package for 16384 and one for the remaining 3616, stored as 3615; with isNewPackageStart a
     * remainder of 255 or less uses the three-byte form instead.
     */
    protected void pushLine(int lines) {
        if (lines <= 0) return;

        pushPrintDots(0, lines);
        mSumLines += lines;

        switch (mPrinterCommand) {
            case 16:
            case 303:
                while (lines >= 0xFF) {
                    pushPackage(DataPackage.obtain(new byte[]{}));
                    lines -= 0xFF;
                }
                if (lines > 0)
                    pushPackage(DataPackage.obtain(new byte[]{0x1B, 0x4A, (byte) lines}));
                break;

            default:
                while (lines > 0x3FFF) {
                    pushPackage((byte) 0x22, (short) 0x3FFF, true);
                    lines -= 0x4000;
                }

                if (lines > 0) {
                    if (isNewPackageStart && lines <= 0xFF)
                        pushPackage(DataPackage.obtain(new byte[]{0x1B, 0x4A, (byte) lines}));
                    else
                        pushPackage((byte) 0x22, (short) (lines - 1), true);
                }
                break;
        }

        // A feed breaks the link between rows, so the next data row cannot be encoded as a
        // difference against the row before the gap.
        mPrevData = null;
        mPrevBytes = 0;
    }


    /**
     * Encodes the pending data row for mLineCount rows and records its dot count. Leading zero
     * bytes are skipped: lineStart counts them and bytes is the rest of the trimmed row. Without
     * super bitmap support the layout depends on the command set; with it the shortest encoding is
     * chosen. The first row is sent encoded and the rest as repeats, except that without super
     * bitmap support command set 303 resends the whole row for each line.
     */
    protected void pushPrint() {
        int lines = mLineCount;
        if (lines <= 0) return;

        int lineStart = 0;
        byte[] bs = mLineData;

        while (lineStart < mLineBytes && bs[lineStart] == 0) ++lineStart;
        int bytes = mLineBytes - lineStart;
        int pos = 0;

        for (int i = lineStart; i < mLineBytes; i++) {
            // The dot count is the number of set bits in the trimmed row.
            pos += DzByte.bitCount(bs[i]);
        }

        pushPrintDots(pos, lines);

        if (!supportSuperBitmap) {
            mSumPrints += lines;

            switch (mPrinterCommand) {
                case 16:
                    // The header is the start byte and 0x2B, then lineStart and the byte count as
                    // EBV values; pushEBV returns the next free index, which chains the two writes
                    // and gives the data offset.
                    bs = new byte[6 + bytes];
                    bs[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
                    bs[1] = 0x2B;

                    pos = DataPackage.pushEBV(bs, DataPackage.pushEBV(bs, 2, lineStart), bytes);
                    DzArrays.copyTo(bs, pos, mLineData, lineStart, mLineBytes);
                    pushPackage(DataPackage.obtain(bs, pos + bytes));

                    --lines;
                    pushRepeat(lines);
                    break;

                case 303:
                    int lineBytes = mLineBytes;
                    // A fixed 8-byte header with the row length in little-endian bytes 4 and 5,
                    // then the whole row including leading zeros; the same array is pushed once
                    // per row because this set gets no repeat package.
                    bs = new byte[8 + lineBytes];

                    bs[0] = 0x1D;
                    bs[1] = 0x76;
                    bs[2] = 0x30;
                    bs[3] = 0;
                    bs[4] = DzInteger.lowByte(lineBytes);
                    bs[5] = DzInteger.highByte(mLineBytes);
                    bs[6] = 1;
                    bs[7] = 0;
                    DzArrays.copyTo(bs, 8, mLineData, 0, mLineBytes);

                    for (pos = 0; pos < lines; pos++) {
                        pushPackage(bs);
                    }
                    break;

                default:
                    bs = new byte[4];
                    // The 0x21 package stores its row count minus one, so 0x3FFF stands for 0x4000
                    // rows; a longer run sends that many and leaves the rest to pushRepeat. E.g. 5
                    // rows go out as count 4 in one package.
                    if (lines > 0x3FFF) {
                        pos = DataPackage.pushEBV(bs, DataPackage.pushEBV(bs, 0, (short) 0x3FFF), (short) lineStart);
                        pushPackage(new DataPackage((byte) 0x21, bs, 0, pos, mLineData, lineStart, mLineBytes));

                        lines -= 0x4000;
                        pushRepeat(lines);
                    } else if (lines > 0) {
                        --lines;
                        pos = DataPackage.pushEBV(bs, DataPackage.pushEBV(bs, 0, (short) lines), (short) lineStart);
                        pushPackage(new DataPackage((byte) 0x21, bs, 0, pos, mLineData, lineStart, mLineBytes));
                    }
                    break;
            }
        } else {
            byte[] dataRLEC = null;
            int sizeRLEC = 0;
            // Each candidate is computed only when its software flag is set, and the difference
            // encodings also need a previous row. The output buffers are fresh zero-filled arrays,
            // which the bit-packing append methods rely on since they OR codes in. A size of 0
            // means the encoding did not fit within mByteWidth.
            if ((mSoftwareFlags & 0x80) != 0) {
                dataRLEC = new byte[4 + mByteWidth];
                sizeRLEC = calcRLEC(mLineData, mLineBytes, dataRLEC);
            }

            byte[] dataRLE5X = null;
            int sizeRLE5X = 0;
            if ((mSoftwareFlags & 0x10) != 0) {
                dataRLE5X = new byte[4 + mByteWidth];
                sizeRLE5X = calcRLE5X(mLineData, mLineBytes, dataRLE5X);
            }

            byte[] dataRLE5D = null;
            int sizeRLE5D = 0;
            if ((mSoftwareFlags & 0x10) != 0 && mPrevData != null) {
                dataRLE5D = new byte[4 + mByteWidth];
                sizeRLE5D = calcRLE5D(mPrevData, mPrevBytes, mLineData, mLineBytes, dataRLE5D);
            }

            byte[] dataRLE6X = null;
            int sizeRLE6X = 0;
            if ((mSoftwareFlags & 0x20) != 0) {
                dataRLE6X = new byte[4 + mByteWidth];
                sizeRLE6X = calcRLE6X(mLineData, mLineBytes, dataRLE6X);
            }

            byte[] dataRLE6D = null;
            int sizeRLE6D = 0;
            if ((mSoftwareFlags & 0x20) != 0 && mPrevData != null) {
                dataRLE6D = new byte[4 + mByteWidth];
                sizeRLE6D = calcRLE6D(mPrevData, mPrevBytes, mLineData, mLineBytes, dataRLE6D);
            }

            // 估算各种编码方式的数据包长度，选择最短的一种
            pos = (lineStart < 0xC0 ? 3 : 4) + (bytes < 0xC0 ? 1 : 2) + bytes;
            // Estimated package size per encoding, counting one byte for each length value below
            // 0xC0 and two otherwise; the 5- and 6-bit encodings count their codes rounded up to
            // bytes. E.g. a 48-byte row with no leading zeros costs 3 + 1 + 48 = 52 raw, while 20
            // RLE5 codes cost 3 + (100 + 7) / 8 = 16.
            int posRLEC = (sizeRLEC < 0xC0 ? 3 : 4) + sizeRLEC;
            // A failed encoding is priced at 100 + mByteWidth, above the largest raw cost of 4 + 2
            // + mByteWidth, so it can never be chosen.
            if (sizeRLEC <= 0) posRLEC = 100 + mByteWidth;
            int posRLE5X = (sizeRLE5X < 0xC0 ? 3 : 4) + (5 * sizeRLE5X + 7) / 8;
            if (sizeRLE5X <= 0) posRLE5X = 100 + mByteWidth;
            int posRLE5D = (sizeRLE5D < 0xC0 ? 3 : 4) + (5 * sizeRLE5D + 7) / 8;
            if (sizeRLE5D <= 0) posRLE5D = 100 + mByteWidth;
            int posRLE6X = (sizeRLE6X < 0xC0 ? 3 : 4) + (6 * sizeRLE6X + 7) / 8;
            if (sizeRLE6X <= 0) posRLE6X = 100 + mByteWidth;
            int posRLE6D = (sizeRLE6D < 0xC0 ? 3 : 4) + (6 * sizeRLE6D + 7) / 8;
            if (sizeRLE6D <= 0) posRLE6D = 100 + mByteWidth;

            // Preference order is 5-bit difference, 6-bit difference, 5-bit plain, 6-bit plain,
            // byte RLE, raw. A winner must be strictly smaller than raw and byte RLE; a tie
            // between the two difference forms, or between the two plain forms, goes to the 5-bit
            // one.
            if (posRLE5D < pos && posRLE5D < posRLEC && posRLE5D < posRLE5X && posRLE5D < posRLE6X && posRLE5D <= posRLE6D) {
                mSumRLE5Ds += lines;
                mRLE5DSaved += pos - posRLE5D;
                pushRLE5((byte) 0x2D, dataRLE5D, sizeRLE5D);
            } else if (posRLE6D < pos && posRLE6D < posRLEC && posRLE6D < posRLE5X && posRLE6D < posRLE6X) {
                mSumRLE6Ds += lines;
                mRLE6DSaved += pos - posRLE6D;
                pushRLE6((byte) 0x3D, dataRLE6D, sizeRLE6D);
            } else if (posRLE5X < pos && posRLE5X < posRLEC && posRLE5X <= posRLE6X) {
                mSumRLE5Xs += lines;
                mRLE5XSaved += pos - posRLE5X;
                pushRLE5((byte) 0x2C, dataRLE5X, sizeRLE5X);
            } else if (posRLE6X < pos && posRLE6X < posRLEC) {
                mSumRLE6Xs += lines;
                mRLE6XSaved += pos - posRLE6X;
                pushRLE6((byte) 0x3C, dataRLE6X, sizeRLE6X);
            } else if (posRLEC < pos) {
                mSumRLE_Cs += lines;
                mRLECSaved += pos - posRLEC;
                pushRLEC((byte) 0x29, dataRLEC, sizeRLEC);
            } else {
                mSumPrints += lines;
                bs = new byte[6 + bytes];
                bs[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
                bs[1] = 0x2B;

                pos = DataPackage.pushEBV(bs, DataPackage.pushEBV(bs, 2, lineStart), bytes);

                DzArrays.copyTo(bs, pos, mLineData, lineStart, mLineBytes);
                pushPackage(DataPackage.obtain(bs, pos + bytes));
            }

            // The first row went out encoded above; the remaining rows of the run are sent as
            // repeats.
            --lines;
            pushRepeat(lines);
        }

        // This row becomes the reference for the next row's difference encodings unless a feed
        // clears it first.
        mPrevData = mLineData;
        mPrevBytes = mLineBytes;
    }

    /**
     * Wraps the byte-RLE output as start byte, command, EBV length and the encoded bytes;
     * pushEBV's return value marks where the data goes.
     */
    protected void pushRLEC(byte command, byte[] data, int size) {
        if (size <= 0) return;

        byte[] bs = new byte[8 + size];
        bs[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        bs[1] = command;

        int pos = DataPackage.pushEBV(bs, 2, size);
        DzArrays.copyTo(bs, pos, data, 0, size);

        pushPackage(DataPackage.obtain(bs, pos + size));
    }

    /**
     * Appends one run of count equal bytes at pos. A run of three or more, or any run of a byte
     * for which DzInteger.toInteger gives more than 0xC0, becomes a marker (0xC0 | count) and the
     * byte, with 63-byte blocks as 0xFF; other short runs are written as plain bytes. E.g. a run
     * of 70 gives 0xFF, data, 0xC7, data. Returns false as soon as the output would pass
     * mByteWidth, so this encoding never exceeds the row width.
     */
    protected boolean appendRLEC(byte[] bs, DzInteger pos, byte data, int count) {
        while (count >= 0x3F) {
            if (pos.value + 2 > mByteWidth) return false;

            bs[pos.value++] = (byte) 0xFF;
            bs[pos.value++] = data;

            count -= 0x3F;
        }

        if (count == 1) {
            if (DzInteger.toInteger(data) > 0xC0) {
                if (pos.value + 2 > mByteWidth) return false;

                bs[pos.value++] = (byte) 0xC1;
                bs[pos.value++] = data;
            } else {
                if (pos.value + 1 > mByteWidth) return false;

                bs[pos.value++] = data;
            }
        } else if (count == 2) {
            if (pos.value + 2 > mByteWidth) return false;

            if (DzInteger.toInteger(data) > 0xC0) {
                bs[pos.value++] = (byte) 0xC2;
                bs[pos.value++] = data;
            } else {
                bs[pos.value++] = data;
                bs[pos.value++] = data;
            }
        } else if (count > 0) {
            if (pos.value + 2 > mByteWidth) return false;

            bs[pos.value++] = (byte) (0xC0 | count);
            bs[pos.value++] = data;
        }

        return true;
    }

    /**
     * Scans the row, grouping equal adjacent bytes into runs and appending each through
     * appendRLEC. Returns the encoded length, or 0 for an empty row or when the output would
     * exceed mByteWidth.
     */
    protected int calcRLEC(byte[] data, int size, byte[] output) {
        if (size <= 0) return 0;

        int pos = 0;
        DzInteger n = new DzInteger();

        byte bd = data[pos];
        int count = 1;
        for (int i = 1; i < size; i++) {
            if (data[i] == bd) {
                ++count;
            } else {
                if (!appendRLEC(output, n, bd, count)) return 0;

                bd = data[i];
                count = 1;
            }
        }

        if (!appendRLEC(output, n, bd, count)) return 0;

        return n.value;
    }

    /**
     * The EBV field holds the number of 5-bit codes, not bytes; the payload is that many codes
     * rounded up to whole bytes, e.g. 20 codes take 13 bytes.
     */
    protected void pushRLE5(byte command, byte[] data, int size) {
        if (size <= 0) return;

        int bytes = (5 * size + 7) / 8;
        byte[] bs = new byte[8 + bytes];
        bs[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        bs[1] = command;

        int pos = DataPackage.pushEBV(bs, 2, size);
        DzArrays.copyTo(bs, pos, data, 0, bytes);

        pushPackage(DataPackage.obtain(bs, pos + bytes));
    }

    /**
     * Appends a run of count dots of one colour as 5-bit codes. Each code is the colour bit 0x10
     * over an index into s_SuperBitmapRLE5Length, whose entry is subtracted from the run; indexes
     * are tried from the last one down, jumping straight to count - 1 once count is 12 or less. A
     * count of 0 writes nothing. pos counts the codes written, and false is returned when they
     * would exceed mByteWidth bytes.
     */
    protected boolean appendRLE5(byte[] bs, DzInteger pos, boolean state, int count) {
        if (count <= 0) return true;

        // Codes are packed from the most significant bit, eight codes per five bytes; ps is the
        // byte holding the first bit of the next code, at bit offset pos * 5.
        int ps = (pos.value * 5) / 8;
        int index = s_SuperBitmapRLE5Length.length - 1;

        while (count > 0) {
            int len = s_SuperBitmapRLE5Length[index];

            if (count >= len) {
                count -= len;
                len = (state ? 0X10 : 0) | index;

                // pos is raised before the size check, so the check includes this code; the switch
                // below uses that new count modulo 8 to find where the code ends, e.g. the second
                // code spans bits 5 to 9, its top three bits in the low end of byte 0 and its low
                // two bits at the top of byte 1.
                if (++pos.value * 5 > 8 * mByteWidth) return false;

                // 按5位一组写入输出缓冲
                switch (pos.value & 7) {
                    case 0:
                        bs[ps] |= (byte) len;
                        ps++;
                        break;

                    case 1:
                        bs[ps] |= (byte) (len << 3);
                        break;

                    case 2:
                        bs[ps] |= (byte) (len >>> 2);
                        ps++;
                        bs[ps] |= (byte) ((len & 3) << 6);
                        break;

                    case 3:
                        bs[ps] |= (byte) (len << 1);
                        break;

                    case 4:
                        bs[ps] |= (byte) (len >>> 4);
                        ps++;
                        bs[ps] |= (byte) ((len & 0x0F) << 4);
                        break;

                    case 5:
                        bs[ps] |= (byte) (len >>> 1);
                        ps++;
                        bs[ps] |= (byte) ((len & 1) << 7);
                        break;

                    case 6:
                        bs[ps] |= (byte) (len << 2);
                        break;

                    case 7:
                        bs[ps] |= (byte) (len >>> 3);
                        ps++;
                        bs[ps] |= (byte) ((len & 7) << 5);
                        break;
                }

                continue;
            }

            if (count <= 12)
                index = count - 1;
            else
                --index;
        }

        return true;
    }

    /**
     * Encodes the row as alternating runs of blank and inked dots. The first blank run may be
     * empty, in which case appendRLE5 writes nothing and the first code carries the inked bit; a
     * trailing blank run is never written. Returns the code count, or 0 for an empty row or when
     * the codes do not fit in mByteWidth.
     */
    protected int calcRLE5X(byte[] data, int size, byte[] output) {
        if (size <= 0) return 0;

        int pos = 0;
        DzInteger n = new DzInteger();
        boolean state = false;
        int count = 0;

        int b = 0x80;
        while (true) {
            if ((data[pos] & b) != 0) {
                if (!state) {
                    if (!appendRLE5(output, n, false, count)) return 0;

                    state = true;
                    count = 1;
                } else
                    ++count;
            } else {
                if (state) {
                    if (!appendRLE5(output, n, true, count)) return 0;

                    state = false;
                    count = 1;
                } else
                    ++count;
            }

            // After the lowest bit of a byte, move to the next byte or stop once size bytes are
            // done.
            if (b == 1) {
                if (++pos < size) {
                    b = 0x80;
                    continue;
                }

                break;
            }

            b >>>= 1;
        }

        if (state) {
            if (!appendRLE5(output, n, true, count)) return 0;
        }

        return n.value;
    }

    /**
     * Encodes the row as runs where each dot is the same as or differs from the previous row,
     * state true marking differing runs; pos here is the current run length. The shared bytes are
     * compared bit by bit, and past the shorter row the longer row's bits are compared against
     * blank. A trailing run of equal dots is dropped. Returns the code count, or 0 when the codes
     * do not fit.
     */
    protected int calcRLE5D(byte[] prev, int prevSize, byte[] data, int size, byte[] output) {
        int i = 0, b = 0x80, pos = 0, count = 0;
        boolean state = false;
        DzInteger n = new DzInteger();

        for (pos = 0, i = 0, b = 0x80, count = Math.min(prevSize, size); count > 0; ) {
            if ((data[i] & b) != (prev[i] & b)) {
                if (!state) {
                    if (!appendRLE5(output, n, false, pos)) return 0;

                    pos = 1;
                    state = true;
                } else
                    ++pos;
            } else {
                if (state) {
                    if (!appendRLE5(output, n, true, pos)) return 0;

                    pos = 1;
                    state = false;
                } else
                    ++pos;
            }

            if (b == 1) {
                b = 0x80;
                ++i;

                // Stops after the last shared byte, leaving i at the first byte that only the
                // longer row has.
                if (--count == 0) break;
            } else
                b >>>= 1;
        }

        // 较长一行的剩余部分与空白相比较
        if (prevSize != size) {
            byte[] rest;
            if (prevSize < size) {
                count = size;
                rest = data;
            } else {
                count = prevSize;
                rest = prev;
            }

            b = 0x80;
            while (i < count) {
                if ((rest[i] & b) != 0) {
                    if (!state) {
                        if (!appendRLE5(output, n, false, pos)) return 0;

                        pos = 1;
                        state = true;
                    } else
                        ++pos;
                } else {
                    if (state) {
                        if (!appendRLE5(output, n, true, pos)) return 0;

                        pos = 1;
                        state = false;
                    } else
                        ++pos;
                }

                if (b == 1) {
                    b = 0x80;
                    ++i;
                } else
                    b >>>= 1;
            }
        }

        if (state) {
            if (!appendRLE5(output, n, true, pos)) return 0;
        }

        return n.value;
    }

    /**
     * Same layout as pushRLE5 with 6-bit codes, e.g. 20 codes take 15 bytes.
     */
    protected void pushRLE6(byte command, byte[] data, int size) {
        if (size <= 0) return;

        int bytes = (6 * size + 7) / 8;
        byte[] bs = new byte[8 + bytes];
        bs[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        bs[1] = command;

        int pos = DataPackage.pushEBV(bs, 2, size);
        DzArrays.copyTo(bs, pos, data, 0, bytes);

        pushPackage(DataPackage.obtain(bs, pos + bytes));
    }

    /**
     * Same greedy split as appendRLE5 with 6-bit codes: the colour bit is 0x20, the direct jump
     * applies at 20 or less, and four codes fill three bytes.
     */
    protected boolean appendRLE6(byte[] bs, DzInteger pos, boolean state, int count) {
        if (count <= 0) return true;

        int ps = (pos.value * 6) / 8;
        int index = s_SuperBitmapRLE6Length.length - 1;

        while (count > 0) {
            int len = s_SuperBitmapRLE6Length[index];

            if (count >= len) {
                count -= len;
                len = (state ? 0X20 : 0) | index;

                // The new count modulo 4 picks the layout: the second code of a group puts its top
                // two bits at the bottom of the first byte and its low four at the top of the
                // next, the third splits four and two, and the fourth fills the low six bits of
                // the third byte.
                if (++pos.value * 6 > 8 * mByteWidth) return false;

                // 按6位一组写入输出缓冲
                switch (pos.value & 3) {
                    case 0:
                        bs[ps] |= (byte) len;
                        ps++;
                        break;

                    case 1:
                        bs[ps] |= (byte) (len << 2);
                        break;

                    case 2:
                        bs[ps] |= (byte) (len >>> 4);
                        ps++;
                        bs[ps] |= (byte) ((len & 0x0F) << 4);
                        break;

                    case 3:
                        bs[ps] |= (byte) (len >>> 2);
                        ps++;
                        bs[ps] |= (byte) ((len & 3) << 6);
                        break;
                }

                continue;
            }

            if (count <= 20)
                index = count - 1;
            else
                --index;
        }

        return true;
    }

    /**
     * Same run scan as calcRLE5X, emitting 6-bit codes through appendRLE6.
     */
    protected int calcRLE6X(byte[] data, int size, byte[] output) {
        if (size <= 0) return 0;

        int pos = 0;
        DzInteger n = new DzInteger();
        boolean state = false;
        int count = 0;

        int b = 0x80;
        while (true) {
            if ((data[pos] & b) != 0) {
                if (!state) {
                    if (!appendRLE6(output, n, false, count)) return 0;

                    state = true;
                    count = 1;
                } else
                    ++count;
            } else {
                if (state) {
                    if (!appendRLE6(output, n, true, count)) return 0;

                    state = false;
                    count = 1;
                } else
                    ++count;
            }

            if (b == 1) {
                if (++pos < size) {
                    b = 0x80;
                    continue;
                }

                break;
            }

            b >>>= 1;
        }

        if (state) {
            if (!appendRLE6(output, n, true, count)) return 0;
        }

        return n.value;
    }

    /**
     * Same comparison with the previous row as calcRLE5D, emitting 6-bit codes through appendRLE6.
     */
    protected int calcRLE6D(byte[] prev, int prevSize, byte[] data, int size, byte[] output) {
        int i = 0, b = 0x80, pos = 0, count = 0;
        boolean state = false;
        DzInteger n = new DzInteger();

        for (pos = 0, i = 0, b = 0x80, count = Math.min(prevSize, size); count > 0; ) {
            if ((data[i] & b) != (prev[i] & b)) {
                if (!state) {
                    if (!appendRLE6(output, n, false, pos)) return 0;

                    pos = 1;
                    state = true;
                } else
                    ++pos;
            } else {
                if (state) {
                    if (!appendRLE6(output, n, true, pos)) return 0;

                    pos = 1;
                    state = false;
                } else
                    ++pos;
            }

            if (b == 1) {
                b = 0x80;
                ++i;

                if (--count == 0) break;
            } else
                b >>>= 1;
        }

        // 较长一行的剩余部分与空白相比较
        if (prevSize != size) {
            byte[] rest;
            if (prevSize < size) {
                count = size;
                rest = data;
            } else {
                count = prevSize;
                rest = prev;
            }

            b = 0x80;
            while (i < count) {
                if ((rest[i] & b) != 0) {
                    if (!state) {
                        if (!appendRLE6(output, n, false, pos)) return 0;

                        pos = 1;
                        state = true;
                    } else
                        ++pos;
                } else {
                    if (state) {
                        if (!appendRLE6(output, n, true, pos)) return 0;

                        pos = 1;
                        state = false;
                    } else
                        ++pos;
                }

                if (b == 1) {
                    b = 0x80;
                    ++i;
                } else
                    b >>>= 1;
            }
        }

        if (state) {
            if (!appendRLE6(output, n, true, pos)) return 0;
        }

        return n.value;
    }

    /**
     * Data rows sent, repeats included; each pushPrint adds its whole run to exactly one of these
     * counters.
     */
    protected int getPrintLines() {
        return mSumPrints + mSumRLE_Cs + mSumRLE5Xs + mSumRLE5Ds + mSumRLE6Xs + mSumRLE6Ds;
    }

    /**
     * Sends count extra copies of the row just pushed. Command set 16 allows 0xBF per package and
     * the others 0x3FFF, each stored minus one, while 303 only counts them. E.g. 20000 repeats on
     * the default set give one 0x3FFF package for 16384 and one stored as 3615 for the remaining
     * 3616.
     */
    protected void pushRepeat(int count) {
        if (count <= 0) return;

        mSumRepeats += count;

        byte[] bs = new byte[]{DataPackage.HOST_TO_DEVICE_DATA_START, (byte) 0x2E, 0, 0};
        int maxRepeat;

        switch (mPrinterCommand) {
            case 16:
                maxRepeat = 0xBF;
                break;

            case 303:
                return;

            default:
                maxRepeat = 0x3FFF;
                break;
        }

        while (count > maxRepeat) {
            DataPackage.pushEBV(bs, 2, (short) maxRepeat);
            pushPackage(DataPackage.obtain(bs));
            count -= maxRepeat + 1;
        }

        if (count > 0)
            pushPackage(DataPackage.obtain(bs, DataPackage.pushEBV(bs, 2, (short) (count - 1))));
    }

    /**
     * Updates dot statistics for lines rows of dots each. The ring of recent rows keeps a running
     * sum, and its average over the window is checked against mMaxLEDots. A run at least as long
     * as the window fills it outright; a shorter run replaces that many oldest entries. E.g.
     * window 24, 6 rows of 48 dots into an empty window: sum 288, average 12.
     */
    protected void pushPrintDots(int dots, int lines) {
        /**
         * 计算单行最大、最小打印点数。
         */
        if (mMaxSfDots < dots) {
            mMaxSfDots = dots;
        } else if (dots > 0 && (mMinSfDots == 0 || mMinSfDots > dots)) {
            mMinSfDots = dots;
        }

        /**
         * 总打印点数。
         */
        mTotalDots += dots * lines;

        if (lines >= mLELineDots.length) {
            for (int i = 0; i < mLELineDots.length; ++i)
                mLELineDots[i] = dots;

            mLELineDotsCount = mLELineDots.length * dots;

            if (mMaxLEDots < dots) mMaxLEDots = dots;
        } else {
            mLELineDotsCount += dots * lines;

            for (int i = 0; i < lines; ++i) {
                mLELineDotsCount -= mLELineDots[mLELineDotsIndex];
                mLELineDots[mLELineDotsIndex] = dots;
                mLELineDotsIndex += 1;
                if (mLELineDotsIndex >= mLELineDots.length)
                    mLELineDotsIndex = 0;
            }

            dots = mLELineDotsCount / mLELineDots.length;
            if (mMaxLEDots < dots) mMaxLEDots = dots;
        }
    }


    /**
     * Every pushPackage overload ends here, so start must have created mBuffer first.
     */
    protected void pushPackage(DataPackage pkg) {
        mBuffer.push(pkg);
    }

    protected void pushPackage(byte[] bs, int bytes) {
        mBuffer.push(bs, bytes);
    }

    protected void pushPackage(byte[] bs) {
        pushPackage(bs, bs.length);
    }

    protected void pushPackage(byte b) {
        pushPackage(new DataPackage(b));
    }

    protected void pushPackage(byte b1, byte b2) {
        pushPackage(new DataPackage(b1, b2));
    }

    protected void pushPackage(byte b1, byte b2, byte b3) {
        pushPackage(new DataPackage(b1, b2, b3));
    }

    protected void pushPackage(byte b1, byte b2, byte b3, byte b4) {
        pushPackage(new DataPackage(b1, b2, b3, b4));
    }

    protected void pushPackage(byte b, short s, boolean isEBV) {
        pushPackage(new DataPackage(b, s, isEBV));
    }

    /**
     * Used when IMAGE_THRESHOLD is missing or outside 1..254; compared directly with
     * DzBitmap.toGray values.
     */
    public static final int DEFAULT_THRESHOLD = 0xC0;

    /**
     * Run length for each 6-bit code index; appendRLE6 picks entries by index and subtracts them
     * from the run.
     */
    protected static final short s_SuperBitmapRLE6Length[] = {};

    /**
     * Run length for each 5-bit code index; appendRLE5 picks entries by index and subtracts them
     * from the run.
     */
    protected static final short s_SuperBitmapRLE5Length[] = {};
}

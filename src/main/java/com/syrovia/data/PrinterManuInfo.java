/*
 * Decodes a raw manufacturing-information byte array from a printer into header fields (consumable
 * version, consumable type, a two-byte product code) and a list of per-consumable records, and
 * maps the decoded codes back to Chinese display labels. Within this class only parseData assigns
 * the fields. It reads the header bytes, then walks the array from offset 7 as a chain of
 * length-prefixed blocks, each becoming a Consumable, and decodes the larger layout only for
 * blocks of at least 64 bytes. The static productMap is shared by all instances and is read by
 * Consumable.productString. toString and equals read whatever the last parseData call left in the
 * fields.
 */
package com.syrovia.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印机，耗材制造信息
 *
 */
public class PrinterManuInfo {

    /**
     * Maps two-character product codes to model-name strings. It is filled once by the static
     * block below and afterwards only read by Consumable.productString, so lookups hit only when
     * the parsed code is exactly one of these keys.
     */
    private static Map<String, String> productMap = new HashMap<String, String>();

    static {
        productMap.put("R1", "DT20/DT60/DT61");
        productMap.put("R2", "DT7330");
        productMap.put("R3", "DT6250");
        productMap.put("R4", "DT9600");
        productMap.put("U1", "DT210/iT-3100");
        productMap.put("U2", "DT5150/DT5153");
        productMap.put("U3", "DT-320");
        productMap.put("U4", "DT5200");
        productMap.put("U5", "DT5250");
        productMap.put("U6", "DT5330");
        productMap.put("U7", "DT5670");
        productMap.put("U8", "DT5153");
        productMap.put("U9", "T0");
        productMap.put("UA", "T1");
        productMap.put("P0", "P0");
        productMap.put("P1", "P1");
        productMap.put("P2", "DP100/YLF");
        productMap.put("P4", "DP40/DP43/DP45");
        productMap.put("P8", "DP9210");
    }

    /**
     * Top three bits of header byte 1, kept in place rather than shifted.
     */
    @JSONField
    public int consumableVersion;
    /**
     * Two-character code from header bytes 2–3; it is set only when the array has at least 4
     * bytes.
     */
    @JSONField
    public String product;
    /**
     * Low four bits of header byte 1; labelled by consumableTypeString.
     */
    @JSONField
    public int consumableType;
    /**
     * Stays null until parseData sees an array longer than 7 bytes.
     */
    @JSONField
    public List<Consumable> consumables;

    /**
     * Fills the fields in place and leaves any field untouched when the array is too short for it.
     * A null or empty array changes nothing, and lengths 2–3 set only version and type. Length 4
     * or more also sets product, and the consumable list is rebuilt only above 7 bytes. A second
     * call on a shorter array can therefore leave values from an earlier call.
     */
    public void parseData(byte[] manuData) {
        if (manuData != null && manuData.length != 0) {

            if (manuData.length > 1) {
                // Byte 1 packs two values: for 0xA3, consumableVersion is 0xA0 = 160 (always a
                // multiple of 32 from 0 to 224) and consumableType is 3. Bit 4 is not read.
                consumableVersion = manuData[1] & 0xe0;
                consumableType = manuData[1] & 0xf;
            }

            if (manuData.length > 3) {
                product = DzString.createStringWithTailZero(new byte[]{manuData[2], manuData[3]});
            }

            // When byte 6 equals 0x12, a flag is set that is passed as the second argument to
            // every DzInteger.toInteger call below. The same bytes can therefore decode
            // differently depending on this header byte.
            boolean mHasPagesInfo = false;
            if (manuData.length > 6 && manuData[6] == 0x12) {
                mHasPagesInfo = true;
            }

            if (manuData.length > 7) {
                List<Consumable> consumables = new ArrayList<Consumable>();
                // Blocks start at offset 7. Each block begins with a length byte counting the
                // bytes that follow it, so a block spans blockLength + 1 bytes.
                int i = 7;
                while (i < manuData.length) {
                    int blockLength = manuData[i] & 0xff;
                    // length is both the end offset for the copy and the start of the next block.
                    // For example, with i = 7 and a length byte of 63, length = 63 + 7 + 1 = 71:
                    // the block covers 64 bytes and the next one starts at 71.
                    int length = blockLength + i + 1;
                    // Parsing stops at the first block that runs past the array end or is shorter
                    // than 23 bytes (length byte below 22), because offsets up to 22 are read
                    // unconditionally. Blocks already decoded are kept.
                    if (length > manuData.length || blockLength + 1 < 23) {
                        break;
                    }
                    // The copy starts with its own length byte at index 0, so every offset below
                    // is relative to the block start. The following check stops the loop if the
                    // copy comes back null or too short.
                    byte[] consumableData = DzArrays.subArray(manuData, i, length);
                    if (consumableData == null || consumableData.length < 23) {
                        break;
                    }
                    Consumable con = new Consumable();

                    // Block offsets 1–4 are single unsigned bytes; offset 5 is never read.
                    con.busyFlag = consumableData[1] & 0xff;
                    con.readResult = consumableData[2] & 0xff;
                    con.chipType = consumableData[3] & 0xff;
                    con.mark = consumableData[4] & 0xff;
                    // Offset 6 is split: the low five bits give ribbonColor and the top three bits
                    // give consumableType. For 0x43, ribbonColor is 3 and consumableType is 2.
                    con.ribbonColor = consumableData[6] & 0x1f;
                    con.consumableType = (consumableData[6] & 0xe0) >> 5;
                    // Offsets 8–11 give serialNo and 12–13 give customer, both converted by
                    // DzInteger.toInteger with the header flag; offset 7 is skipped.
                    con.serialNo = DzInteger.toInteger(DzArrays.subArray(consumableData, 8, 12), mHasPagesInfo);
                    con.customer = DzInteger.toInteger(DzArrays.subArray(consumableData, 12, 14), mHasPagesInfo);
                    con.subType = consumableData[14] & 0xff;
                    // Offset 15 is a length code on two scales. Up to 200 it counts half units, so
                    // 150 gives 75.0. Above 200 each step adds 10 on top of 100, so 210 gives (210
                    // − 200) × 10 + 100 = 200.0, and 255 gives 650.0.
                    int totalLength = consumableData[15] & 0xff;
                    if (totalLength <= 200) {
                        con.totalLength = totalLength * 0.5;
                    } else {
                        con.totalLength = (totalLength - 200) * 10.0 + 100.0;
                    }
                    // leftLength is the unscaled integer from offsets 16–19, unlike totalLength.
                    // Offsets 20–21 hold this consumable's own product code and offset 22 its
                    // size.
                    con.leftLength = DzInteger.toInteger(DzArrays.subArray(consumableData, 16, 20), mHasPagesInfo);
                    con.product = DzString.createStringWithTailZero(DzArrays.subArray(consumableData, 20, 22));
                    con.size = consumableData[22] & 0xff;

                    // Fields from offset 24 onward are decoded only for blocks of 64 bytes or more
                    // (length byte 63 or above). In shorter blocks they keep their defaults, null
                    // or zero, and offset 23 is never read.
                    if (consumableData.length >= 64) {
                        // 模板ID
                        con.templateID = DzString.createStringWithTailZero(DzArrays.subArray(consumableData, 24, 44));
                        // 材质类型与行业信息
                        int caizhiTypeTradeTag = DzInteger.toInteger(DzArrays.subArray(consumableData, 44, 46), mHasPagesInfo);
                        // The two bytes at 44–45 pack three fields: bits 12–15 give caizhiType,
                        // bits 4–10 give trade and bits 0–3 give subTrade, while bit 11 is
                        // dropped. For 0x1234 this yields caizhiType 1, trade 0x23 = 35 and
                        // subTrade 4.
                        con.caizhiType = (caizhiTypeTradeTag & 0xf000) >> 12;
                        con.trade = (caizhiTypeTradeTag & 0x7f0) >> 4;
                        con.subTrade = (caizhiTypeTradeTag & 0xf);
                        // 附加信息
                        con.addInfo = DzInteger.toInteger(DzArrays.subArray(consumableData, 46, 48), mHasPagesInfo);
                        // 总页数
                        con.totalPages = DzInteger.toInteger(DzArrays.subArray(consumableData, 48, 50), mHasPagesInfo);
                        // 剩余页数
                        int leftPages = DzInteger.toInteger(DzArrays.subArray(consumableData, 50, 52),
                                mHasPagesInfo);
                        // A raw 0xFFFF becomes -1, so callers see a negative count instead of
                        // 65535.
                        if (leftPages == 0xffff) {
                            con.leftPages = -1;
                        } else {
                            con.leftPages = leftPages;
                        }
                        // 页宽
                        int boxWidth = DzInteger.toInteger(DzArrays.subArray(consumableData, 52, 54),
                                mHasPagesInfo); // 标签盒的宽
                        // Width and height are stored in tenths, so a raw 500 becomes 50.0.
                        con.pageWidth = (boxWidth * 0.1);
                        // 页高
                        int boxHeight = DzInteger.toInteger(DzArrays.subArray(consumableData, 54, 56),
                                mHasPagesInfo);
                        con.pageHeight = boxHeight * 0.1;

                        // Offset 56 is shared: the low three bits give gapType, and the top five
                        // bits shifted right by three give the whole part of gapLength. 0.5 is
                        // added when bit 7 is set. For 0x9A, gapType is 2 and gapLength is 19 +
                        // 0.5 = 19.5.
                        con.gapType = consumableData[56] & 7;
                        con.gapLength = ((consumableData[56] & 0xf8) >> 3) + ((consumableData[56] & 0x80) == 0 ? 0.0
                                : 0.5);
                        // Offsets 58 and 59 are single bytes; offset 57 is skipped.
                        con.darkAdjust = consumableData[58] & 0xff;
                        int darkness = consumableData[59] & 0xff;
                        // A darkness byte of 0 or 0xFF sets both limits to 0. Otherwise 0x82, for
                        // example, gives maxDarkness 8 and minDarkness 2.
                        if (darkness == 0 || darkness == 0xff) {
                            con.maxDarkness = con.minDarkness = 0;
                        } else {
                            // 高4位为最大浓度，低4位为最小浓度
                            con.maxDarkness = (consumableData[59] & 0xf0) >> 4;
                            con.minDarkness = consumableData[59] & 0x0f;
                        }
                        con.rfidParams = consumableData[60] & 0xff;
                        // Offset 62 packs the direction in its top two bits (0–3, the codes
                        // rfidCenterDiffTypeString labels) and a magnitude code in its low six
                        // bits. Offset 61 is skipped.
                        con.rfidCenterDiffType = (consumableData[62] & 0xc0) >> 6;
                        int centerDiff = consumableData[62] & 0x3f;
                        // The six-bit code is always 0–63. The first branch covers 0–50 at three
                        // per step (10 gives 30), and the second covers 51–63 at ten per step
                        // above 150 (60 gives 250, 63 gives 280).
                        if (centerDiff >= 0 && centerDiff <= 50) {
                            con.rfidCenterDiffValue = (centerDiff * 3);
                        } else {
                            con.rfidCenterDiffValue = (centerDiff - 50) * 10 + 150;
                        }
                    }
                    // Blocks are appended in the order they appear, so the list index matches the
                    // block's position in the array.
                    consumables.add(con);

                    // 下一个耗材的数据数据
                    i += (blockLength + 1);
                }
                // The new list replaces the old one whenever the array exceeds 7 bytes. It may be
                // empty if the very first block fails the checks.
                this.consumables = consumables;
            }
        }
    }

    /**
     * Labels the header consumableType, which can be 0–15; codes 5–15 give an empty string.
     */
    public String consumableTypeString() {
        switch (consumableType) {
            case 0:
                return "热转印碳带";
            case 1:
                return "热转印标签";
            case 2:
                return "热转印一体耗材";
            case 3:
                return "热敏标签";
            case 4:
                return "线号机套管/热缩管";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // Builds a multi-line dump: the three header fields, then each consumable numbered from 0
        // with every field, including those left at defaults for blocks under 64 bytes.
        String result = "consumableVersion : " + consumableVersion;
        result += "\n product : " + product;
        result += "\n consumableType : " + consumableType;

        if (consumables != null && !consumables.isEmpty()) {
            for (int i = 0; i < consumables.size(); i++) {
                Consumable consumable = consumables.get(i);
                result += "\n     consumable" + i + "{";

                result += "\n     busyFlag : " + consumable.busyFlag;

                result += "\n     readResult : " + consumable.readResult;

                result += "\n     chipType : " + consumable.chipType;

                result += "\n     mark : " + consumable.mark;

                result += "\n     ribbonColor : " + consumable.ribbonColor;

                result += "\n     consumableType : " + consumable.consumableType;

                result += "\n     serialNo : " + consumable.serialNo;

                result += "\n     customer : " + consumable.customer;

                result += "\n     subType : " + consumable.subType;

                result += "\n     totalLength : " + consumable.totalLength;

                result += "\n     leftLength : " + consumable.leftLength;

                result += "\n     product : " + consumable.product;

                result += "\n     size : " + consumable.size;

                result += "\n     templateID : " + consumable.templateID;

                result += "\n     caizhiType : " + consumable.caizhiType;

                result += "\n     trade : " + consumable.trade;

                result += "\n     subTrade : " + consumable.subTrade;

                result += "\n     addInfo : " + consumable.addInfo;

                result += "\n     totalPages : " + consumable.totalPages;

                result += "\n     leftPages : " + consumable.leftPages;

                result += "\n     pageWidth : " + consumable.pageWidth;

                result += "\n     pageHeight : " + consumable.pageHeight;

                result += "\n     gapType : " + consumable.gapType;

                result += "\n     gapLength : " + consumable.gapLength;

                result += "\n     darkAdjust : " + consumable.darkAdjust;

                result += "\n     maxDarkness : " + consumable.maxDarkness;

                result += "\n     minDarkness : " + consumable.minDarkness;

                result += "\n     rfidParams : " + consumable.rfidParams;

                result += "\n     rfidCenterDiffType : " + consumable.rfidCenterDiffType;

                result += "\n     rfidCenterDiffValue : " + consumable.rfidCenterDiffValue;

                result += "\n }";
            }
        }
        return result;
    }

    /**
     * The parameter is PrinterManuInfo rather than Object, so this overloads equals(Object). Calls
     * made through an Object reference, including those from collections, use Object.equals
     * instead.
     */
    public boolean equals(PrinterManuInfo info) {
        if (info == null) {
            return false;
        }
        if (consumableVersion != info.consumableVersion) {
            return false;
        }

        if (!DzString.equals(product, info.product)) {
            return false;
        }
        if (consumableType != info.consumableType) {
            return false;
        }
        // Consumables are compared only when this object has a non-empty list; otherwise
        // info.consumables is ignored entirely. When compared, both lists must be the same size
        // and are matched pairwise by index.
        if (consumables != null && consumables.size() > 0) {
            if(info.consumables == null || info.consumables.size() ==0)
            {
                return false;
            }
            if(consumables.size() != info.consumables.size())
            {
                return false;
            }
            // Each pair is checked field by field, returning on the first mismatch. leftLength and
            // leftPages are not among the compared fields, so two readings that differ only in
            // those still count as equal.
            for (int i = 0; i < consumables.size(); i++) {
                Consumable consumable = consumables.get(i);
                Consumable infoConsumable = info.consumables.get(i);
                if(consumable.busyFlag != infoConsumable.busyFlag)
                {
                    return false;
                }

                if(consumable.readResult != infoConsumable.readResult)
                {
                    return false;
                }

                if(consumable.chipType != infoConsumable.chipType)
                {
                    return false;
                }

                if(consumable.mark != infoConsumable.mark)
                {
                    return false;
                }

                if(consumable.ribbonColor != infoConsumable.ribbonColor)
                {
                    return false;
                }

                if(consumable.consumableType != infoConsumable.consumableType)
                {
                    return false;
                }

                if( consumable.serialNo != infoConsumable.serialNo)
                {
                    return false;
                }

                if( consumable.customer != infoConsumable.customer)
                {
                    return false;
                }

                if( consumable.subType != infoConsumable.subType)
                {
                    return false;
                }

                if( consumable.totalLength != infoConsumable.totalLength)
                {
                    return false;
                }

                if( !DzString.equals(consumable.product , infoConsumable.product) )
                {
                    return false;
                }

                if( consumable.size != infoConsumable.size)
                {
                    return false;
                }

                if( !DzString.equals(consumable.templateID , infoConsumable.templateID))
                {
                    return false;
                }

                if( consumable.caizhiType != infoConsumable.caizhiType)
                {
                    return false;
                }

                if( consumable.trade != infoConsumable.trade)
                {
                    return false;
                }

                if( consumable.subTrade != infoConsumable.subTrade)
                {
                    return false;
                }

                if( consumable.addInfo != infoConsumable.addInfo)
                {
                    return false;
                }

                if( consumable.totalPages != infoConsumable.totalPages)
                {
                    return false;
                }

                if( consumable.pageWidth != infoConsumable.pageWidth)
                {
                    return false;
                }

                if( consumable.pageHeight != infoConsumable.pageHeight)
                {
                    return false;
                }

                if( consumable.gapType != infoConsumable.gapType)
                {
                    return false;
                }

                if( consumable.gapLength != infoConsumable.gapLength)
                {
                    return false;
                }

                if( consumable.darkAdjust != infoConsumable.darkAdjust)
                {
                    return false;
                }

                if( consumable.maxDarkness != infoConsumable.maxDarkness)
                {
                    return false;
                }

                if( consumable.minDarkness != infoConsumable.minDarkness)
                {
                    return false;
                }

                if( consumable.rfidParams != infoConsumable.rfidParams)
                {
                    return false;
                }

                if( consumable.rfidCenterDiffType != infoConsumable.rfidCenterDiffType)
                {
                    return false;
                }

                if( consumable.rfidCenterDiffValue != infoConsumable.rfidCenterDiffValue)
                {
                    return false;
                }
            }
        }

        // Reached only after every header check and every compared consumable field has matched.
        return true;
    }

    /**
     * 耗材信息
     */
    public static class Consumable {
        /**
         * Each instance holds one decoded block whose values PrinterManuInfo.parseData assigns
         * directly. Most label methods below return an empty string for unlisted codes.
         */
        @JSONField
        // 数据块9,1.耗材是否正被读写
        public int busyFlag;
        @JSONField
        // 数据块9,2.耗材读取的结果的详细信息
        public int readResult;
        @JSONField
        // 数据块9 3.耗材的读取的类型(什么类型的标签芯片)
        public int chipType;
        @JSONField
        // 数据块9,4.耗材的标记
        public int mark;
        @JSONField
        // 数据块9,5.耗材的色带颜色和类型
        public int ribbonColor;
        /**
         * Top three bits of block offset 6, so always 0–7.
         */
        @JSONField
        public int consumableType;
        @JSONField
        // 数据块9,6.耗材的编号
        public int serialNo;
        @JSONField
        // 数据块9,7.客户编号
        public int customer;
        @JSONField
        // 数据块9,8.标签盒类型
        public int subType;
        /**
         * Already scaled: half units up to 100.0, then steps of 10 up to 650.0.
         */
        @JSONField
        // 数据块9,9.色带母材的长度
        public double totalLength;
        /**
         * Raw integer from offsets 16–19, with no scaling applied.
         */
        @JSONField
        // 数据块9,10.色带/耗材的剩余长度
        public double leftLength;
        @JSONField
        // 数据块9，11.耗材型号
        public String product;
        @JSONField
        // 数据块9，12.耗材尺寸
        public int size;

        // ----------------不满64字节时，没有以下字段 --------------------------

        @JSONField
        // 数据块9，13.模板ID
        public String templateID;
        @JSONField
        // 数据块9，14.使用标签纸的类型
        public int caizhiType;
        @JSONField
        // 数据块9，15.标签使用的行业信息中的性质
        public int trade;
        @JSONField
        // 数据块9，16.标签使用的行业信息中的子性质
        public int subTrade;
        @JSONField
        // 数据块9，17.附加信息
        public int addInfo;
        @JSONField
        // 数据块9，18.总张数(一卷有多少张标签)
        public int totalPages;
        /**
         * -1 when the block held 0xFFFF.
         */
        @JSONField
        // 数据块9，19.标签盒剩余标签张数
        public int leftPages;
        @JSONField
        // 数据块9，20.标签盒的宽
        public double pageWidth;
        @JSONField
        // 数据块9，21.标签盒的高
        public double pageHeight;
        @JSONField
        // 数据块9，22.定位类型
        public int gapType;
        /**
         * Whole or half values from 0 to 31.5.
         */
        @JSONField
        // 数据块9，23.定位长度
        public double gapLength;
        @JSONField
        // 数据块9，24.PWM
        public int darkAdjust;
        @JSONField
        // 数据块9，25.最大浓度
        public int maxDarkness;
        @JSONField
        // 数据块9，26.最小浓度
        public int minDarkness;
        @JSONField
        // 数据块9，27.RFID标签图像质量
        public int rfidParams;
        @JSONField
        // 数据块9，28.RFID天线中心与标签中心位置偏移
        public int rfidCenterDiffType;
        /**
         * Derived from a six-bit code: 0–150 in steps of 3, then 160–280 in steps of 10.
         */
        @JSONField
        // 数据块9，29.RFID天线中心与标签中心位置偏移值
        public int rfidCenterDiffValue;

        /**
         * Only busyFlag values 0–2 have labels.
         */
        public String busyFlagString() {
            switch (busyFlag) {
                case 0:
                    return "没有读写";
                case 1:
                    return "读";
                case 2:
                    return "写";
                default:
                    break;
            }
            return "";
        }

        /**
         * Only codes 0–3, 6–9 and 15 have labels; 4, 5 and 10–14 return an empty string.
         */
        public String readResultString() {
            switch (readResult) {
                case 0:
                    return "耗材检测通过";
                case 1:
                    return "碳带用光光了";
                case 2:
                    return "色带用光光了";
                case 3:
                    return "标签用光光了";
                case 6:
                    return "未检测到碳带";
                case 7:
                    return "不匹配的碳带";
                case 8:
                    return "未初始化的碳带";
                case 9:
                    return "无效数据的碳带";
                case 15:
                    return "碳带状态未知";
                default:
                    break;
            }
            return "";
        }

        /**
         * Checks the ranges in order; codes 0, 128–191 and 248–253 fall through to the invalid
         * label.
         */
        public String chipTypeString() {
            if (chipType >= 1 && chipType <= 31) {
                return "不支持序列号的耗材芯片";
            }
            if (chipType >= 32 && chipType <= 127) {
                return "支持序列号的耗材芯片";
            }
            if (chipType >= 192 && chipType <= 247) {
                return "高频 RFID 耗材芯片";
            }
            if (chipType == 254) {
                return "即将使用的支持 UID 的耗材芯片";
            }
            if (chipType == 255) {
                return "前面给示例客户使用的 EEP 耗材芯片";
            }
            return "无效值";
        }

        /**
         * Looks up the consumable's product code in the shared productMap. A code not among the
         * keys, or a null product, gets null back from HashMap.get rather than an empty string.
         */
        public String productString() {
            if (productMap == null) {
                return "";
            }

            return productMap.get(product);
        }

        /**
         * 标签纸材质类型
         */
        public String caizhiTypeString() {
            // caizhiType comes from four bits, so it stays within 0–15; codes 3 and 8–14 have no
            // label.
            switch (caizhiType) {
                case 0:
                    return "未知";
                case 1:
                    return "热敏合成纸";
                case 2:
                    return "热敏三防纸";
                case 4:
                    return "合成纸";
                case 5:
                    return "亚银纸";
                case 6:
                    return "PVC（含覆膜）";
                case 7:
                    return "亮白PET";
                case 15:
                    return "其它";
                default:
                    break;
            }
            return "";
        }

        /**
         * 标签使用的行业信息中的性质
         */
        public String tradeString() {
            // trade is seven bits wide (0–127), and only eight of those codes are labelled.
            switch (trade) {
                case 0:
                    return "未知";
                case 1:
                    return "固资";
                case 2:
                    return "烟草价签";
                case 3:
                    return "商超价签";
                case 8:
                    return "家用标签";
                case 16:
                    return "线缆标签";
                case 17:
                    return "设备标签";
                case 127:
                    return "其它";
                default:
                    break;
            }
            return "";
        }

        /**
         * 标签使用的行业信息中的子性质
         */
        public String subTradeString() {
            // Only 0 and 15 of the sixteen possible subTrade codes have labels.
            switch (subTrade) {
                case 0:
                    return "未知";
                case 15:
                    return "其它";
                default:
                    break;
            }
            return "";
        }

        /**
         * Values parsed from two bits always fall in 0–3, so each one gets one of these four
         * labels.
         */
        public String rfidCenterDiffTypeString() {
            switch (rfidCenterDiffType) {
                case 0:
                    return "相对于标签中心向下偏移";
                case 1:
                    return "相对于标签中心向上偏移";
                case 2:
                    return "相对于标签顶部向下偏移";
                case 3:
                    return "相对于标签底部向上偏移";
                default:
                    break;
            }
            return "";
        }

        /**
         * ribbonColor holds five bits (0–31): 0–7 are single colours and 16–19 are two-colour
         * ribbons, and all other codes give an empty string.
         */
        public String ribbonColorString() {
            switch (ribbonColor) {
                case 0:
                    return "黑色碳带";
                case 1:
                    return "白色碳带";
                case 2:
                    return "红色碳带";
                case 3:
                    return "绿色碳带";
                case 4:
                    return "蓝色碳带";
                case 5:
                    return "黄色碳带";
                case 6:
                    return "金色碳带";
                case 7:
                    return "银色碳带";
                case 16:
                    return "DT60 左黑右红双色碳带";
                case 17:
                    return "DT6250 左黑右红双色碳带";
                case 18:
                    return "DT7330 左黑右红双色碳带";
                case 19:
                    return "DT-320 左黑右红双色碳带";
                default:
                    break;
            }
            return "";
        }
    }
}

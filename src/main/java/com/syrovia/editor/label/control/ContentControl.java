/*
 * Adds content handling to controls: the text comes from direct input, from a serial number
 * embedded in the text, or from a column of a bound data file. getShownContent picks the visible
 * text by content type, and the inner DegreeContent splits the content around its last run of
 * digits into left text, value, width and right text so the number can be stepped per page.
 * Content, type, offset, length, data column and name are kept as DzProperty values on the
 * control. Changes to several of them ask the root container to refresh page info, and a content
 * change marks controls bound to this control's id for a cache reset.
 */
package com.syrovia.editor.label.control;

import android.text.TextUtils;

import com.syrovia.common.DzEnum;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.label.data.PageInfo;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.excel.DataInfo;

import java.util.List;
import java.util.Map;

/**
 * 带内容的控件基类。<br/>
 * 内容类型分为：直接输入、序号自增、关联数据文件的列。
 */
public abstract class ContentControl extends BaseControl {
    /**
     * 构造函数，创建内容控制对象。
     *
     * @param environment 环境控制器
     */
    public ContentControl(EnvironmentManager environment) {
        super(environment);
    }

    /**
     * 获取该图形的主体内容。
     *
     * @return 该图形的主体内容。
     */
    public String getContent() {
        return getString(pContent);
    }

    /**
     * 设置该图形的主体内容。
     *
     * @param value 主体内容
     *
     * @return true 设置成功;false 设置失败
     */
    public boolean setContent(String value) {
        // Length and type are re-derived after a successful change, since both depend on where the
        // number sits in the new text.
        if (!setString(pContent, value)) return false;
        updateDegreeInfo();
        return true;
    }

    /**
     * 判断显示的图形内容是否为空。
     */
    public boolean isShownContentEmpty() {
        // Excel content is never reported empty, as its text comes from the data at display time;
        // other types are empty when the stored content is null or empty.
        switch (getContentType()) {
            case Excel:    // 此类型不需要处理
                return false;
        }
        return TextUtils.isEmpty(getContent());
    }

    /**
     * 是否有绑定的数据（数据文件或数据值）。
     *
     * @return 是否有绑定的数据。
     */
    public boolean hasBondedData() {
        return getRootContainer().hasDataFile(false) || getRootContainer().hasDataValues();
    }

    /**
     * 获取控件实际显示的内容。
     *
     * @return 控件实际显示的内容。
     */
    public String getShownContent() {
        String content;
        switch (getContentType()) {
            // When AdditionalSteps is non-zero the number is stepped by AdditionalSteps times the
            // offset; content with no digit or a zero offset is invalid and shown unchanged.
            case Degree:
                content = getContent();
                if (getEnvironmentManager().AdditionalSteps != 0) {
                    DegreeContent shownDegree = new DegreeContent(content);
                    if (shownDegree.isValid()) content = shownDegree.step(getEnvironmentManager().AdditionalSteps);
                }
                break;
            // Text from bound data wins when the container returns one. Otherwise a data name
            // holding a value= marker in ASCII, corner or full-width brackets, whose shown column
            // name starts with an empty bracket pair, shows the rest after those two characters;
            // anything else returns the raw content, without the empty hint.
            case Excel:
                String name = getDataName();
                String degreeFullName = getRootContainer().getShownDataColumnNameString(name);
                if (hasBondedData()) {
                    String ret = getRootContainer().getShownText(getDataColumn(), degreeFullName, getMirrorIndex(), getIndexOfMirror());
                    if (ret != null) return ret;
                }
                if ((DzString.contains(name, "[value=") || DzString.contains(name, "\u3010value=") || DzString.contains(name, "\uff3bvalue=")) && (degreeFullName.startsWith("[]") || degreeFullName.startsWith("\u3010\u3011") || degreeFullName.startsWith("\uff3b\uff3d")))
                    return DzString.substring(degreeFullName, 2);
                return getContent();
            case Input:
            default:
                content = getContent();
                break;
        }
        // Input and Degree types show the hint from getEmptyContent when the content is null or
        // empty.
        return TextUtils.isEmpty(content) ? getEmptyContent() : content;
    }

    /**
     * 获取该控件中的内容的数据命名集合，使用key,value的形式作为集合的元素。
     *
     * @param usedNames 数据命名集合
     */
    @Override
    protected void collectDataNames(Map<String, UsedDataNameInfo> usedNames) {
        // Only Excel-typed controls add their column and name, after whatever the parent collects.
        super.collectDataNames(usedNames);
        if (getContentType() != ContentType.Excel) return;
        getRootContainer().collectDataNames(this, getDataColumn(), getDataName(), usedNames);
    }

    /**
     * 获取实际显示内容的字符串头的部位内容。
     *
     * @return 实际显示内容的字符串头的部位内容。
     */
    public String getShownDegree() {
        // Parses the current content with the stored offset, length and type and returns only the
        // formatted number part; non-Degree types and content without digits give null.
        if (getContentType() != ContentType.Degree) {
            return null;
        }
        DegreeContent degree = new DegreeContent();
        return degree.getShownDegree();
    }

    /**
     * 内容类型。
     */
    public enum ContentType {
        Input,    // 输入内容
        Degree,    // 字符串数字递增
        Excel    // 数据文件的列
    }

    /**
     * 获取内容的形式。
     *
     * @return 内容的表现形式。
     */
    public ContentType getContentType() {
        return getEnum(ContentType.values(), pContentType);
    }

    public boolean setContentType(ContentType value) {
        // The side effects below run only when setValue reports success.
        if (!setValue(pContentType, value)) return false;
        switch (value) {
            case Degree:
                // Switching to Degree forces a non-zero offset, because DegreeContent treats
                // offset 0 as invalid, and then re-derives length and type.
                if (getDegreeOffset() == 0) setDegreeOffset(1);
                updateDegreeInfo();
                break;
            case Excel:
                // A column is picked only when no data name is set yet and a data file is bound. A
                // missing sheet returns false while the new content type stays set.
                if (TextUtils.isEmpty(getDataName()) && getRootContainer().hasDataFile(true)) {
                    DataInfo dataSheet = getRootContainer().getDataSheet();
                    if (dataSheet == null || dataSheet.mSheet == null) return false;
                    // 当前列没有文本时使用第一个文本列，没有图片时使用第一个图片列
                    if (!dataSheet.mSheet.hasText(getDataColumn())) {
                        // Columns are 1-based: the header for column n is at index n - 1, e.g.
                        // first text column 3 takes headers.get(2). A result of 0 or less means no
                        // such column, and the current one is kept.
                        int newDataColumn = dataSheet.mSheet.getFirstTextCol();
                        if (newDataColumn > 0) {
                            setDataColumn(newDataColumn);
                            setDataName(dataSheet.mSheet.headers.get(newDataColumn - 1));
                        }
                    }
                    // Only an image control moves on to an image column.
                    if (this instanceof ImageControl && !dataSheet.mSheet.hasImage(getDataColumn())) {
                        int newDataColumn = dataSheet.mSheet.getFirstImageCol();
                        if (newDataColumn > 0) {
                            setDataColumn(newDataColumn);
                            setDataName(dataSheet.mSheet.headers.get(newDataColumn - 1));
                        }
                    }
                }
                break;
            case Input:
            default:
                break;
        }
        return true;
    }

    /**
     * 获取字符自增式的偏移量。
     *
     * @return 获取字符自增需要的偏移量。
     */
    public int getDegreeOffset() {
        return getInteger(pDegreeOffset);
    }

    /**
     * 设置字符自增需要的偏移量。
     *
     * @param value 自增需要的偏移量。
     */
    public boolean setDegreeOffset(int value) {
        return setInteger(pDegreeOffset, value);
    }

    /**
     * 获取字符自增偏移量的长度。
     *
     * @return 获取字符自增需要的偏移量的长度。
     */
    public int getDegreeLength() {
        return getInteger(pDegreeLength);
    }

    /**
     * 设置字符自增需要的偏移量的长度。
     *
     * @param value 自增部位的长度。
     */
    public boolean setDegreeLength(int value) {
        return setInteger(pDegreeLength, value);
    }

    /**
     * 字符自增的方式。
     */
    public enum DegreeType {OnePart, BigLeading, BigTailing}

    /**
     * 获取字符自增的方式。
     *
     * @return 字符自增内容的方式。
     */
    public DegreeType getDegreeType() {
        return getEnum(DegreeType.class, pDegreeType);
    }

    /**
     * 设置字符自增的方式。
     *
     * @param value 字符自增的方式。
     */
    public boolean setDegreeType(DegreeType value) {
        return setValue(pDegreeType, value);
    }

    /**
     * 更新字符自增的长度和方式。
     */
    protected void updateDegreeInfo() {
        // Builds DegreeContent with length 0 so the width is measured from the digit run rather
        // than read from the stored value. A valid result stores that width and the detected type;
        // otherwise both properties are removed.
        if (getContentType() != ContentType.Degree) return;
        DegreeContent degree = new DegreeContent(0);
        if (degree.isValid()) {
            setDegreeLength(degree.mCurrentLength);
            setDegreeType(degree.mDegreeType);
        } else {
            removeProperty(pDegreeLength);
            removeProperty(pDegreeType);
        }
    }

    /**
     * 自增内容的类。
     */
    public class DegreeContent {
        /**
         * When the content has no digit the constructor returns early and every field keeps its
         * zero or null default, which isValid detects through mDegreeOffset.
         */
        protected int mCurrentValue;            // 当前的值
        protected int mMaxDegreeValue;        // 最大值
        protected DegreeType mDegreeType;    // 字符递增的方式
        protected String mContentLeft;        // 自增内容左侧的字符串
        protected int mCurrentLength;        // 当前的长度
        protected String mContentRight;        // 自增内容右侧的字符串
        protected int mDegreeOffset;        // 自增偏移量

        /**
         * 自增内容的构造函数。
         */
        public DegreeContent() {
            // Uses the control's current content, offset, length and type.
            this(getContent(), getDegreeOffset(), getDegreeLength(), getDegreeType());
        }

        public DegreeContent(String content) {
            this(content, getDegreeOffset(), getDegreeLength(), getDegreeType());
        }

        /**
         * A length of 0 makes the main constructor measure the digit run itself.
         */
        public DegreeContent(int currentLength) {
            this(getContent(), getDegreeOffset(), currentLength, DegreeType.OnePart);
        }

        /**
         * 自增内容的构造函数。
         *
         * @param content       字符串
         * @param degreeOffset  偏移量
         * @param currentLength 自增部位的长度
         * @param degreeType    自增方式
         */
        public DegreeContent(String content, int degreeOffset, int currentLength, DegreeType degreeType) {
            // 自增排版内容为空时返回
            if (TextUtils.isEmpty(content)) return;
            // Finds the last digit, then up to 9 digits before it. Example "A-12-034kg": i stops
            // on '4' at index 7, j stops on '-' at index 4, so the number starts at l = 5 and
            // reads "034". Digits beyond 9 stay in the left part, and the 9-digit cap keeps
            // parseInt within int range.
            int i = content.length() - 1;
            // 反向遍历到数字，找到自增部位结尾的索引。
            for (; i >= 0 && !Character.isDigit(content.charAt(i)); i--) ;
            if (i < 0) return;
            int j = i - 1;

            // 反向遍历到数字，找到自增部位的索引。没有找到，也不超过自增部位的最大长度时继续向前遍历
            for (; j >= 0 && (i - j < MaxDegreeLength && Character.isDigit(content.charAt(j))); j--) ;
            // 当前值的起始索引
            int l = j + 1;
            // Walks left past whitespace over a run of one repeated separator; a different
            // separator in the run resets char4 to 0. E.g. "12 -- 5" keeps '-', while "12-/5"
            // gives 0; a run reaching the start of the text leaves j below 0.
            char char4 = 0;
            for (; j >= 0; j--) // 跳过空白，查找相同的分隔符
            {
                char c = content.charAt(j);
                switch (c) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        continue;
                    case '#':
                    case '*':
                    case '/':
                    case '-':
                    case '\\':
                    case '_':
                    case '|':
                    case '~':
                    case '\u203b':        // ※ Reference Mark
                    case '\u2014':        // 破折号
                    case '\u2016':        // 双竖线
                    case '\u2225':        // 平行符号
                    case '\uff0a':        // 全角*
                    case '\uff0f':        // 全角/
                    case '\uff3c':        // 全角\
                    case '\uff3f':        // 全角_
                    case '\uff5c':        // 全角|
                    case '\uff5e':        // 全角~
                    case '\uff0d':        // 全角-
                    case '\uff03':        // 全角#
                        if (char4 == 0 || char4 == content.charAt(j)) {
                            char4 = content.charAt(j);
                            continue;
                        }
                        char4 = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            // A separator run with a digit just before it marks BigLeading, as in "A-12-034kg"
            // where '-' follows "12"; any other case is OnePart. In both cases the current value
            // is the trailing number, here 34.
            if (char4 != 0 && j >= 0 && Character.isDigit(content.charAt(j))) // 分隔符前还有数字
            {
                int l2 = j - 1;
                // 反向遍历数字，不超过自增部位的最大长度
                for (; l2 >= 0 && (j - l2 < MaxDegreeLength && Character.isDigit(content.charAt(l2))); l2--) ;

                // 前段数字的起始索引
                int l3 = l2 + 1;
                // 前段数字的结束索引+1
                int i3 = j + 1;
                Integer.parseInt(content.substring(l3, i3));
                this.mCurrentValue = Integer.parseInt(content.substring(l, i + 1));
                this.mMaxDegreeValue = MaxDegreeValue;
                this.mDegreeType = DegreeType.BigLeading;
            } else {
                this.mCurrentValue = Integer.parseInt(content.substring(l, i + 1));
                this.mMaxDegreeValue = MaxDegreeValue;
                this.mDegreeType = DegreeType.OnePart;
            }
            // The left part keeps everything before the number, including any separator and
            // leading number, so "A-12-034kg" splits into "A-12-", 34 and "kg".
            this.mContentLeft = content.substring(0, l);
            // A positive length is capped at 9; 0 or less means the digit run's own width, so
            // "034" gives 3.
            if (currentLength > 0) {
                if (currentLength > MaxDegreeLength) {
                    currentLength = MaxDegreeLength;
                }
            } else {
                currentLength = i - l + 1;
            }
            this.mCurrentLength = currentLength;
            this.mContentRight = content.substring(i + 1);
            // An offset passed as 0 leaves the object invalid, the same as content without a
            // digit.
            this.mDegreeOffset = degreeOffset;
        }

        /**
         * 判断当前的自增变量是否有效。
         *
         * @return true 有效;false 无效
         */
        public boolean isValid() {
            return mDegreeOffset != 0;
        }

        /**
         * 自增排版字符串。
         *
         * @param offset 自增的偏移量
         *
         * @return 自增后的新字符串
         */
        public String step(int offset) {
            // Changes the object itself, so repeated calls add up. Example: value 34, offset 1,
            // step(3) gives 37 after clamping, rebuilt as left part, formatted number and right
            // part.
            this.mCurrentValue = rangeValue(this.mCurrentValue + this.mDegreeOffset * offset);
            return toString();
        }

        /**
         * 获取自增后的完整字符串。
         *
         * @return 字符串
         */
        @Override
        public String toString() {
            if (!isValid()) {
                // Invalid content falls back to Object.toString, the class name and hash, not the
                // original text.
                return super.toString();
            }
            return mContentLeft + getShownDegree() + mContentRight;
        }

        /**
         * 获取自增部位的显示字符串。
         *
         * @return 自增的部位字符串。
         */
        public String getShownDegree() {
            if (!isValid()) {
                return null;
            }
            return DzInteger.toString(this.mCurrentValue, this.mCurrentLength);
        }

        /**
         * 将自增的值限制在有效范围内，超出有效范围使用最大值和最小值代替。
         *
         * @param value 自增的值
         *
         * @return 限制后的值
         */
        protected int rangeValue(int value) {// 数据关联时最小值为0，否则为1
            // Example: without a data file, -2 becomes 1; any value above mMaxDegreeValue,
            // 999999999, becomes that maximum.
            int minValue = getRootContainer().hasDataFile(true) ? 0 : MinDegreeValue;
            if (value > this.mMaxDegreeValue) {
                value = this.mMaxDegreeValue;
            } else if (value < minValue) {
                value = minValue;
            }
            return value;
        }
    }

    /**
     * pContent属性描述符（内容）
     */
    public static final DzProperty pContent = new DzProperty(ContentControl.class, "content", null, 4098);

    /**
     * pContentType属性描述符（内容类型）
     */
    public static final DzProperty pContentType = new DzProperty(ContentControl.class, "contentType", ContentType.values(), ContentType.Input, 4130);

    /**
     * pDegreeOffset属性描述符（字符自增偏移量）
     */
    public static final DzProperty pDegreeOffset = new DzProperty(ContentControl.class, "degreeOffset", 1, 4098);

    /**
     * pDegreeLength属性描述符（字符自增的长度）
     */
    public static final DzProperty pDegreeLength = new DzProperty(ContentControl.class, "degreeLength", 0, 4098);

    /**
     * pDegreeType属性描述符（字符自增）
     */
    public static final DzProperty pDegreeType = new DzProperty(ContentControl.class, "degreeType", DegreeType.values(), DegreeType.OnePart, 2);

    /**
     * pDataColumn属性描述符：数据列
     */
    public static final DzProperty pDataColumn = new DzProperty(ContentControl.class, "dataColumn", 0, 4098);

    /**
     * pDataName属性描述符：数据列名称
     */
    public static final DzProperty pDataName = new DzProperty(ContentControl.class, "dataColumnName;dataName", null, 4098);

    /**
     * pContentId属性描述符：设置当前控件ID
     */
    public static final DzProperty pContentId = new DzProperty(ContentControl.class, "contentId", "", 4098);

    /**
     * pContentInputType属性描述符：输入内容类型
     */
    public static final DzProperty pContentInputType = new DzProperty(ContentControl.class, "contentInputType", ContentInputType.values(), ContentInputType.CITText, 4098);

    /**
     * Each constant carries an int code that value() returns through DzEnum.ValueEnum.
     */
    public enum ContentInputType implements DzEnum.ValueEnum {
        CITText(16777216),
        CITTextChar(android.R.attr.theme),
        CITTextInt(android.R.id.background),
        CITTextFloat(android.R.string.cancel),
        CITScan(33554432),
        CITScanBarcode(33619968),
        CITScanBarcode128(33619969),
        CITScanBarcodeEAN13(33619970),
        CITScanQrcode(33685504),
        CITScanQrcodePDF417(33685505),
        CITScanQrcodeDataMatrix(33685506),
        CITImage(67108864),
        CITImageCamera(67174400),
        CITImagePhoto(67239936);
        private final int mValue;

        ContentInputType(int value) {
            mValue = value;
        }

        @Override
        public int value() {
            return mValue;
        }
    }

    /**
     * 获取控件对应标签的ID值。
     */
    public String getContentId() {
        return getString(pContentId);
    }

    /**
     * 获取输入内容类型。
     */
    public ContentInputType getContentInputType() {
        return getEnum(ContentInputType.values(), pContentInputType);
    }

    /**
     * 设置输入内容类型。
     */
    public boolean setContentInputType(ContentInputType inputType) {
        return setValue(pContentInputType, inputType);
    }

    @Override
    public boolean hasContentId(String contentId) {
        return DzString.equals(getContentId(), contentId);
    }

    @Override
    public boolean hasBindBaseControlById(String contentId) {
        // A control counts as bound when its data name contains the id anywhere, e.g. id "A1"
        // inside data name "[A1]".
        return DzString.contains(getDataName(), contentId);
    }

    @Override
    public String getContentById(String contentId) {
        // Only a non-empty id equal to this control's content id yields the content; every other
        // case gives null.
        if (DzString.isEmpty(contentId)) return null;
        if (hasContentId(contentId)) {
            return getContent();
        } else {
            return null;
        }
    }

    /**
     * 设置对应其他标签内容的ID值。
     */
    public boolean setContentId(String s) {
        // An empty id is refused with false, so an existing id cannot be cleared through this
        // setter.
        if (DzString.isEmpty(s)) return false;
        return setString(pContentId, s);
    }

    public abstract String getEmptyContent();


   /*-----------------------------属性处理-----------------------------*/

    @Override
    protected int[] getForegroundColor(boolean isPrint) {
        EnvironmentManager manager = getEnvironmentManager();
        // Print output uses only opaque white for getAntiColor controls and opaque black
        // otherwise. On screen, Excel-typed controls take the highlight color when highlighting is
        // on; all others use the inherited color.
        if (isPrint) {
            return getAntiColor() ? new int[]{0xFFFFFFFF} : new int[]{0xFF000000};
        }
        if (manager.getDataColumnNameHighlight() && getContentType() == ContentType.Excel) {
            return new int[]{manager.getDataColumnNameHighlightColor()};
        }
        return super.getForegroundColor(false);
    }

    /**
     * 获取数据列，针对于Excel类型
     */
    public int getDataColumn() {
        return getInteger(pDataColumn);
    }

    /**
     * 设置数据列，针对于Excel类型
     *
     * @param value 数据列
     */
    public boolean setDataColumn(int value) {
        return setInteger(pDataColumn, value);
    }

    /**
     * 获取数据列名称
     */
    public String getDataName() {
        return getString(pDataName);
    }

    /**
     * 设置数据列名称
     *
     * @param value 数据列名称
     */
    public boolean setDataName(String value) {
        return setString(pDataName, value);
    }

    public int getRealDataColumn() {
        return getRootContainer().getDataColumn(getDataColumn(), getDataName());
    }

    /**
     * 判断当前内容是否为有效的序号
     */
    public boolean isValidDegree() {
        // True only when the content has a digit and the stored offset is non-zero.
        return new DegreeContent().isValid();
    }

    @Override
    public boolean diffCurrPageNo(int pageNo) {
        // Page 0 leaves the content alone. For other pages a valid Degree content is stepped
        // pageNo times the offset and written back through setString rather than setContent, so
        // updateDegreeInfo is not run; the result is then setString's, not super's.
        boolean ret = super.diffCurrPageNo(pageNo);
        if (pageNo == 0) return ret;

        if (getContentType() != ContentType.Degree) return ret;
        DegreeContent degree = new DegreeContent();
        if (!degree.isValid()) {
            return ret;
        }

        return setString(pContent, degree.step(pageNo));
    }

    public boolean canInputContent() {
        // Excel content can be typed only while no data file is bound; every other type can always
        // be typed.
        boolean ret = true;
        if (getContentType() == ContentType.Excel) {
            if (getRootContainer().hasDataFile(false)) ret = false;
        }
        return ret;
    }

    @Override
    public PageInfo getPageInfo() {
        // Null unless this is a valid Degree; the PageInfo carries the current value, the
        // 999999999 maximum and the digit width.
        if (getContentType() != ContentType.Degree) return null;
        DegreeContent degree = new DegreeContent();
        if (!degree.isValid()) return null;
        return new PageInfo(this, degree.mCurrentValue, degree.mMaxDegreeValue, degree.mCurrentLength);
    }

    @Override
    public void endInit(boolean loading) {
        // After init an offset of 0 is removed from the stored properties, and a non-positive
        // length is re-derived from the content.
        super.endInit(loading);
        if (getDegreeOffset() == 0) removeProperty(pDegreeOffset);
        if (getDegreeLength() <= 0) updateDegreeInfo();
    }

    /**
     * 获取当前控件的描述字符串（附带内容）。
     */
    @Override
    public String toString() {
        return super.toString() + ", " + getContent();
    }

    @Override
    protected void onPropertyChanged(DzProperty prop, Object oldValue, Object newValue, DzProvider.ChangedType changedType) {
        super.onPropertyChanged(prop, oldValue, newValue, changedType);
        // Any change that can alter numbering or data binding asks the root container to recompute
        // page info.
        if (prop == pContentType || prop == pDegreeOffset || prop == pDataColumn || prop == pDataName || prop == pContent) {
            getRootContainer().refreshPageInfo();
        }
        String id = getContentId();
        // When the content changes and this control has an id, each child of the root whose data
        // name contains that id gets dirtyProperty set to pResetCache. The root container must be
        // a LabelControl or the cast throws.
        if (prop == pContent && !DzString.isEmpty(id)) {
            for (BaseControl child : (List<BaseControl>) (List) ((LabelControl) getRootContainer()).getChildren().getItems()) {
                if (child.hasBindBaseControlById(id)) {
                    child.dirtyProperty = pResetCache;
                }
            }
        }
    }

    /**
     * Serial number bounds: at least 1 without a data file, at most 9 digits, and a top value of
     * 999999999, the largest 9-digit number.
     */
    public static final int MinDegreeValue = 1;
    public static final int MaxDegreeLength = 9;
    public static final int MaxDegreeValue = 999999999;
    public static final int MaxDegreeOffset = 999;

}

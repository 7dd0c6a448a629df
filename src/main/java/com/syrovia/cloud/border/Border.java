/*
 * Describes a cloud border entry and the list holding it, mapped to JSON through fastjson
 * annotations. Each BorderInfo keeps names, flags, the server version, a download path and the
 * locally saved version. compareTo reports what changed, and getBorderFullName derives three local
 * file paths from downloadURL, which toString joins. BorderInfos adds a cache format version to
 * the list it inherits.
 */
package com.syrovia.cloud.border;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.common.DzFile;
import com.syrovia.editor.label.manager.FilePathManager;

import java.util.ArrayList;
import java.util.List;

public interface Border {
    /**
     * 边框信息类
     */
    class BorderInfo extends Base.CBase {
        /** 边框名称 */
        @JSONField
        public String borderName;
        /** 边框名称(繁体) */
        @JSONField
        public String borderNameF;
        /** 分组名称 */
        @JSONField
        public String groupName;
        /** 分组名称(繁体) */
        @JSONField
        public String groupNameF;
        /** 当前版本 */
        @JSONField
        public String borderVersion;
        /** 边框文件的下载链接 */
        @JSONField
        public String downloadURL;
        /** 排序序号 */
        @JSONField
        public int sortIndex;
        /** 边框标志 */
        @JSONField
        public int borderFlag;
        /**
         * 是否存在指定的标志
         */
        public boolean hasFlag(int flag) {
            // Tests bits of the mask: with borderFlag 6 (binary 110), flag 2 gives true and flag 1
            // gives false; flag 0 always gives false.
            return (borderFlag & flag) != 0;
        }

        /** 本地保存的边框文件版本 */
        @JSONField
        public String borderVersionL;
        /**
         * 与指定的对象比较内容是否有变化。
         * @param o 待比较的对象。
         */
        @Override
        public Base.CResult compareTo(Base.CBase o) {
            // The first union argument marks a change in any name, group, URL or flag, and the
            // second a change in borderVersion. borderVersionL and sortIndex are not compared. An
            // object of another type counts as BothChanged.
            return o instanceof BorderInfo ? Base.CBase.union(
                    !TextUtils.equals(this.borderName, ((BorderInfo) o).borderName) ||
                    !TextUtils.equals(this.borderNameF, ((BorderInfo) o).borderNameF) ||
                    !TextUtils.equals(this.groupName, ((BorderInfo) o).groupName) ||
                    !TextUtils.equals(this.groupNameF, ((BorderInfo) o).groupNameF) ||
                    !TextUtils.equals(this.downloadURL, ((BorderInfo) o).downloadURL) ||
                    this.borderFlag != ((BorderInfo) o).borderFlag, !TextUtils.equals(this.borderVersion, ((BorderInfo) o).borderVersion)
            ) : Base.CResult.BothChanged;
        }
        /**
         * Empty when downloadURL is empty, otherwise the three paths separated by ", ".
         */
        public String toString(){
            StringBuilder builder = new StringBuilder("");
            List<String> names = getBorderFullName();
            if(names == null){
                return builder.toString();
            }
            for(int i=0;i<names.size();i++){
                String s = names.get(i);
                if(i == 0){
                    builder.append(s);
                }else{
                    builder.append(", ").append(s);
                }
            }
            return builder.toString();
        }
        /**
         * Inserts #1, #2 or #3 between the base name and the extension; for example, path a/, base
         * b and extension .svg give sBorderPath + a_b#1.svg_dtmp. Returns null when downloadURL is
         * empty.
         */
        public List<String> getBorderFullName(){
            if(TextUtils.isEmpty(downloadURL)){
                return null;
            }
            String name1 = DzFile.getFilePath(downloadURL) + DzFile.fileNameWithoutExt(downloadURL) + "#1" + DzFile.getExtName(downloadURL);
            String name2 = DzFile.getFilePath(downloadURL) + DzFile.fileNameWithoutExt(downloadURL) + "#2" + DzFile.getExtName(downloadURL);
            String name3 = DzFile.getFilePath(downloadURL) + DzFile.fileNameWithoutExt(downloadURL) + "#3" + DzFile.getExtName(downloadURL);
            List<String> nameList = new ArrayList<>();
            // Turning each '/' into '_' keeps every file directly under sBorderPath.
            nameList.add(FilePathManager.sBorderPath + name1.replace('/', '_') + "_dtmp");
            nameList.add(FilePathManager.sBorderPath + name2.replace('/', '_') + "_dtmp");
            nameList.add(FilePathManager.sBorderPath + name3.replace('/', '_') + "_dtmp");
            return nameList;
        }
    }

    /**
     * 边框信息列表
     */
    class BorderInfos extends ApiResult.VersionItems<BorderInfo> {
        /** 本地数据版本号 */
        @JSONField
        public String fileVersion;
    }
}

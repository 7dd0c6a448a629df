/*
 * Receives files that other apps share with or open in this app, and files each one by type.
 * onCreate takes the URI from a SEND or VIEW intent and passes it to handleReceivedFile and
 * handleReceivedURL, which resolve it to a local path, unpack ZIP archives on a background thread,
 * and hand each file or directory to handleReceiveFile. That method strips trailing unknown
 * suffixes with getValidFileName and dispatches to the template, data, font or image handler.
 * Those handlers move or copy the file into FilePathManager directories and report through toasts
 * and broadcasts. The activity finishes itself in onResume, so it shows no screen of its own.
 */
package com.syrovia.cloud.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBoolean;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTask;
import com.syrovia.common.DzToast;
import com.syrovia.common.DzUUID;
import com.syrovia.common.ProcessIntent;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ShareServerActivity extends Activity {
    public static final DzLog Log = DzLog.getLog("ShareServerActivity");

    /**
     * Message codes broadcast through piExcelReceived, each sent together with the received file
     * path: success, unparsable file, or a parsed file without content.
     */
    public static final int WhatExcelReceived = 0;
    public static final int WhatExcelReceivedInValidFile = 1;
    public static final int WhatExcelReceivedNoDataFile = 2;

    /**
     * Static and shared by every caller of onReceiveDataFile, including callers outside this
     * activity, so listeners registered on it get every data-file result.
     */
    public static final ProcessIntent piExcelReceived = new ProcessIntent();

    /**
     * Sub-directory of FilePathManager.sBasePath that a received ZIP is unpacked into; the whole
     * directory is deleted after its files are handled.
     */
    private static final String DIR_TEMPORARY = "Temporary";

    private static final String	WDFX = "wdfx";
    private static final String	XLS = "xls";
    private static final String	XLSX = "xlsx";
    private static final String CSV = "csv";
    private static final String	PDF = "pdf";
    private static final String	TTF = "ttf";
    private static final String	TTC = "ttc";
    private static final String	OTF = "otf";
    private static final String	PNG = "png";
    private static final String	JPEG = "jpeg";
    private static final String	JPG = "jpg";
    private static final String NETDATA = "netdata";
    private static final String DPUP = "dpup";
    private static final String ZIP = "zip";
    /**
     * Used only by getValidFileName as the set of dot-separated pieces that end the trimming; the
     * "_dtmp" variants let images that already carry that marker keep it. Adding a type here keeps
     * its suffix, but handleReceiveFile still needs a branch for it.
     */
    private static final String[] supportTypes = new String[]{ WDFX, XLS, XLSX, CSV, PDF, TTF, TTC, OTF, PNG, JPEG, JPG, PNG + "_dtmp", JPEG + "_dtmp", JPG + "_dtmp", NETDATA, DPUP, ZIP};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();
            String action = intent.getAction();

            // A null action shows a generic error and stops; the activity still finishes in
            // onResume.
            if (action == null) {
                DzToast.show(DzResource.getString(R.string.api_error_unknownError));
                return;
            }

            // Any other action returns with no message.
            if (!(action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW))) {
                return;
            }

            // 数据优先取自data，没有时从Intent.EXTRA_STREAM中获取
            Uri uri = intent.getData();
            if (uri == null) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            // EXTRA_STREAM is the usual carrier for SEND, so uri stays null only when neither
            // source is set, and handleReceivedFile then shows the format error.
            handleReceivedFile(uri);
            DzTask.moveTaskToFrontIf(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理接收到的文件数据
     * @param uri 接收到的文件URI
     */
    public static void handleReceivedFile(Uri uri) {
        // A null URI shows a format error toast instead of being resolved.
        if (uri == null) {
            DzToast.show((DzResource.getString(R.string.DzDataController_file_format_error)));
            return;
        }

        // 存在同包名的url时，不处理
        String scanHead = String.format("%s://%s", uri.getScheme(), DzApplication.getPackageInfo().packageName);
        if (DzString.equalsIgnoreCase(scanHead, uri.toString())) {
            return;
        }
        handleReceivedURL(uri);
    }

    /**
     * 处理接收URI数据转换为文件存储路径
     * @param uri 文件uri
     */
    private static void handleReceivedURL(Uri uri) {
        // The file name is cleaned before its extension is checked, so a name such as "a.zip.tmp"
        // is still treated as a ZIP.
        String uriFilePath = DzFile.getUriFilePath(DzApplication.getContext(), uri);
        String fileName = getValidFileName(uriFilePath);
        String fileType = DzFile.getExtName(fileName);
        // Unpacking runs on a new thread and may outlive this activity. If unpacking fails,
        // neither the temporary directory nor the received file is deleted. If the directory
        // cannot be created, nothing happens and no message is shown.
        if (DzString.equalsIgnoreCase(fileType, "." + ZIP)) {
            // 压缩文件处理
            String unZippedPath = FilePathManager.sBasePath + DIR_TEMPORARY;
            if (DzFile.ensureDirExist(unZippedPath)) {
                new Thread(() -> {
                    if (DzFile.unZipFile(uriFilePath, unZippedPath)) {
                        handleReceiveFile(unZippedPath);
                        DzDirectory.delete(unZippedPath);
                        DzFile.delete(uriFilePath);
                    }
                }).start();
            }
        } else {
            // Other files are handled synchronously on the calling thread, and the received path
            // is deleted afterwards whatever the outcome.
            handleReceiveFile(uriFilePath);
            DzFile.delete(uriFilePath);
        }
    }

    /**
     * 处理接收的路径或者目录
     * @param filePath 接收的文件路径或者目录
     */
    private static void handleReceiveFile(String filePath) {
        // Directories are walked recursively, so files in nested folders of an archive are
        // dispatched one by one.
        if (DzDirectory.exists(filePath)) {
            File[] files = DzDirectory.listFiles(filePath);
            for (File file : files) {
                handleReceiveFile(file.getPath());
            }
            return;
        }

        // 去除多余的后缀名后获取后缀名
        String fileName = getValidFileName(filePath);
        // getValidFileName returns null for a path without any dot and an empty string when no
        // piece is supported; both end here with the format error.
        if (DzString.isEmpty(fileName)) {
            DzToast.show((DzResource.getString(R.string.DzDataController_file_format_error)));
            return;
        }
        String fileType = DzFile.getExtName(fileName);
        // The order of checks matters. Templates are matched first. The data check uses the raw
        // path rather than the cleaned name. Fonts and images match only on the cleaned extension.
        if (DzString.equalsIgnoreCase(fileType, "." + WDFX)) {
            // 模板文件处理
            onReceiveTemplateFile(filePath);
        } else if (DzExcel.isSupportedFile(filePath)) {
            // 数据文件处理
            onReceiveDataFile(filePath, false);
        } else if (DzString.equalsIgnoreCase(fileType, "." + TTF) || DzString.equalsIgnoreCase(fileType, "." + OTF) || DzString.equalsIgnoreCase(fileType, "." + TTC)) {
            // 字库文件处理
            onReceiveFontFile(filePath);
        } else if (DzString.equalsIgnoreCase(fileType, "." + PNG)
                || DzString.equalsIgnoreCase(fileType, "." + PNG + "_dtmp")
                || DzString.equalsIgnoreCase(fileType, "." + JPEG)
                || DzString.equalsIgnoreCase(fileType, "." + JPEG + "_dtmp")
                || DzString.equalsIgnoreCase(fileType, "." + JPG)
                || DzString.equalsIgnoreCase(fileType, "." + JPG + "_dtmp")
        ) {
            // 图片文件处理
            onReceiveImageFile(filePath);
        } else {
            DzToast.show((DzResource.getString(R.string.DzDataController_file_format_error)));
        }
    }

    /**
     * 模板文件 wdfx：设定 templateID 后以该 ID 作为新文件名保存
     * @param filePath 模板路径
     */
    private static void onReceiveTemplateFile(String filePath) {
        if (!DzFile.exists(filePath)) {
            DzToast.show("文件不存在");
            return;
        }

        // The template id falls back in order: a valid UUID taken from the path, then the file's
        // templateID element, then a freshly generated UUID.
        String templateId = DzUUID.getValidUUID(filePath);
        if (DzString.isEmpty(templateId)) {
            templateId = DzUUID.getValidUUID(getPropertyValue(filePath, "templateID"));
        }
        if (DzString.isEmpty(templateId)) {
            templateId = DzUUID.NewUUID();
        }

        // 设置模板文件ID
        boolean rtnValue = setPropertyValue(filePath, "templateID", templateId);
        if (rtnValue) {
            // Receiving a template with the same id replaces the earlier copy, because any
            // existing file at that path is deleted first.
            String newFilePath = FilePathManager.sLocalPath + templateId + ".wdfx";
            if (DzFile.exists(newFilePath)) {
                DzFile.delete(newFilePath);
            }
            // 移动接收到的文件
            if (DzFile.move(filePath, newFilePath)) {
                // 文件解析，判断文件是否有效
                LabelControl label = LabelControl.load(newFilePath, new EnvironmentManager(false));
                // The label must both load and save; otherwise the moved file stays under the new
                // name and only a failure toast is shown.
                if (label != null && label.save()) {
                    onValidFile(newFilePath);
                } else {
                    DzToast.show("文件解析失败");
                }
            } else {
                DzToast.show("接收文件失败");
            }
        } else {
            DzToast.show("文件格式化失败");
        }
    }

    /**
     * 处理接收的数据文件
     * @param filePath 数据文件路径
     */
    public static void onReceiveDataFile(String filePath, boolean bIgnoreTemplate) {
        // The switch comes from a string resource parsed as a boolean. When it is false, the file
        // is only copied and success is reported without any parsing.
        if (DzBoolean.valueOf(DzResource.getString(R.string.parse_data_file_when_received))) {
            // 解析数据文件，如果数据文件有效，则发消息通知界面更新，并弹一个提示框来提示接收成功
            // 否则，弹一个toast说数据文件无效
            DataInfo data = null;
            data = LabelControl.loadData(filePath, bIgnoreTemplate);
            if ((data != null) && (data.mExcel != null)) {
                if (data.mExcel.hasContent()) {
                    DzToast.show(R.string.msg_data_file_excel_success);
                    piExcelReceived.sendBroadcast(WhatExcelReceived, filePath);
                } else {
                    DzToast.show(R.string.msg_data_file_no_data);
                    piExcelReceived.sendBroadcast(WhatExcelReceivedNoDataFile, filePath);
                }
            } else {
                DzToast.show(R.string.msg_data_file_invalid);
                piExcelReceived.sendBroadcast(WhatExcelReceivedInValidFile, filePath);
            }
        } else {
            // The copy keeps the received file name in the data directory. The broadcast still
            // carries the original path, not the copy. A failed copy produces neither a toast nor
            // a broadcast.
            String newFilePath = FilePathManager.sDataPath + DzFile.getFileName(filePath);
            if (DzFile.copy(filePath, newFilePath)) {
                DzToast.show(R.string.msg_data_file_excel_success);
                piExcelReceived.sendBroadcast(WhatExcelReceived, filePath);
            }
        }
    }

    /**
     * 字体： ttf/otf/ttc
     * @param filePath 接收的文件路径
     */
    private static void onReceiveFontFile(String filePath) {
        // The extension comes from the cleaned name, so a trailing unknown suffix is not kept in
        // the font directory. Any file already at the target is deleted so the move can replace
        // it.
        String newFilePath = FilePathManager.sFontPath + DzFile.fileNameWithoutExt(filePath) + DzFile.getExtName(getValidFileName(filePath));
        DzFile.delete(newFilePath);
        if (DzFile.move(filePath, newFilePath)) {
            // 成功接收字体文件，需要更新字体信息、通知界面更新以及Toast提示
            FontManager.refreshFontInfos(new FontManager.OnRefreshFontCallback() {
                @Override
                public void onSuccess(int iCode) {
                    DzToast.hide();
                    DzToast.show(DzResource.getString(R.string.DzDataController_font_file_received));
                }

                @Override
                public void onFailed() {
                }
            });
            // This broadcast is sent right after the refresh is started, without waiting for the
            // callback. onFailed shows nothing.
            FontManager.piFontChanged.sendBroadcast(FontManager.WhatFontList);
        }
    }

        /**
         * 处理接收到的图片数据
         * @param filePath 图片路径
         */
    private static void onReceiveImageFile(String filePath) {
        // Images are moved into the local directory with a name that carries "_dtmp". The check
        // looks at the whole path, so "_dtmp" anywhere in it keeps the name unchanged. A missing
        // file is ignored silently.
        if (DzFile.exists(filePath)) {
            String newFilePath = FilePathManager.sLocalPath + DzFile.getFileName(filePath);
            if (DzString.contains(filePath, "_dtmp")) {
                DzFile.move(filePath, newFilePath);
            } else {
                newFilePath += "_dtmp";
                DzFile.move(filePath, newFilePath);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing on the first resume closes the activity right after onCreate has dispatched
        // the file.
        finish();
    }


    /**
     * 去除路径末尾不支持的多余后缀名
     * @param filePath 文件路径
     * @return 去除多余后缀名后的路径
     */
    private static String getValidFileName(String filePath) {
        String fileName = null;
        // Null or empty input returns null, as does a path with no dot, because fileName is only
        // set inside the branch below.
        if (DzString.isEmpty(filePath)) {
            return fileName;
        }

        if (DzString.contains(filePath, ".")) {
            // 从末尾开始去除不支持的后缀名，直到遇到支持的类型
            List<String> strings = DzArrayList.getList(DzString.split(filePath, "."));
            // The loop reads from a copy so that removing pieces from strings does not shift the
            // indices still to be visited. If the pieces are "report", "xlsx" and "part", then
            // "part" is removed, the loop stops at "xlsx", and the result is "report.xlsx".
            List strings1 = new ArrayList(strings);
            for (int i = strings1.size() - 1; i >= 0; i--) {
                String temp = (String) strings1.get(i);
                boolean supported = false;
                for (String type : supportTypes) {
                    if (DzString.equalsIgnoreCase(type, temp)) {
                        supported = true;
                        break;
                    }
                }
                if (supported) {
                    break;
                }
                strings.remove(temp);
            }
            // The remaining pieces are re-joined with dots; when every piece is removed the result
            // is an empty string.
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < strings.size(); i++) {
                if (i == strings.size() - 1) {
                    sb.append(strings.get(i));
                } else {
                    sb.append(strings.get(i)).append(".");
                }
            }
            fileName = sb.toString();
        }
        return fileName;
    }

    /**
     * 标签文件有效
     */
    private static void onValidFile(String filePath) {
        // Listeners are notified only if the file exists at the given path: first the
        // opened-labels record, then the local label list.
        if (!DzFile.exists(filePath)) {
            return;
        }

        // 更新标签信息
        OpenedLabels.onLabelOpened(filePath);

        // 通知本地数据更新
        LabelsManager.sLocalLabels.onLabelChanged(filePath);
    }

    /**
     * 创建不解析外部实体的 DocumentBuilderFactory
     */
    private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
        // External general and parameter entities are turned off. A parser that rejects either
        // feature leaves it at its default, and the factory is still returned.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            // 解析器不支持该特性时忽略
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // 解析器不支持该特性时忽略
        }
        return factory;
    }

    /**
     * 获取wdfx、xml等文件中的Property标签下的值
     * @param filePath  文件信息
     * @param propertyName 属性名
     */
    private static String getPropertyValue(String filePath, String propertyName) {
        // The result is an empty string when the file is missing, parsing fails or no element has
        // that tag. Otherwise it is the text of the first matching element anywhere in the
        // document.
        if (!DzFile.exists(filePath)) {
            return "";
        }

        String propertyValue = "";
        try (FileInputStream sfs = new FileInputStream(filePath)) {
            DocumentBuilder builder=newSafeDocumentBuilderFactory().newDocumentBuilder();
            Document doc=builder.parse(sfs);
            Node node = doc.getElementsByTagName(propertyName).item(0);
            if (node != null) {
                propertyValue = node.getTextContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return propertyValue;
    }
    /**
     * 设置wdfx、xml等文件中的Property标签下的值
     * @param filePath  文件信息
     * @param propertyName 属性名
     * @param propertyText 属性值
     */
    private static boolean setPropertyValue(String filePath, String propertyName, String propertyText) {
        // The document is parsed in full and then written back over the same path as UTF-8. If no
        // element has the tag, setTextContent throws on the null node, the exception is caught and
        // false is returned, which onReceiveTemplateFile reports as a formatting failure.
        if (!DzFile.exists(filePath)) {
            return false;
        }
        try (FileInputStream sfs = new FileInputStream(filePath)) {
            DocumentBuilder builder=newSafeDocumentBuilderFactory().newDocumentBuilder();
            Document doc=builder.parse(sfs);
            Node node = doc.getElementsByTagName(propertyName).item(0);
            node.setTextContent(propertyText);
            TransformerFactory transformerFactory=TransformerFactory.newInstance();
            Transformer transformer=transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
            DOMSource source=new DOMSource(doc);
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                StreamResult result=new StreamResult(out);
                transformer.transform(source, result);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

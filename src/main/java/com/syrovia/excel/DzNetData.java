/*
 * Builds a one-sheet workbook from JSON fetched over HTTP. A .netData file is parsed into
 * NetDataInfo, and its host is requested with a GET on a worker thread while loadFile waits on a
 * latch. parseData walks the key path into the reply and yields an array of elements. getTextList
 * turns the object elements into a header row plus value rows, and saveToDzedc wraps them in a
 * DzExcel sheet. Any failure along the way yields null instead of an exception. The
 * HttpURLConnection field is written by getInputStream and disconnected by requestData, so those
 * two calls run as a pair.
 */
package com.syrovia.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * 网络数据加载器
 */
public class DzNetData {

    public static final DzLog Log = DzLog.getLog("DzNetData");

    // 支持的文件类型
    public static final String[] SupportedExtNames = { //
            ".netData"//
    };

    // 判断指定的文件类型是否支持加载
    public static boolean isSupportedExtName(String extName) {
        return DzExcel.isSupportedExtName(extName, SupportedExtNames);
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public static DzExcel loadFile(String path, String imagePath) {
        // Each call builds a fresh loader, so the connection field is not shared between two
        // static loads.
        return new DzNetData(imagePath).loadFile(path);
    }

    // 新建一个加载器
    protected DzNetData(String imagePath) {
        mImagePath = DzFile.getSafePath(imagePath);
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public DzExcel loadFile(String path) {
        // An empty or unreadable file, JSON that NetDataInfo can't parse, or a host without an
        // http prefix all end the load with null before any request is made.
        String netDataStr = DzFile.loadString(path);
        if (DzString.isEmpty(netDataStr)) return null;
        NetDataInfo netDataInfo = NetDataInfo.parse(netDataStr);
        if (netDataInfo != null) {
            String requestHost = netDataInfo.getNetDataHost();
            if (!DzString.startsWith(requestHost, "http") && !DzString.startsWith(requestHost, "https")) {
                return null;
            }
            // The GET runs on its own thread while this thread blocks until the latch counts down,
            // so the method stays synchronous. Android rejects network I/O on the main thread, and
            // this keeps the call off it.
            CountDownLatch countDown = new CountDownLatch(1);
            // A one-element array lets the lambda hand its result back, since captured locals must
            // be effectively final.
            String[] requestStrResult = new String[1];
            new Thread(() -> {
                requestStrResult[0] = requestData(requestHost);
                countDown.countDown();
            }).start();

            // If the wait is interrupted, the error is printed and the result slot is used as it
            // stands, possibly still null.
            try {
                countDown.await();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // A null or unmatched reply makes parseData return null, and saveToDzedc then returns
            // null too.
            return saveToDzedc(path, parseData(requestStrResult[0], netDataInfo.getNetDataMap()));
        }
        return null;
    }

    /**
     * Reads the whole reply as UTF-8 and joins the lines with their terminators removed. When
     * getInputStream gives null, building the reader throws and the outer catch leads to null. A
     * read error also gives null.
     */
    private String requestData(String netUrl) {
        InputStream inputStream = getInputStream(netUrl);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = "";
            StringBuilder result = new StringBuilder();
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            httpURLConnection.disconnect();
            return result.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        return null;
    }

    /**
     * Set by getInputStream and used by requestData to disconnect. It holds only the latest
     * request, so one instance should run one request at a time.
     */
    private HttpURLConnection httpURLConnection;

    /**
     * Only an HTTP 200 response yields a stream. Other status codes, a malformed URL or an I/O
     * error give null. The connect and read timeouts are both set, at 3000 ms.
     */
    private InputStream getInputStream(String url) {
        try {
            URL uri = new URL(url);
            try {
                httpURLConnection = (HttpURLConnection) uri.openConnection();
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.setRequestMethod("GET");
                if (httpURLConnection.getResponseCode() == 200) {
                    return httpURLConnection.getInputStream();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Splits netDataMap into keys with DzString.split and walks them: every key but the last steps
     * into a nested object, and the last key selects the value. Example: keys data and list on
     * {"data":{"list":[{"a":1},{"a":2}]}} return the two objects. A missing step makes the next
     * lookup throw, and the catch turns that into null.
     */
    private Object[] parseData(String requestStrResult, String netDataMap) {
        if (DzString.isEmpty(netDataMap)) return null;
        try {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(requestStrResult);
            if (jsonObject == null) return null;
            String[] keys = DzString.split(netDataMap);
            if (keys == null) return null;
            Object result = null;
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (i < keys.length - 1) {
                    jsonObject = jsonObject.getJSONObject(key);
                    continue;
                }
                result = jsonObject.get(key);
                // An object becomes a one-element array, and an array yields its elements.
                if (result instanceof JSONObject) {
                    return new Object[]{result};
                } else if (result instanceof JSONArray) {
                    return ((JSONArray) result).toArray();
                } else if (result instanceof String) {
                    // A string that is itself JSON text, judged only by its first and last
                    // characters, is parsed the same way. Any other string, like a number or
                    // boolean, falls through to null.
                    String str = (String) result;
                    if (DzString.startsWith(str, "{") && DzString.endsWith(str, "}")) {
                        return new Object[]{(JSONObject) JSONObject.parse(str)};
                    } else if (DzString.startsWith(str, "[") && DzString.endsWith(str, "]")) {
                        return ((JSONArray) JSONArray.parse(str)).toArray();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs at least a header row. A sheet named Sheet1 with id 1 becomes the workbook's only
     * sheet before endLoad(false) finishes it.
     */
    private DzExcel saveToDzedc(String path, Object[] datas) {
        List<List<String>> cellTexts = getTextList(datas);
        if (cellTexts == null || cellTexts.size() == 0) return null;
        DzExcel dzExcel = new DzExcel();
        beginLoad(dzExcel, path);
        DzExcel.DzSheet dzSheet = dzExcel.onSheet("Sheet1", "1");
        loadSheet(dzSheet, cellTexts);

        List<DzExcel.DzSheet> dzSheets = new ArrayList<DzExcel.DzSheet>();
        dzSheets.add(dzSheet);
        dzExcel.listSheets = dzSheets;
        dzExcel.endLoad(false);
        // 初始化文件夹
        String preferencesName = DzResource.getString(R.string.DzCommon_app_path);
        // If the external files directory for the app path string is unavailable, the built
        // workbook is dropped and null is returned.
        File dataDir = DzApplication.getContext().getExternalFilesDir(preferencesName);
        if (dataDir == null) return null;
        // 确保数据文件夹存在
        String strAppData = DzFile.getSafePath(dataDir.getAbsolutePath());
        // Creates a Data folder under that directory; nothing else in this method writes there.
        DzFile.ensureDirExist(DzFile.getSafePath(strAppData + "Data"));
        return dzExcel;
    }

    /**
     * Row 0 is the header list, and row k holds the values of the k-th object element in header
     * order; non-object elements are skipped. Cells
     * are filled column by column: the first header creates each row, and later headers extend it.
     * Missing keys become "". Example: [{a:1,b:2},{b:3}] gives [[a,b],[1,2],["",3]]. An empty
     * header list yields an empty list, which saveToDzedc treats as failure.
     */
    private List<List<String>> getTextList(Object[] datas) {
        if (datas == null || datas.length == 0) return null;
        List<List<String>> cellTexts = new ArrayList<List<String>>();
        List<String> headerList = getHeaderList(datas);
        if (headerList == null || headerList.size() == 0) return cellTexts;
        cellTexts.add(headerList);
        for (int i = 0; i < headerList.size(); i++) {
            String header = headerList.get(i);
            // row restarts for each header, so the k-th object lands in row k in every column.
            // Non-object elements don't advance it.
            int row = 0;
            for (int j = 0; j < datas.length; j++) {
                Object data = datas[j];
                if (data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    String text = jsonObject.getString(header);
                    if (DzString.isEmpty(text)) text = "";
                    // The pre-increment steps past the header row, so the first object goes to row
                    // 1.
                    if (cellTexts.size() > ++row) {
                        cellTexts.get(row).add(text);
                    } else {
                        List<String> tempList = new ArrayList<String>();
                        tempList.add(text);
                        cellTexts.add(tempList);
                    }
                }
            }
        }
        return cellTexts;
    }

    /**
     * Collects the union of keys across object elements, each key once, in first-seen order as
     * each object's keySet yields them. Example: {a,b} then {b,c} gives a, b, c. With no object
     * elements the list is empty.
     */
    private List<String> getHeaderList(Object[] datas) {
        if (datas == null || datas.length == 0) return null;
        List<String> headers = new ArrayList<String>();
        for (Object data : datas) {
            if (data instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) data;
                Set<String> keys = jsonObject.keySet();
                for (String key : keys) {
                    if (headers.contains(key)) continue;
                    headers.add(key);
                }
            }
        }
        return headers;
    }

    private void beginLoad(DzExcel dzExcel, String path) {
        dzExcel.version = "1.1";
        dzExcel.fileName = DzFile.getFileName(path);
        dzExcel.fileType = DzExcel.Type.NETDATA;
        // lastModified takes the load time, not the .netData file's timestamp.
        dzExcel.lastModified = System.currentTimeMillis();
    }

    /**
     * Bounds are 1-based and include the header row: 3 headers and 2 objects give colEnd 3 and
     * rowEnd 3. cellTexts must hold at least the header row.
     */
    private void loadSheet(DzExcel.DzSheet dzSheet, List<List<String>> cellTexts) {
        dzSheet.cellTexts = cellTexts;
        dzSheet.colStart = 1;
        dzSheet.rowStart = 1;
        dzSheet.colEnd = cellTexts.get(0).size();
        dzSheet.rowEnd = cellTexts.size();
    }

    // 图片所在目录
    protected final String mImagePath;

}

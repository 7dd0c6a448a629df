/*
 * Plain holder of an OCR response that is filled through setters. errorCode 0 means no error. The
 * two predicates sort non-zero codes into token errors and all others.
 */
package com.syrovia.cloud.ocr.model;

/**
 * OCR 识别请求的结果：出错时为错误码和错误信息，成功时为服务返回的 JSON 原文。
 */
public class OcrResult {
    /** 服务返回的鉴权信息无效、鉴权信息过期的错误码 */
    public static final int ErrorCode_InvalidToken = 110;
    public static final int ErrorCode_TokenExpired = 111;

    private int errorCode;
    private String errorMsg;
    private String logId;
    private String jsonRes;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public void setJsonRes(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }

    /**
     * 110 and 111 both count as token errors here.
     */
    public boolean isInvalidTokenError() {
        return errorCode == ErrorCode_InvalidToken || errorCode == ErrorCode_TokenExpired;
    }

    /**
     * Any non-zero code that is not a token error counts as a parse error. For example, 111 gives
     * false, 216 gives true and 0 gives false.
     */
    public boolean isParseError() {
        return errorCode != 0 && !isInvalidTokenError();
    }
}

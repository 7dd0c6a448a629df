/*
 * A checked exception for OCR service failures that carries a numeric error code and the bare
 * message. Constructors that take a code build the Throwable message as "[code] message", so code
 * 283505 with "bad data" gives "[283505] bad data". getCause is overridden to return this class's
 * own field.
 */
package com.syrovia.cloud.ocr.model;

/**
 * ocr服务异常
 **/
public class OcrError extends Exception {

    public interface ErrorCode {

        int SERVICE_DATA_ERROR = 283505;
    }

    protected int          errorCode;
    protected String       errorMessage;
    /**
     * This field is separate from Throwable's own cause. Only the three-argument constructor
     * assigns it, so getCause returns null for every other constructor.
     */
    protected Throwable    cause;

    public OcrError() {
    }

    public OcrError(int errorCode, String errorMessage) {
        super(generateMessage(errorCode, errorMessage));
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public OcrError(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public OcrError(int errorCode, String errorMessage, Throwable cause) {
        super(generateMessage(errorCode, errorMessage), cause);
        this.cause = cause;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    private static String generateMessage(int status, String errorMessage) {
        return "[" + status + "] " + errorMessage;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

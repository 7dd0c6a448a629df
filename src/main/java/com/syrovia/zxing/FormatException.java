package com.syrovia.zxing;

/**
 * Thrown when a barcode was successfully detected and decoded, but
 * was not returned because its format is unsupported.
 */
public final class FormatException extends ReaderException {

  private static final long serialVersionUID = -7794597337138478602L;

  /**
   * Shared instance with no stack trace. It is returned whenever isStackTrace is false, avoiding a
   * new exception per failed decode.
   */
  private static final FormatException INSTANCE = new FormatException();
  static {
    INSTANCE.setStackTrace(NO_TRACE);
  }

  private FormatException() {
    // do nothing
  }

  private FormatException(Throwable cause) {
    super(cause);
  }

  public static FormatException getFormatInstance() {
    return isStackTrace ? new FormatException() : INSTANCE;
  }

  public static FormatException getFormatInstance(Throwable cause) {
    // When the shared instance is returned, the cause is not attached.
    return isStackTrace ? new FormatException(cause) : INSTANCE;
  }

}

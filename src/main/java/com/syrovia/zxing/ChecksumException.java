package com.syrovia.zxing;

/**
 * Thrown when a barcode was successfully detected and decoded, but
 * was not returned because its checksum feature failed.
 */
public final class ChecksumException extends ReaderException {

  private static final long serialVersionUID = -4810558303144756409L;

  /**
   * Shared instance with no stack trace. It is returned whenever isStackTrace is false, avoiding a
   * new exception per failed decode.
   */
  private static final ChecksumException INSTANCE = new ChecksumException();
  static {
    INSTANCE.setStackTrace(NO_TRACE);
  }

  private ChecksumException() {
    // do nothing
  }

  private ChecksumException(Throwable cause) {
    super(cause);
  }

  public static ChecksumException getChecksumInstance() {
    return isStackTrace ? new ChecksumException() : INSTANCE;
  }

  public static ChecksumException getChecksumInstance(Throwable cause) {
    // When the shared instance is returned, the cause is not attached.
    return isStackTrace ? new ChecksumException(cause) : INSTANCE;
  }

}

package com.syrovia.printer;

/**
 * 高层位图打印命令对象，见{@link IDzPrinter#print(IAtBitmap, android.os.Bundle)}。
 */
public interface IAtBitmap {
}

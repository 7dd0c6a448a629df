package com.syrovia.printer;

/**
 * 高层ESC/POS打印命令对象，见{@link IDzPrinter#print(IAtESCPOS, android.os.Bundle)}。
 */
public interface IAtESCPOS {
}

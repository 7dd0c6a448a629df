/*
 * Wraps text by inserting explicit line breaks wherever the running per-character width would pass
 * the view's content width. setAdaptiveText sets the raw text, then adaptiveText measures it with
 * the view's own Paint and width, and the broken text replaces the raw one.
 */
package com.syrovia.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifyTextView extends AppCompatTextView {
    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdaptiveText(String text){
        setText(text);//Set the raw text first so it can be read back and measured
        setText(adaptiveText(this));
    }
    private String adaptiveText(TextView tv) {
        String text = tv.getText().toString();
        Paint paint = tv.getPaint();
        // Uses the current laid-out width, so results depend on the view having been measured;
        // with a width of 0 each character lands on its own line.
        float width = tv.getWidth()-tv.getPaddingLeft()-tv.getPaddingRight();
        // Carriage returns are dropped so CRLF input splits on \n alone; split also discards
        // trailing empty lines.
        String []strArray = text.replaceAll("\r", "").split("\n");
        StringBuilder stringBuilder = new StringBuilder();
        for(String str : strArray){
            if(paint.measureText(str) <= width){
                stringBuilder.append(str);
            }else {
                float textHeight = 0;
                // With width 100 and 30 px characters, abcd reaches 120 at d, so a newline is
                // appended and i steps back to retry d on a fresh line, giving abc then d.
                for (int i = 0; i != str.length(); i++) {
                    char c = str.charAt(i);
                    float charWidth = paint.measureText(String.valueOf(c));
                    textHeight += charWidth;
                    // a char that is wider than the whole line still takes a line of its own
                    if (textHeight <= width || textHeight == charWidth) {
                        stringBuilder.append(c);
                    } else {
                        stringBuilder.append("\n");
                        i -= 1;
                        textHeight = 0;
                    }
                }
            }
            // keep the original line breaks
            stringBuilder.append("\n");
        }
        // Drops the newline added after the last line; empty text comes back as an empty string.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }
}

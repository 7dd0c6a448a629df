package com.syrovia.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpDecodeTest {
    @Test
    public void t() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            System.out.println("DEBUG compress=" + bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        System.out.println("DEBUG len=" + b.length + " head=" + (b[1] & 0xff) + (char) b[1] + (char) b[2] + (char) b[3]);
        System.out.println("DEBUG decodeFile=" + BitmapFactory.decodeFile(file.getAbsolutePath()));
        System.out.println("DEBUG decodeBytes=" + BitmapFactory.decodeByteArray(b, 0, b.length));
        System.out.println("DEBUG dz=" + com.syrovia.common.DzBitmap.loadFile(file.getAbsolutePath()));
    }
}

/*
 * Runs as a single Robolectric test that starts one app screen and reports what it shows. It
 * starts CloudServer over a data folder and makes a bonded Bluetooth printer backed by
 * StandInPrinter. It then builds the chosen activity and advances the main looper for the
 * requested time. printTexts prints every visible, non-empty TextView in depth-first order.
 * savePng renders the activity window and, if a dialog is still showing, a dim layer with that
 * dialog on top. The system properties cloud.data, screen, seconds and png steer these steps.
 */
package com.syrovia.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.printerstub.StandInPrinter;
import com.syrovia.view.DzSplashActivity;
import com.syrovia.yinlifun.base.MyMainActivity;
import com.syrovia.yinlifun.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The start command (see README): does the host's part and no more. It brings up the stand-ins
 * (the cloud server on this machine, a paired stand-in printer), starts one screen the way Android
 * starts it (the launcher by default, or -Dscreen=CLASS), lets it run for -Dseconds, prints the
 * texts it shows and saves a PNG of it (-Dpng, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        // The Robolectric application serves every step below: its resources give the cloud URL
        // and its package manager gives the launcher intent.
        Application app = RuntimeEnvironment.getApplication();
        // Defaults to target/cloud-data, resolved against the working directory. mkdirs just
        // returns false when the folder already exists, so later runs reuse earlier data.
        File data = new File(System.getProperty("cloud.data", "target/cloud-data")).getAbsoluteFile();
        data.mkdirs();
        // The server must be running and seeded from src/main/assets before any activity is built,
        // so screens that reach the cloud URL during start-up find it.
        CloudServer.start(app.getString(R.string.cloud_url), data).seedFromAppAssets(new File("src/main/assets"));
        // Pairing also comes before any activity is built, because a screen may look up bonded
        // devices while it starts.
        pairStandInPrinter(app);

        // An empty value selects the launcher entry; any other value must be the fully qualified
        // name of an Activity class in this app.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, screen);
        // asSubclass throws ClassCastException when the named class is not an Activity, so a wrong
        // -Dscreen fails here rather than inside Robolectric.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Main and splash screens start on their own; every other named screen is preceded by a
        // full MainActivity setup.
        if (!screen.isEmpty() && !MyMainActivity.class.isAssignableFrom(cls) && !DzSplashActivity.class.isAssignableFrom(cls)) {
            // The app opens its other screens from the main screen, whose start-up starts the
            // managers they wait for (the editor's logo list); the agreement was accepted before.
            Robolectric.buildActivity(MainActivity.class).setup();
            // Clicking the positive button accepts the agreement when it does show, so the main
            // screen finishes its start-up as on a later run.
            AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
            if (agreement != null && agreement.isShowing()) agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the work posted by MainActivity's start-up and by the click before the
            // target screen is built.
            shadowOf(Looper.getMainLooper()).idle();
            // Clearing the dialog record means that the dialog check after the run sees only
            // dialogs opened by the target screen.
            ShadowDialog.reset();
        }
        // setup drives create, start, post-create, resume and the first layout, and the intent
        // becomes the activity's own intent.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Time is simulated: the loop advances the main looper in 100 ms steps, so the default of
        // 5 seconds gives 50 steps.
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives background threads, such as the server's or the
            // printer's, time to post results for the next looper step; 50 steps cost about one
            // real second.
            Thread.sleep(20);
        }
        // Read after the run, so a screen that moved on during the run reports the component it
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        View root = activity.getWindow().getDecorView();
        // "(finishing)" marks a screen that closed itself during the run.
        System.out.println("== screen: " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root, "");
        // The latest dialog may already be dismissed, which is why only a showing one is printed
        // and drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            printTexts(dialog.getWindow().getDecorView(), "");
            // root now points at the dialog window, so savePng draws it over the screen.
            root = dialog.getWindow().getDecorView();
        }
        if (next != null) System.out.println("== starts: " + next.getComponent());
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        // The activity window always forms the background; root decides whether a dialog layer
        // goes on top of it.
        savePng(activity.getWindow().getDecorView(), root, png);
        System.out.println("== saved " + png);
    }

    /** A bonded printer under Robolectric's Bluetooth shadows, with the stand-in behind its socket. */
    private static void pairStandInPrinter(Application app) throws Exception {
        // Granted first: on newer API levels, the Bluetooth calls made by the app need
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(StandInPrinter.ADDRESS);
        shadowOf(device).setName(StandInPrinter.NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this device, so any lookup of bonded devices in the app finds
        // just the printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
        // The socket's shadow streams are wired to StandInPrinter: it reads what the app writes
        // through the output sink and answers through the input feeder.
        new StandInPrinter().start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE hides its whole subtree, and indent
     * is passed down unchanged, so every line gets the caller's prefix.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    private static void savePng(View screen, View top, File file) throws Exception {
        // Both sides are clamped to at least 1 because createBitmap rejects zero sizes, which a
        // window that was never laid out would have.
        int w = Math.max(1, screen.getWidth()), h = Math.max(1, screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (top != screen) {
            canvas.drawColor(0x80000000); // the dim behind a dialog, which is drawn centred
            // Centring example: a 1080-pixel-wide screen with a 900-pixel-wide dialog shifts the
            // drawing right by 90 pixels.
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // getParentFile is non-null because the path is absolute, and mkdirs creates target/ on
        // the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Runs the app under Robolectric with native graphics against locally started sync servers. The
 * start test starts the servers, binds ImportExportService, builds Start through its lifecycle and
 * lets background work deliver. It then prints every visible non-empty text and saves PNG
 * screenshots of the window and of any shown dialog. startServers and bindImportService are static
 * so other tests reuse them, and the servers field is shared by every caller in the JVM.
 */
package de.brarovo.Kochbuch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import de.brarovo.Kochbuch.activity.Start;
import de.brarovo.Kochbuch.service.import_export.ImportExportService;
import stubs.KochbuchServers;

/**
 * The app's host for the README's start command: with the stand-in servers of stubs/ running,
 * creates KochbuchApplication, launches Start as Android would, prints what the screen shows and
 * writes screenshots under target/. Also the test helpers that do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static KochbuchServers servers;

    /** Starts the stand-in sync and feedback servers once for this JVM. */
    public static synchronized KochbuchServers startServers(KochbuchServers instance) throws Exception {
        // A later call stops the instance held so far, so the field keeps just the newest one, and
        // the old one is stopped before the new one starts on the same address and port.
        if (servers != null)
            servers.stop();
        servers = instance;
        servers.start("127.0.0.1", 443, new File("stubs/server.p12"));
        return servers;
    }

    /** Android binds a started activity's services; Robolectric needs the binder handed in. */
    public static ImportExportService bindImportService() {
        ImportExportService service = Robolectric.setupService(ImportExportService.class);
        // Later bindService calls for this component name receive the binder from onBind(null), so
        // the app talks to the same service object that the test holds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ImportExportService.class), service.onBind(null));
        return service;
    }

    /**
     * Recurses through the tree with the same indent at every depth. A view that is not VISIBLE is
     * skipped together with all its children, and empty texts are left out.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    private static void screenshot(View root, File file) throws Exception {
        // createBitmap rejects a zero width or height, so a view that has not been laid out yet
        // gets a 1 by 1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        startServers(new KochbuchServers(new File("target/stub-data")));
        bindImportService();
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        // Idle, wait, idle: the first pass runs what setup posted, the sleep gives background
        // threads time to post their results, and the second pass delivers those results before
        // the screen is read.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("== " + start.getTitle() + " ==");
        print(start.getWindow().getDecorView(), "  ");
        new File("target").mkdirs();
        screenshot(start.getWindow().getDecorView(), new File("target/start-screen.png"));
        // Every dialog fragment whose dialog has been created is printed; with more than one, each
        // screenshot overwrites the same file.
        for (Fragment fragment : ((FragmentActivity) start).getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                System.out.println("== dialog ==");
                print(dialog.getWindow().getDecorView(), "  ");
                screenshot(dialog.getWindow().getDecorView(), new File("target/start-dialog.png"));
            }
        servers.stop();
    }
}

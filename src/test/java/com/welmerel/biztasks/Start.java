/*
 * Runs the app against local fake servers and prints what it shows. It points the Google Tasks
 * root URL preference at a started local server, starts a ToodleDo server with one user, adds a
 * Google account and launches the app through Host. Each window, bottom first, has its visible
 * texts printed and is drawn onto one screen-sized bitmap, which is then saved as a PNG.
 */
package com.welmerel.biztasks;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.tasks.server.GoogleTasksServer;
import com.toodledo.api.ToodleDoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): starts the local Google Tasks and ToodleDo servers (user demo@example.com,
 * password demo) and a Google account on the device, launches the app as Android's launcher does,
 * lets it settle, writes the screen to target/screen.png and prints the texts it shows. The test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("google_tasks_root_url", GoogleTasksServer.start()).commit();
        ToodleDoServer.start(context).addUser("demo@example.com", "demo");
        shadowOf(AccountManager.get(context)).addAccount(new Account("demo@gmail.com", "com.google"));
        View screen = Host.launch().getWindow().getDecorView();

        // The launched activity's decor view sets the size of the bitmap that every window is
        // drawn into.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : Host.windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("-- window " + params.getTitle());
            print(window);
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A window with the dim flag darkens everything drawn below it with black at
                // dimAmount alpha; e.g. dimAmount 0.6 gives alpha 153.
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            // Smaller windows such as dialogs are centred on the screen; e.g. a 300 px wide window
            // on the 720 px wide xhdpi screen is moved 210 px right.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The target directory must already exist relative to the working directory, since
        // FileOutputStream does not create directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- screenshot target/screen.png");
    }

    private static void print(View view) {
        // Only non-empty texts of shown views with some part on screen are printed; the recursion
        // below visits each child of every view group in order.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Runs the app as JUnit so that RobolectricTestRunner supplies the Android runtime. The start
 * method first sets up shared state: the connector provider, the list files and one preference. It
 * then follows the chain of activities each one starts. The last activity, and any dialog it is
 * showing, are drawn into one bitmap and written out. Their visible texts are then printed.
 */
package com.solsazo.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsazo.chorechecklist.MainActivity;
import com.solsazo.chorechecklist.PreferencesActivity;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DataHelper;
import com.solsazo.stubs.CloudConnectorProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the Android host: it does the launcher's and the activity
 * manager's part only. It installs the cloud connector stand-in, copies the list files of
 * -Dlists=DIR into the app's list folder (as a user's files would be there), sets the due-date
 * view preference with -Dwidgetview=true, launches MainActivity, starts each activity the app asks
 * for, saves a PNG of the last screen (-Dpng=FILE) and prints the texts on it. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    /**
     * Exits with 0 only if the run succeeded; the trace of each failure goes to stderr.
     */
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Robolectric.setupContentProvider(CloudConnectorProvider.class, "com.solsazo.chorechecklistcloudconnector");
        String lists = System.getProperty("lists", "");
        if (!lists.isEmpty())
        {
            for (File file : new File(lists).listFiles())
            {
                // A file with the same name in the list folder is replaced.
                Files.copy(file.toPath(), new File(DataHelper.FULLPATH, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Boolean.getBoolean is true only when the system property equals "true" (ignoring case).
        // It is saved before launch so that MainActivity reads it when it starts.
        new ApplicationUtility(RuntimeEnvironment.getApplication()).savePreferences(PreferencesActivity.OPEN_WIDGETVIEW, Boolean.getBoolean("widgetview"));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Each pass builds the activity the previous one started, passing its intent, and idles
        // the main looper so posted work runs and may start another. The loop stops when nothing
        // was started or the intent has no explicit component.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null)
        {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
        }

        // A fixed 480x800 screen.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View root = activity.getWindow().getDecorView();
        draw(root, canvas, 480, View.MeasureSpec.EXACTLY);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null)
        {
            // Dims the activity with translucent black. The dialog is then drawn 440 wide at x=20,
            // centred since 20+440+20=480, and 100 down.
            canvas.drawColor(0x99000000);
            canvas.translate(20, 100);
            draw(dialogRoot, canvas, 440, View.MeasureSpec.AT_MOST);
        }
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle() + " (" + png + ")");
        printTexts(root);
        if (dialogRoot != null)
        {
            System.out.println("Dialog:");
            printTexts(dialogRoot);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int heightMode)
    {
        // EXACTLY fills all 800 rows; AT_MOST lets the dialog wrap its content up to 600 rows, so
        // it ends by row 700.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightMode == View.MeasureSpec.EXACTLY ? 800 : 600, heightMode));
        // Laid out at the origin; the canvas translation places it.
        view.layout(0, 0, width, view.getMeasuredHeight());
        view.draw(canvas);
    }

    private static void printTexts(View view)
    {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Prints depth-first, in child order, skipping empty texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package zoz.reciteword;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stub server, opens the launcher activity with the
 * permissions granted as a user tapping Allow would, follows the screens it opens, clicks the ids
 * named in -Dclick=a,b,… on the way, prints what the screen shows and writes it to target/screen.png.
 * Its name does not end in Test, so plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        HttpServer server = StubServer.start(0);
        StubServer.useAsProxy(server);
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<?> cls = Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, launcher).setup().get();
        String clicks = System.getProperty("click", "");
        int next = 0;
        String[] ids = clicks.isEmpty() ? new String[0] : clicks.split(",");
        for (int step = 0; step < 50; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("-> " + started.getComponent().getClassName());
                activity = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
            } else if (next < ids.length) {
                int id = activity.getResources().getIdentifier(ids[next++], "id", app.getPackageName());
                System.out.println("click " + ids[next - 1]);
                activity.findViewById(id).performClick();
            } else if (step > 15) {
                break;
            }
        }
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop(0);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

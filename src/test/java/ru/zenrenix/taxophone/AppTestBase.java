package ru.zenrenix.taxophone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StandInServers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Runs the app under Robolectric against the stand-in servers: starts them once, clears the app's
 * singletons before each test (Robolectric keeps one class loader for all tests) and walks the
 * activities the app starts.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public abstract class AppTestBase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StandInServers.stop();
    }

    @Before
    public void resetApp() throws Exception {
        StandInServers.reset();
        resetSingletons();
        Shadows.shadowOf(TaxophoneApplication.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        controllers.clear();
    }

    /** Ends the app as a killed process does: activities closed, singletons cleared, stored preferences kept. */
    protected void restart() throws Exception {
        closeActivities();
        resetSingletons();
        while (Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity() != null) {
            // forget what the old process started
        }
    }

    /** Launches the manifest's launcher activity as the system does. */
    protected Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(TaxophoneApplication.getInstance(),
                "ru.zenrenix.taxophone.view.activities.load.InitialActivity");
        return start(intent);
    }

    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            controller.setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity of that name the app starts (from any screen) and starts it. */
    protected Activity next(String simpleName) {
        Intent intent = waitFor(() -> nextStarted(simpleName));
        return start(intent);
    }

    /** The next started intent for that activity, passing over the others; null when none yet. */
    protected Intent nextStarted(String simpleName) {
        Intent started;
        while ((started = Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().endsWith("." + simpleName)) {
                return started;
            }
            System.out.println("started: " + started);
        }
        return null;
    }

    /** Runs the main looper until the condition gives a non-null, non-false value. */
    protected <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                // not yet
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
        return null;
    }

    /** Launches the app and picks a city served by a single company, as a first-time user does. */
    protected Activity openMain() {
        launch();
        Activity city = next("SelectCityActivity");
        click(city, "Saint Petersburg");
        next("InitialActivity");
        return next("MainActivity");
    }

    /** Clicks the view that shows that text, or its first clickable parent, once it shows. */
    protected void click(Activity activity, String text) {
        View view = waitFor(() -> find(activity.getWindow().getDecorView(), text));
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        return waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
            }
            return null;
        });
    }

    /** Clears the app's singleton instances so that each test starts as a new process would. */
    private void resetSingletons() throws Exception {
        File root = new File("target/classes/ru/zenrenix/taxophone");
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File file : files) {
            String path = file.getPath();
            String name = path.substring(path.indexOf("ru/zenrenix"), path.length() - ".class".length())
                    .replace('/', '.');
            if (name.endsWith(".R") || name.contains(".R$") || name.endsWith(".TaxophoneApplication")) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(name, false, getClass().getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (field.getType() == type || field.getName().equals("instance"))) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (Throwable e) {
                        // a class that cannot initialise here holds no instance either
                    }
                }
            }
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (child.getName().endsWith(".class")) {
                files.add(child);
            }
        }
    }

    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}

package ru.zenrenix.taxophone;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.config.model.GeoDetails;
import ru.zenrenix.taxophone.provider.services.io.SelectionStore;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.dialogs.BonusHintDialog;
import rx.schedulers.Schedulers;
import stubs.server.PaymentGateStub;
import stubs.server.StandInServers;
import stubs.server.TaxiServerStub;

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

    /**
     * Every activity controller this test created, so closeActivities can tear each one down; it
     * is emptied after each test.
     */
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
        // The servers are reset first, so the fresh app state built next meets fresh server state.
        StandInServers.reset();
        resetSingletons();
        // Granting these permissions up front means the app's permission checks pass without any
        // system dialog.
        Shadows.shadowOf(TaxophoneApplication.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void endProcess() {
        closeActivities();
        stopBackgroundWork();
    }

    /** Stops the timers and threads the app left running, as the end of its process does. */
    private static void stopBackgroundWork() {
        // RxJava's Schedulers.shutdown stops its scheduler threads, and start creates new ones, so
        // the next test can schedule work again.
        Schedulers.shutdown();
        Schedulers.start();
    }

    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                // The teardown calls follow the lifecycle order; an activity that has already
                // finished may make a call throw, and that exception is ignored.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        controllers.clear();
    }

    /** Launches the manifest's launcher activity as the system does. */
    protected Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Naming the class explicitly gives the intent a component, which start needs to find the
        // class.
        intent.setClassName(TaxophoneApplication.getInstance(),
                "ru.zenrenix.taxophone.view.activities.load.InitialActivity");
        return start(intent);
    }

    protected Activity start(Intent intent) {
        try {
            // The activity class is loaded by name from the intent's component, so the intent must
            // name a component.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            // Robolectric's setup runs create, start, postCreate, resume and visible, as the
            // system does when it shows a new screen.
            controller.setup();
            // Idling runs the work the activity posted during its first lifecycle calls before the
            // caller inspects it.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity of that name the app starts (from any screen) and starts it. */
    protected Activity next(String simpleName) {
        // waitFor keeps idling the looper so the app's pending work gets the chance to start that
        // activity; it fails after 60 seconds.
        Intent intent = waitFor(() -> nextStarted(simpleName));
        return start(intent);
    }

    /** The next started intent for that activity, passing over the others; null when none yet. */
    protected Intent nextStarted(String simpleName) {
        Intent started;
        // getNextStartedActivity removes each intent it returns, so intents passed over here are
        // gone for later calls; they are only printed.
        while ((started = Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity()) != null) {
            // Matching on "." + simpleName keeps "MainActivity" from matching a class such as
            // "pkg.SomeMainActivity".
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
        // The 60-second deadline is measured by the wall clock, not by the looper's clock.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                // An exception thrown by the condition, such as a cast or a null view while the
                // screen is still building, counts as "not yet".
                T value = condition.call();
                // Both a Callable<Boolean> and a lookup that returns an object work: null and
                // Boolean.FALSE mean "not yet", and any other value is returned.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                // not yet
            }
            try {
                // The 25 ms sleep gives the server threads and the Rx threads time to progress
                // between idles.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
        // fail always throws, so this return is never reached.
        return null;
    }

    /**
     * Closes the app's screens and objects as when its process dies (stored data stays), then starts
     * a new process: the Application's onCreate, then the launcher.
     */
    protected Activity relaunch() throws Exception {
        closeActivities();
        stopBackgroundWork();
        // Draining the queue drops the intents started before the simulated process death, so a
        // later next() cannot pick up a stale one.
        while (Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity() != null) {
            // dropped with the process
        }
        resetSingletons();
        // onCreate runs again on the same Application instance after the singletons are cleared,
        // as a new process would run it.
        TaxophoneApplication.getInstance().onCreate();
        return launch();
    }

    /** Launches the app and picks a city served by a single company, as a first-time user does. */
    protected Activity openMain() {
        launch();
        Activity city = next("SelectCityActivity");
        // Picking the city sends the app back through InitialActivity before it reaches
        // MainActivity.
        click(city, "Saint Petersburg");
        next("InitialActivity");
        return next("MainActivity");
    }

    /** The user signIn(main) signs in as. */
    protected static final String USER_NAME = "Anna";
    protected static final String USER_PHONE = "+7 (912) 345-67-89";

    /**
     * Signs in from the main screen's drawer user item as a user does (name, phone, privacy, the
     * code the stand-in issued) and returns the main screen the app restarts to.
     */
    protected Activity signIn(Activity main) {
        // The drawer shows this item only while no user is signed in.
        openDrawerItem(main, main.getString(R.string.menu_top_item_user_anon));
        Activity auth = next("AuthActivity");
        ((TextView) auth.findViewById(R.id.auth_start_edit_name)).setText(USER_NAME);
        ((TextView) auth.findViewById(R.id.auth_start_edit_phone)).setText(USER_PHONE);
        auth.findViewById(R.id.privacy_message_accept).performClick();
        // A tap rather than performClick makes the press go through the view's own touch handling.
        tap(auth.findViewById(R.id.auth_button));
        String code = waitFor(() -> TaxiServerStub.authCode(USER_PHONE));
        ((TextView) waitFor(() -> auth.findViewById(R.id.auth_end_edit_code))).setText(code);
        tap(auth.findViewById(R.id.auth_button));
        // After sign-in the app starts again from InitialActivity.
        next("InitialActivity");
        return next("MainActivity");
    }

    /** Opens the drawer from the company logo (drawing frames while it slides) and clicks that item. */
    protected void openDrawerItem(Activity menu, String item) {
        menu.findViewById(R.id.taxi_company_logo).performClick();
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        View decor = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out, because
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            // Each pass moves the looper's clock forward by 50 ms and draws one frame, so the
            // drawer's slide can finish and report that it is open.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
            return drawer.isDrawerOpen(Gravity.START);
        });
        click(menu, item);
    }

    /** Touches the middle of a laid-out view as a finger does (down, up), so the view that takes the touch gets it. */
    protected void tap(View view) {
        long time = android.os.SystemClock.uptimeMillis();
        // These coordinates are in the view's own space; the events go to the view itself, which
        // passes them to the child under its centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN after 50 ms, well under the long-press timeout, so the touch counts as a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Waits, letting the main screen's animations run, until a view shows that text, or the first shown view with that id. */
    protected View shown(Activity activity, Object textOrId) {
        return waitFor(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A String is matched by its text and an Integer by its id; any other argument throws
            // a cast error that waitFor treats as "not yet", so the call fails after 60 seconds.
            return textOrId instanceof String ? find(activity.getWindow().getDecorView(), (String) textOrId)
                    : shown(activity.getWindow().getDecorView(), (Integer) textOrId);
        });
    }

    /**
     * The search is depth-first in child order; a view matches only when isShown is true, meaning
     * it and all its ancestors are visible.
     */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view, or its first clickable parent. */
    protected void click(View view) {
        // If no ancestor is clickable, the topmost view reached is clicked anyway.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Binds a card at the payment gate as the client did earlier (the test sets the gate paid first). */
    protected static void bindCardAtGate(String number) throws Exception {
        // Because (?s) lets '.' match newlines and the leading '.*' is greedy, the regex keeps the
        // last "id":"…" value in the response; if there is none, replaceAll returns the whole body
        // unchanged.
        String id = gate("POST", "authorization", "{\"data\":{\"attributes\":{\"card_number\":\"" + number
                + "\",\"taxi_id\":\"tm-city-taxi\"}}}").replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
        // The confirm code sent here is the one the gate stub holds for that authorization id.
        gate("POST", "authorization/" + id + "/finish/code",
                "{\"data\":{\"attributes\":{\"confirm_code\":\"" + PaymentGateStub.authorizationCode(id) + "\"}}}");
    }

    protected static String gate(String method, String path, String body) throws Exception {
        // This is plain HTTP to the gate stub's fixed host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + PaymentGateStub.HOST + ":"
                + PaymentGateStub.PORT + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // Output is opened only when there is a body to send, so a request with no body sends
            // none.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status getInputStream throws an IOException, which reaches the caller; the
        // "\A" delimiter reads the whole body as one token, and an empty body makes next() throw.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Takes the Hermitage (entrance 3) as the departure, asks for a car and declines the bonus hint. */
    protected void findCarFromHermitage(Activity main) {
        click(shown(main, "Where from?"));
        ((TextView) shown(main, R.id.address_title_edit_text)).setText("Hermitage");
        click(shown(main, "Hermitage Museum"));
        TextView entrance = (TextView) shown(main, R.id.entrance_edit_text);
        entrance.setText("3");
        // Sending IME_ACTION_DONE confirms the entrance as the keyboard's Done key would.
        entrance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Both buttons are pressed by touching their screen position, so whatever view lies on top
        // at that point gets the touch.
        tap(main, "Next");
        tap(main, "Find a car");
        // main must be a FragmentActivity, because the hint appears as a support DialogFragment.
        BonusHintDialog bonus = dialog((FragmentActivity) main, BonusHintDialog.class);
        ((AlertDialog) bonus.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Clicks the view that shows that text, or its first clickable parent, once it shows. */
    protected void click(Activity activity, String text) {
        click(waitFor(() -> find(activity.getWindow().getDecorView(), text)));
        // Idling runs the work the click posted before the caller continues.
        idle();
    }

    /** Touches the centre of the view showing that text, as a finger does: the view beneath that takes touches gets it. */
    protected void tap(Activity activity, String text) {
        View view = waitFor(() -> find(activity.getWindow().getDecorView(), text));
        int[] at = new int[2];
        // Adding half the view's size to its window offset gives its centre in decor coordinates;
        // for example, a 200×80 view at (100, 400) is touched at (200, 440).
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events are sent to the decor view, so the touch reaches whichever view takes
            // touches at that point, even if it is not the matched view.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        idle();
    }

    /** Gives the screen a location fix: no Play Services on the JVM, so it goes to the callback the screen registered with its fused client. */
    protected void locate(Activity activity, double latitude, double longitude) throws Exception {
        // The private field is read by reflection, so the activity must be a LocationActivity that
        // has already registered its callback, or the call throws.
        Field registered = LocationActivity.class.getDeclaredField("locationCallbackWrapper");
        registered.setAccessible(true);
        Location here = new Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        ((LocationCallback) registered.get(activity)).onLocationResult(LocationResult.create(Collections.singletonList(here)));
    }

    protected static View find(View view, String text) {
        // Only a shown TextView whose whole text equals the given text matches, compared with
        // contentEquals.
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
        // This runs the tasks already queued on the main looper without moving its clock forward,
        // unlike the idleFor calls above.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        return waitFor(() -> {
            // The first fragment of the requested type among the support manager's fragments is
            // returned; until one appears, waitFor keeps looping.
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
        // The path is relative to the working directory; if it does not exist, collect finds no
        // files and no singleton is cleared.
        File root = new File("target/classes/ru/zenrenix/taxophone");
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File file : files) {
            String path = file.getPath();
            // For example,
            // "target/classes/ru/zenrenix/taxophone/provider/session/AuthManager.class" becomes
            // "ru.zenrenix.taxophone.provider.session.AuthManager"; nested classes keep their '$'.
            String name = path.substring(path.indexOf("ru/zenrenix"), path.length() - ".class".length())
                    .replace('/', '.');
            // R classes and TaxophoneApplication are skipped, so the Application instance that
            // getInstance returns is kept.
            if (name.endsWith(".R") || name.contains(".R$") || name.endsWith(".TaxophoneApplication")) {
                continue;
            }
            Class<?> type;
            try {
                // Loading with initialize=false means the scan itself runs no static initialisers;
                // any class that fails to load is skipped.
                type = Class.forName(name, false, getClass().getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields are cleared, and only those typed as their own
                // class or named "instance"; static fields of other kinds keep their values
                // between tests.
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
        // the process's memory of the city and company it last wrote to the preferences
        Field written = SelectionStore.class.getDeclaredField("preferences");
        written.setAccessible(true);
        // A fresh, empty GeoDetails replaces the remembered city and company, so no previous
        // selection is carried over.
        written.set(null, new GeoDetails());
    }

    private static void collect(File dir, List<File> files) {
        // listFiles returns null for a missing directory or an I/O error, in which case nothing is
        // collected.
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

    /**
     * The value is asserted non-null and returned, so a lookup can be checked and used in one
     * expression.
     */
    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}

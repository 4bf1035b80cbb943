/*
 * Drives the whole program from a test. run starts the sign-in server, builds MainView and hands
 * the test thread to view.create for the window and its event loop. Meanwhile a driver thread
 * waits for the Display, runs the start and body callbacks, and disposes every shell in a finally
 * block. Failures travel back through an AtomicReference and are rethrown after join. Every widget
 * access from the driver goes through ui, which uses syncExec, and waitUntil polls a condition the
 * same way; the menu, context-menu, key and mouse helpers send synthetic SWT events rather than
 * real input.
 */
package com.syneza.modeller;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.util.PropertiesUtil;

import les.LesStandInServer;

/**
 * Runs the program for a test as a user starts it: the sign-in stand-in, MainView's window and
 * event loop on the test thread, and the test body on a second thread that logs in and then works
 * the window through ui(...).
 */
public class AppHarness {

    /**
     * Callbacks run on the driver thread, not the UI thread, so they must reach widgets through
     * ui(...); anything they throw is rethrown by run.
     */
    public interface Body {
        void run(AppHarness app) throws Exception;
    }

    public final MainView view;
    public final Display display;

    private AppHarness(MainView view, Display display) {
        this.view = view;
        this.display = display;
    }

    /** Runs body after a login with the right password, without a stored remember-me token. */
    public static void run(Body body) throws Exception {
        // Clearing the stored token makes the Log in dialog start without a remembered sign-in,
        // with fields that login below can fill.
        Preferences.userNodeForPackage(MainView.class).remove("rememberMeToken");
        run(app -> {
            app.login("demo", "demo123", false);
            // StartTest shows the menu bar disabled under the dialog and enabled after a correct
            // password, so this wait marks the end of sign-in.
            app.waitUntil(() -> app.shell().getMenuBar().getEnabled());
        }, body);
    }

    /** Runs body after start as it is; start logs in or checks what the window shows first. */
    public static void run(Body start, Body body) throws Exception {
        // Runs only once per JVM, and later runs reuse the same server.
        startSignInServer();
        var view = new MainView();
        var uiThread = Thread.currentThread();
        var failure = new AtomicReference<Throwable>();
        // The driver cannot use the display until view.create, running below on this thread, has
        // made one, so it first spins on findDisplay.
        var driver = new Thread(() -> {
            while (Display.findDisplay(uiThread) == null) {
                Thread.onSpinWait();
            }
            var display = Display.findDisplay(uiThread);
            // The display is registered before its constructor ends; retry until it takes work.
            while (true) {
                try {
                    // An empty syncExec only succeeds once the display can run work; until then
                    // the RuntimeException is swallowed and the attempt is repeated every 20 ms,
                    // with no upper limit.
                    display.syncExec(() -> {});
                    break;
                } catch (RuntimeException e) {
                    sleep(20);
                }
            }
            var app = new AppHarness(view, display);
            try {
                // Waits for both the main shell and the canvas, so start callbacks can assume
                // getMainCanvas is not null.
                app.waitUntil(() -> app.shell() != null && view.getMainCanvas() != null);
                start.run(app);
                body.run(app);
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                // After File > Exit the display is already disposed and asyncExec would throw, so
                // the shells are only closed while it still exists.
                if (!display.isDisposed()) {
                    display.asyncExec(() -> {
                        for (Shell shell : display.getShells()) shell.dispose();
                    });
                }
            }
        });
        driver.start();
        // Runs the window on this thread and returns once it closes; join then waits for the
        // driver's finally block.
        view.create();
        driver.join();
        // Pattern matching lets Exceptions and Errors each be rethrown without wrapping; when both
        // callbacks pass, failure holds null and neither instanceof matches.
        if (failure.get() instanceof Exception e) throw e;
        if (failure.get() instanceof Error e) throw e;
    }

    /**
     * Shared by every run in the JVM and guarded by the synchronized startSignInServer.
     */
    private static HttpServer signInServer;

    /**
     * Starts the sign-in stand-in once, on the port of the lesUrl setting that the program reads.
     * It is left running: the help browser's helper processes inherit its socket.
     */
    public static synchronized void startSignInServer() throws java.io.IOException {
        if (signInServer == null) {
            // The port is read from the same lesUrl setting the program uses, so the program and
            // the server agree.
            int port = java.net.URI.create(PropertiesUtil.readProperty("lesUrl")).getPort();
            signInServer = LesStandInServer.start(port, Path.of("stubs/les/users.properties"));
        }
    }

    /** Runs on the UI thread and returns its result. */
    public <T> T ui(Callable<T> action) {
        // syncExec runs the action on the UI thread and blocks the caller until it finishes; the
        // result and any exception come out through these references.
        var result = new AtomicReference<T>();
        var failure = new AtomicReference<Exception>();
        display.syncExec(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // A checked exception from the action reaches the calling thread wrapped in a
        // RuntimeException.
        if (failure.get() != null) throw new RuntimeException(failure.get());
        return result.get();
    }

    public void ui(Runnable action) {
        // The Runnable form is for side effects; ui(() -> {}) is used elsewhere only to wait until
        // the UI thread has reached runnables queued before it with asyncExec.
        ui(() -> {
            action.run();
            return null;
        });
    }

    public void waitUntil(BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 seconds and evaluates the condition on the UI thread each
        // time; on timeout, fail throws and ends the callback.
        long end = System.currentTimeMillis() + 20000;
        while (!ui(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The main window. */
    public Shell shell() {
        // Matches by title prefix, so anything after APPNAME in the title is ignored; returns null
        // until that shell exists.
        return ui(() -> Arrays.stream(display.getShells())
                .filter(shell -> shell.getText().startsWith(MainView.APPNAME)).findFirst().orElse(null));
    }

    /** The open dialog with that title, or null. */
    public Shell dialog(String title) {
        // Skips disposed shells before reading their titles, so a dialog that has just closed is
        // not returned.
        return ui(() -> Arrays.stream(display.getShells())
                .filter(shell -> !shell.isDisposed() && shell.getText().equals(title)).findFirst().orElse(null));
    }

    /** Fills the Log in dialog once it shows and presses OK. */
    public void login(String username, String password, boolean rememberMe) {
        waitUntil(() -> dialog("Log in") != null);
        ui(() -> {
            var login = dialog("Log in");
            // Relies on find's tree order: the first Text is the user name, the second the
            // password, and the first check button is remember-me.
            var texts = find(login, Text.class);
            texts[0].setText(username);
            texts[1].setText(password);
            var check = Arrays.stream(find(login, Button.class)).filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
            check.setSelection(rememberMe);
            // OK is pressed inside the same syncExec, so sign-in has started before control
            // returns, and callers wait for its outcome on their own.
            press(login, "OK");
        });
    }

    /** Clicks the menu bar item, e.g. menu("Edit", "Undo"); it must be enabled. */
    public void menu(String menuName, String itemName) {
        // The item is looked up and asserted enabled on the UI thread, so the test fails here
        // rather than firing a disabled action.
        var item = ui(() -> {
            var bar = Arrays.stream(shell().getMenuBar().getItems()).filter(i -> label(i).equals(menuName)).findFirst().get();
            var found = Arrays.stream(bar.getMenu().getItems()).filter(i -> label(i).equals(itemName)).findFirst().orElse(null);
            assertTrue(found != null && found.isEnabled() && shell().getMenuBar().isEnabled(), menuName + " > " + itemName + " is enabled");
            return found;
        });
        // Asynchronous, since an action may open a blocking message box.
        display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
        // Returns once the UI thread has started the queued selection; StartTest relies on this
        // call returning while About's box is still open.
        ui(() -> {});
    }

    public boolean menuShown(String menuName, String itemName) {
        return ui(() -> Arrays.stream(shell().getMenuBar().getItems()).filter(i -> label(i).equals(menuName))
                .flatMap(i -> Arrays.stream(i.getMenu().getItems())).anyMatch(i -> label(i).equals(itemName)));
    }

    private static String label(MenuItem item) {
        // Strips mnemonic ampersands and the tab-separated accelerator, so "&Undo\tCtrl+Z"
        // compares as "Undo".
        return item.getText().replace("&", "").replaceAll("\t.*", "");
    }

    /** Presses the button with that text inside the composite. */
    public static void press(Composite parent, String text) {
        // Static so it can be called on a dialog inside an existing ui block; it must run on the
        // UI thread, and get() throws when no button has that text.
        Arrays.stream(find(parent, Button.class)).filter(b -> b.getText().equals(text)).findFirst().get()
                .notifyListeners(SWT.Selection, new Event());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Control> T[] find(Composite parent, Class<T> type) {
        var found = new java.util.ArrayList<T>();
        for (var child : parent.getChildren()) {
            if (type.isInstance(child)) found.add((T) child);
            if (child instanceof Composite composite) found.addAll(Arrays.asList(find(composite, type)));
        }
        return found.toArray(n -> (T[]) java.lang.reflect.Array.newInstance(type, n));
    }

    /** The controller MainView made, as its menus and tools use it. */
    public MainController controller() {
        try {
            // Reaches the field named mainController by reflection; if the field is renamed, the
            // ReflectiveOperationException comes out as a RuntimeException.
            var field = MainView.class.getDeclaredField("mainController");
            field.setAccessible(true);
            return (MainController) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Where the model point shows on the canvas, once a paint has taken the camera. */
    public int[] at(JoglCanvas canvas, double x, double y, double z) {
        // Waits for a fresh paint because the projection depends on the camera that paint took;
        // the listener is removed again afterwards so repeated calls do not pile up listeners.
        var painted = new AtomicBoolean();
        PaintListener listener = e -> painted.set(true);
        ui(() -> {
            canvas.addPaintListener(listener);
            canvas.redraw();
        });
        waitUntil(painted::get);
        return ui(() -> {
            canvas.removePaintListener(listener);
            var p = canvas.projectWorldToScreen(new Vector3d(x, y, z));
            // Rounded to the nearest pixel, so 99.6 becomes 100.
            return new int[] {(int) Math.round(p.getX()), (int) Math.round(p.getY())};
        });
    }

    /**
     * The model length of one pixel across the canvas in an orthogonal view, once a paint has taken
     * the camera: a point put down by a click at(...) lands this close to the model point.
     */
    public double pixel(JoglCanvas canvas) {
        at(canvas, 0, 0, 0);
        // The distance between the world points under screen x 0 and x 1 is the model size of one
        // pixel; calling at first makes sure a paint has happened.
        return ui(() -> canvas.projectScreenToWorld(new Vector3d(1, 0, 0)).subtract(canvas.projectScreenToWorld(new Vector3d(0, 0, 0))).length());
    }

    /** Sends a mouse or key event to the control. */
    public static void send(Control control, int type, int x, int y, int button, int stateMask) {
        var event = new Event();
        event.x = x;
        event.y = y;
        event.button = button;
        event.stateMask = stateMask;
        // count 1 reports a single click; callers pass button 0 for plain moves.
        event.count = 1;
        control.notifyListeners(type, event);
    }

    public static void key(Control control, char character, int keyCode) {
        // KeyDown and then KeyUp carry the same character and code, as one key press would.
        for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
            var event = new Event();
            event.character = character;
            event.keyCode = keyCode;
            control.notifyListeners(type, event);
        }
    }

    /** Opens the control's context menu as a right click does; returns its item labels. */
    public java.util.List<String> contextMenu(Control control) {
        return ui(() -> {
            // MenuDetect lets the control build or update its menu before the items are read;
            // items with empty text, such as separators, are left out.
            control.notifyListeners(SWT.MenuDetect, new Event());
            return control.getMenu() == null ? java.util.List.<String>of()
                    : Arrays.stream(control.getMenu().getItems()).map(MenuItem::getText).filter(t -> !t.isEmpty()).toList();
        });
    }

    /** Opens the control's context menu and clicks the item, which must be there. */
    public void contextMenu(Control control, String itemName) {
        assertTrue(contextMenu(control).contains(itemName), itemName + " is in the context menu");
        // Compares raw item text, as the list above does, so itemName must include any mnemonic
        // the label has.
        var item = ui(() -> Arrays.stream(control.getMenu().getItems()).filter(i -> i.getText().equals(itemName)).findFirst().get());
        // Asynchronous, since an action may open a blocking message box.
        display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
        // As in menu, this only waits for the UI thread to start the selection.
        ui(() -> {});
    }
}

/*
 * Covers start-up and sign-in end to end. The window stays disabled under the Log in dialog until
 * a correct password is given, remember-me tokens are issued and stored for the next start, File >
 * Exit disposes the display, and Help opens the tutorial and the About box. The server test calls
 * LesService directly without a window, while the others drive MainView through AppHarness.
 */
package com.syneza.modeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syneza.modeller.service.LesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startShowsLoginOverDisabledWindowAndTheRightPasswordEnablesItAndExitCloses() throws Exception {
        AppHarness.run(app -> {
            app.waitUntil(() -> app.dialog("Log in") != null);
            // The OR makes the assertion fail if either the menu bar or the canvas's parent is
            // enabled while the dialog is up.
            assertFalse(app.ui(() -> app.shell().getMenuBar().getEnabled() || app.view.getMainCanvas().getParent().isEnabled()));
            app.login("demo", "demo123", false);
            app.waitUntil(() -> app.shell().getMenuBar().getEnabled());
        }, app -> {
            // The tab folder, the toolbar and every tree (the building tree's outside the tabs).
            assertTrue(app.ui(() -> app.view.getMainCanvas().getParent().isEnabled()
                    && AppHarness.find(app.shell(), ToolBar.class)[0].isEnabled()
                    && Arrays.stream(AppHarness.find(app.shell(), Tree.class)).allMatch(Tree::isEnabled)));
            // Six faces are expected in the model as loaded at start.
            assertEquals(6, app.ui(() -> app.view.getMainCanvas().getModel().getFaces().size()));
            // A tab change rebuilds the toolbar; a replaced item's image goes with it.
            var image = app.ui(() -> AppHarness.find(app.shell(), ToolBar.class)[0].getItem(0).getImage());
            app.ui(() -> {
                var tabs = AppHarness.find(app.shell(), CTabFolder.class)[0];
                // setSelection alone sends no event, so Selection is notified by hand to make the
                // folder's listener rebuild the toolbar.
                tabs.setSelection(1);
                tabs.notifyListeners(SWT.Selection, new Event());
            });
            assertTrue(app.ui(() -> image.isDisposed()));
            // File > Exit closes the window, which ends the program's event loop.
            app.menu("File", "Exit");
            // Polls for up to 5 seconds, 100 times 50 ms, for the display to be disposed.
            for (int i = 0; i < 100 && !app.display.isDisposed(); i++) AppHarness.sleep(50);
            assertTrue(app.display.isDisposed());
        });
    }

    @Test
    void signInServerChecksPasswordsAndIssuesRememberMeTokens() throws Exception {
        AppHarness.startSignInServer();
        var les = new LesService();
        // A wrong password comes back as an error string inside a completed future, not as a
        // failed future.
        assertEquals("Error: Invalid username or password", les.login("demo", "wrong").get());
        var sessionId = les.login("demo", "demo123").get();
        assertFalse(sessionId.isEmpty() || sessionId.startsWith("Error:"));
        var token = les.getRememberMeToken(sessionId).get();
        assertFalse(les.loginWithRememberMe(token).get().isEmpty());
        // An unknown token, by contrast, fails the future, and get throws it as an
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> les.loginWithRememberMe("not-issued").get());
        // Clearing by session id revokes the token issued for that session, so the same token
        // fails afterwards.
        les.clearRememberMeToken(sessionId).get();
        assertThrows(ExecutionException.class, () -> les.loginWithRememberMe(token).get());
    }

    @Test
    void rememberMeLogsInOnTheNextStartWithTheStoredToken() throws Exception {
        var preferences = Preferences.userNodeForPackage(MainView.class);
        preferences.remove("rememberMeToken");
        // First start: log in with remember-me ticked, then wait until the token reaches the
        // preferences node.
        AppHarness.run(app -> {
            app.login("demo", "demo123", true);
            app.waitUntil(() -> preferences.get("rememberMeToken", null) != null);
        }, app -> {});
        // Second start: the dialog opens with the box ticked and the user name field disabled, and
        // OK alone signs in with the stored token.
        AppHarness.run(app -> {
            app.waitUntil(() -> app.dialog("Log in") != null);
            app.ui(() -> {
                var login = app.dialog("Log in");
                assertTrue(AppHarness.find(login, Button.class)[0].getSelection());
                assertFalse(AppHarness.find(login, Text.class)[0].isEnabled());
                AppHarness.press(login, "OK");
            });
            app.waitUntil(() -> app.shell().getMenuBar().getEnabled());
        }, app -> assertNotNull(preferences.get("rememberMeToken", null)));
    }

    @Test
    void helpShowsTheTutorialAndAbout() throws Exception {
        AppHarness.run(app -> {
            app.menu("Help", "Tutorial");
            app.waitUntil(() -> app.dialog("Help") != null);
            app.waitUntil(() -> AppHarness.find(app.dialog("Help"), Browser.class)[0].getText().contains("<h1>Modeller Tutorial</h1>"));
            // About is a native message box: its window is the one new on screen; close it as a
            // user would.
            var before = xdotool("search", "--onlyvisible", "--class", "SWT");
            app.menu("Help", "About");
            var about = "";
            // Polls for up to 10 seconds, 100 times 100 ms, for a visible window id that was
            // missing from the earlier list.
            for (int i = 0; i < 100 && about.isEmpty(); i++) {
                AppHarness.sleep(100);
                about = xdotool("search", "--onlyvisible", "--class", "SWT").lines().filter(w -> !before.contains(w)).findFirst().orElse("");
            }
            assertFalse(about.isEmpty(), "About is shown");
            // --sync waits until the focus has moved, so Return goes to the About window and not
            // to the main one.
            xdotool("windowfocus", "--sync", about);
            xdotool("key", "Return");
            // Returns once the UI thread, which was held in About's box, takes work again.
            app.ui(() -> {});
        });
    }

    private static String xdotool(String... args) throws Exception {
        var command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so reading stdout to its end cannot stall on a full error
        // pipe; waitFor comes after the read for the same reason.
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}

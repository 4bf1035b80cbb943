/*
 * Shows a modal login dialog over a given shell and passes the typed username, password and
 * Remember Me choice to a callback when OK is pressed. promptForLogin returns as soon as the
 * dialog is open, and the result arrives later through the callback. Closing the dialog window
 * instead of pressing OK ends the whole process.
 */
package com.syneza.modeller.ui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginPopup {

    /**
     * Holds the values read from the dialog at the moment OK was pressed.
     */
    public static record LoginDialogResult(String username, String password, boolean rememberMe) {

    }
    private final Shell shell;

    public LoginPopup(Shell shell) {
        this.shell = shell;
    }

    public void promptForLogin(boolean rememberMePreference, Consumer<LoginDialogResult> callback) {
        Shell dialogShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialogShell.setText("Log in");
        dialogShell.setLayout(new GridLayout(1, false));

        // Closing the dialog through its window frame exits the JVM. OK disposes the shell, which
        // raises no close event, so pressing OK does not exit.
        dialogShell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                System.exit(0);
            }
        });

        Composite textComposite = new Composite(dialogShell, SWT.NONE);
        textComposite.setLayout(new GridLayout(2, false));
        GridData textCompositeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        textComposite.setLayoutData(textCompositeGridData);
        Label promptLabel = new Label(textComposite, SWT.NONE);
        promptLabel.setText("Username:");
        Text usernameText = new Text(textComposite, SWT.BORDER);
        usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        Label passwordLabel = new Label(textComposite, SWT.NONE);
        passwordLabel.setText("Password:");
        Text passwordText = new Text(textComposite, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        Label spacer = new Label(textComposite, SWT.NONE);
        Button rememberMeCheckbox = new Button(textComposite, SWT.CHECK);
        rememberMeCheckbox.setText("Remember Me");
        // With a stored Remember Me preference the fields start disabled, because no credentials
        // need to be typed.
        if (rememberMePreference) {
            rememberMeCheckbox.setSelection(true);
            usernameText.setEnabled(false);
            passwordText.setEnabled(false);
        }
        rememberMeCheckbox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The fields stay disabled only when the box is checked, the preference was set
                // and the username is empty. For example, unchecking the box enables them, and
                // checking it again with an empty username disables them again.
                boolean enabled = !rememberMeCheckbox.getSelection() || !rememberMePreference || !usernameText.getText().isEmpty();
                usernameText.setEnabled(enabled);
                passwordText.setEnabled(enabled);
            }
        });
        // Gives the text fields a width hint of 250 pixels, replacing the layout data set just
        // after they were created.
        GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        textGridData.widthHint = 250;
        usernameText.setLayoutData(textGridData);
        passwordText.setLayoutData(textGridData);
        GridLayout buttonCompositeLayout = new GridLayout(2, false);
        buttonCompositeLayout.verticalSpacing = 0;
        buttonCompositeLayout.horizontalSpacing = 0;
        Composite buttonComposite = new Composite(dialogShell, SWT.NONE);
        buttonComposite.setLayout(buttonCompositeLayout);
        GridData buttonCompositeGridData = new GridData(SWT.END, SWT.BOTTOM, true, true);
        buttonComposite.setLayoutData(buttonCompositeGridData);
        GridData buttonGridData = new GridData(SWT.END, SWT.CENTER, true, true);
        buttonGridData.widthHint = 80;
        Button okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setText("OK");
        okButton.setLayoutData(buttonGridData);
        // The values are read before dispose because a disposed widget can no longer be read. The
        // callback then runs with the dialog already gone.
        okButton.addListener(SWT.Selection, (Event event) -> {
            String username = usernameText.getText();
            String password = passwordText.getText();
            boolean rememberMe = rememberMeCheckbox.getSelection();
            dialogShell.dispose();
            callback.accept(new LoginDialogResult(username, password, rememberMe));
        });
        // Pressing Enter in either field triggers OK.
        dialogShell.setDefaultButton(okButton);
        dialogShell.pack();
        dialogShell.open();
        // Runs after pack and open so that the dialog's final size is known.
        centerDialog(shell, dialogShell);
    }

    /**
     * Centres the dialog on the parent. For example, a parent at x=100 with width 800 and a dialog
     * of width 300 give x = 100 + (800 - 300) / 2 = 350. A dialog larger than the parent is placed
     * left of or above the parent's origin.
     */
    private static void centerDialog(Shell shell, Shell dialogShell) {
        Rectangle activeBounds = shell.getBounds();
        Rectangle dialogBounds = dialogShell.getBounds();
        int x = activeBounds.x + (activeBounds.width - dialogBounds.width) / 2;
        int y = activeBounds.y + (activeBounds.height - dialogBounds.height) / 2;
        dialogShell.setLocation(x, y);
    }
}

/*
 * Offers blocking message boxes and non-blocking input dialogs, all owned by one parent shell. The
 * info and error calls return only after the user dismisses the box. The two prompt dialogs return
 * right after opening and report the entered value through a callback on OK; Cancel closes them
 * without calling it.
 */
package com.syneza.modeller.ui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MessagePopup {

    private final Shell shell;

    public MessagePopup(Shell shell) {
        this.shell = shell;
    }

    /**
     * MessageBox.open blocks until the box is dismissed.
     */
    public void showInfoMessage(String title, String message) {
        MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
        messageBox.setText(title);
        messageBox.setMessage(message);
        messageBox.open();
    }

    public void showErrorMessage(String title, String message) {
        MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        messageBox.setText(title);
        messageBox.setMessage(message);
        messageBox.open();
    }

    public void promptForString(String title, String prompt, String defaultValue, Consumer<String> callback) {
        Shell dialogShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialogShell.setText(title);
        dialogShell.setLayout(new GridLayout(2, false));

        Label promptLabel = new Label(dialogShell, SWT.NONE);
        promptLabel.setText(prompt + ":");

        Text inputText = new Text(dialogShell, SWT.BORDER);
        // The default text is preselected so that typing replaces it.
        if (defaultValue != null) {
            inputText.setText(defaultValue);
            inputText.selectAll();
        }
        inputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridData buttonGridData = new GridData(SWT.END, SWT.CENTER, false, false);
        buttonGridData.widthHint = 80;

        Button okButton = new Button(dialogShell, SWT.PUSH);
        okButton.setText("OK");
        okButton.setLayoutData(buttonGridData);
        // The callback runs before dispose, while the dialog is still open, and receives the text
        // exactly as entered, which may be empty.
        okButton.addListener(SWT.Selection, (Event event) -> {
            callback.accept(inputText.getText());
            dialogShell.dispose();
        });

        Button cancelButton = new Button(dialogShell, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(buttonGridData);
        cancelButton.addListener(SWT.Selection, (Event event) -> dialogShell.dispose());

        dialogShell.setDefaultButton(okButton);
        dialogShell.pack();
        dialogShell.open();
        centerDialog(shell, dialogShell);
    }

    /**
     * Opens the same dialog with an empty field.
     */
    public void promptForDouble(String title, String prompt, Consumer<Double> callback) {
        promptForDouble(title, prompt, null, callback);
    }

    public void promptForDouble(String title, String prompt, Double defaultValue, Consumer<Double> callback) {
        Shell dialogShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialogShell.setText(title);
        dialogShell.setLayout(new GridLayout(2, false));

        Label promptLabel = new Label(dialogShell, SWT.NONE);
        promptLabel.setText(prompt + ":");

        Text inputText = new Text(dialogShell, SWT.BORDER);
        if (defaultValue != null) {
            // Shown in Java's double format, so 3 appears as "3.0".
            inputText.setText(String.valueOf(defaultValue));
            inputText.selectAll();
        }
        inputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridData buttonGridData = new GridData(SWT.END, SWT.CENTER, false, false);
        buttonGridData.widthHint = 80;

        Button okButton = new Button(dialogShell, SWT.PUSH);
        okButton.setText("OK");
        okButton.setLayoutData(buttonGridData);
        // Parsing accepts surrounding whitespace, so " 2.5 " gives 2.5. Invalid or empty input
        // shows an error box and leaves the dialog open for another try; only a parsed value
        // disposes the dialog and reaches the callback.
        okButton.addListener(SWT.Selection, (Event event) -> {
            try {
                double value = Double.parseDouble(inputText.getText());
                dialogShell.dispose();
                callback.accept(value);
            } catch (NumberFormatException e) {
                showErrorMessage("Error", "Invalid input. Please enter a valid number.");
            }
        });

        Button cancelButton = new Button(dialogShell, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(buttonGridData);
        cancelButton.addListener(SWT.Selection, (Event event) -> dialogShell.dispose());

        dialogShell.setDefaultButton(okButton);
        dialogShell.pack();
        dialogShell.open();
        centerDialog(shell, dialogShell);
    }

    /**
     * Centres the dialog on the parent shell's bounds. It is called after open so that the packed
     * size is used.
     */
    private static void centerDialog(Shell shell, Shell dialogShell) {
        Rectangle activeBounds = shell.getBounds();
        Rectangle dialogBounds = dialogShell.getBounds();
        int x = activeBounds.x + (activeBounds.width - dialogBounds.width) / 2;
        int y = activeBounds.y + (activeBounds.height - dialogBounds.height) / 2;
        dialogShell.setLocation(x, y);
    }
}

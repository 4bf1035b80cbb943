/*
 * Shows the application's help in SWT windows. The tutorial is a Markdown resource on the
 * classpath: commonmark turns it into HTML, a small page template wraps it, and a browser widget
 * shows it inside a new top-level shell. The about text is shown in a modal message box. The
 * Markdown popup takes the display of the calling thread, so these methods belong on the SWT UI
 * thread.
 */
package com.syneza.modeller.help;

import java.io.IOException;
import java.io.InputStream;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class HelpPopup {
    /**
     * A new parser and renderer are built on each call. The rendered output is an HTML fragment
     * without html or body elements, which is why the caller wraps it in a page.
     */
    private static String convertMarkdownToHtml(String markdown) {
        Node document = Parser.builder().build().parse(markdown);
        return HtmlRenderer.builder().build().render(document);
    }

    private static void displayMarkdownPopup(String markdownContent) {
        Display display = Display.getCurrent();
        String htmlContent = convertMarkdownToHtml(markdownContent);

        Shell shell = new Shell(display);
        shell.setText("Help");
        shell.setSize(1000, 800);
        shell.setLayout(new FillLayout());

        Browser browser = new Browser(shell, SWT.NONE);
        // The fragment is put in by plain text replacement of the placeholder. The style block
        // only sets a sans-serif font for the whole page.
        browser.setText("""
	<html>
		<head>
			<style>
				html {
					font-family: sans-serif;
				}
			</style>
		</head>
		<body>
			$CONTENT
		</body>
	</html>
""".replace("$CONTENT", htmlContent));

        // No read-and-dispatch loop follows, so this returns at once and the window runs on the
        // caller's event loop.
        shell.open();
    }

    public void displayAbout(Shell shell) {
        MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        dialog.setText("About Modeller");
        dialog.setMessage("gModeller2 2024\nDeveloped by SyneZa.");
        dialog.open();
    }

    public void displayTutorial() {
        try (InputStream is = HelpPopup.class.getResourceAsStream("/com/syneza/modeller/help/Tutorial.md")) {
            // The bytes are decoded with the platform default charset.
            String content = new String(is.readAllBytes());
            displayMarkdownPopup(content);
        } catch (IOException ex) {
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException("Error displaying tutorial", ex);
        }
    }
}

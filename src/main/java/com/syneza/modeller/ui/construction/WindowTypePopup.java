/*
 * Opens a modal form that edits one gbXML window type element in place. Plain fields map to a
 * single child tag. Each solar heat gain coefficient field maps to the SolarHeatGainCoeff child
 * whose solarIncidentAngle matches its angle, and one more field covers the child that has no
 * angle. Every keystroke writes straight to the element, and after open's event loop ends, the
 * unit and type attributes are added.
 */
package com.syneza.modeller.ui.construction;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class WindowTypePopup {

	private static Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
	
	private Shell shell;
	private Element windowType;

	public WindowTypePopup(Element windowType) {
		this.windowType = windowType;
		shell = new Shell(Display.getCurrent(), SWT.CLOSE|SWT.TITLE|SWT.BORDER|SWT.RESIZE|SWT.APPLICATION_MODAL);
		shell.setText("WindowType");
		shell.setSize(400, 400);
		shell.setLayout(new GridLayout(2, false));
		shell.addTraverseListener(e -> { if(e.keyCode == SWT.ESC) shell.close(); });
		createContent();
	}

	public void open() {
		shell.open();
		Display display = shell.getDisplay();
		// Blocks the caller and processes events until the shell is disposed by the Close button,
		// Escape or the window frame.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// Runs once the popup has closed, so it also tags the elements created while editing.
		applyUnits();
	}

	private void applyUnits() {
		// Transmittance is tagged as a visible fraction and U-value in W/(m²·K).
		// SolarHeatGainCoeff children receive no attributes here.
		windowType.getChildren("Transmittance", GBXMLNAMESPACE).forEach(child -> child.setAttribute("unit", "Fraction"));
		windowType.getChildren("Transmittance", GBXMLNAMESPACE).forEach(child -> child.setAttribute("type", "Visible"));
		windowType.getChildren("U-value", GBXMLNAMESPACE).forEach(child -> child.setAttribute("unit", "WPerSquareMeterK"));
	}

	private void createContent() {
		
		addText("Name", "Name");
		addText("Description", "Description");
		addText("U-Value (" + "W/(m\u00B2.K)" + ")", "U-value");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (0\u00B0)", "SolarHeatGainCoeff", "0");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (40\u00B0)", "SolarHeatGainCoeff", "40");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (50\u00B0)", "SolarHeatGainCoeff", "50");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (60\u00B0)", "SolarHeatGainCoeff", "60");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (70\u00B0)", "SolarHeatGainCoeff", "70");
		addSolarHeatGainCoeff("SolarHeatGainCoeff (80\u00B0)", "SolarHeatGainCoeff", "80");
		// A null angle selects the coefficient that has no solarIncidentAngle attribute, because
		// Objects.equals treats two nulls as equal.
		addSolarHeatGainCoeff("SolarHeatGainCoeff", "SolarHeatGainCoeff", null);
		addText("Transmittance", "Transmittance");
		
		Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}
		
	private Text addText(String labelText, String xmlTag) {
		Label label = new Label(shell, SWT.NORMAL);
		label.setText(labelText + ":");
		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		String value = windowType.getChildText(xmlTag, GBXMLNAMESPACE);
		if (value != null) {
			text.setText(value);
		}
		text.addModifyListener(event -> setXmlElementValue(xmlTag, text.getText()));
		return text;
	}

	private void addSolarHeatGainCoeff(String labelText, String xmlTag, String attributeValue) {
		Label label = new Label(shell, SWT.NORMAL);
		label.setText(labelText + ":");
		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// Filled before the listener is attached, so the initial text is not written back to the
		// element.
		text.setText(getSolarHeatGainCoeff(attributeValue));
		text.addModifyListener(event -> setSolarHeatGainCoeff(xmlTag, text.getText(), attributeValue));
	}

	/**
	 * Returns the text of the first coefficient whose angle attribute matches. When none matches
	 * it returns an empty string, so the field starts blank.
	 */
	private String getSolarHeatGainCoeff(String angle) {
		for (Element child : windowType.getChildren("SolarHeatGainCoeff", GBXMLNAMESPACE)) {
			if (Objects.equals(child.getAttributeValue("solarIncidentAngle"), angle)) {
				return child.getText();
			}
		}
		return "";
	}

	private void setXmlElementValue(String tagName, String value) {
		// An empty value removes every child with the tag. Otherwise every existing child with the
		// tag gets the same text, and a new one is created only when there are none.
		if (value.isEmpty()) {
			windowType.removeChildren(tagName, GBXMLNAMESPACE);
		} else {
			List<Element> children = windowType.getChildren(tagName, GBXMLNAMESPACE);
			if (children.isEmpty()) {
				Element element = new Element(tagName, GBXMLNAMESPACE);
				element.setText(value);
				windowType.addContent(element);
			} else {
				children.forEach(child -> child.setText(value));
			}
		}
	}

	/**
	 * Only the first coefficient that matches the angle is changed, or removed when the field is
	 * emptied. With no match, a non-empty value adds a new element: typing "0.4" in the 60° field
	 * adds a SolarHeatGainCoeff with solarIncidentAngle "60" and text 0.4. With no match and an
	 * empty value, nothing is added.
	 */
	private void setSolarHeatGainCoeff(String tagName, String value, String angle) {
		for (Element child : windowType.getChildren("SolarHeatGainCoeff", GBXMLNAMESPACE)) {
			if (Objects.equals(child.getAttributeValue("solarIncidentAngle"), angle)) {
				if (value.isEmpty()) {
					windowType.removeContent(child);
				} else {
					 child.setText(value);
				}
				return;
			}
		}
		if (!value.isEmpty()) {
			Element element = new Element("SolarHeatGainCoeff", GBXMLNAMESPACE);
			if (angle != null) {
				element.setAttribute("solarIncidentAngle", angle);
			}
			element.setText(value);
			windowType.addContent(element);
		}
	}
}

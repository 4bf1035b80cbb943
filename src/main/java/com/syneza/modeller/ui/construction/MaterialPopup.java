/*
 * Opens a modal form that edits one gbXML material element in place, with one text field per child
 * value. Each field writes to its child element on every keystroke: it creates the child, updates
 * it, or removes it when the field is emptied. open blocks in its own event loop until the shell
 * is disposed. A dispose listener then stamps unit attributes on the numeric children that remain.
 */
package com.syneza.modeller.ui.construction;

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

public class MaterialPopup {

	private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

	private Shell shell;
	private Element material;

	public MaterialPopup(Element material) {
		this.material = material;

		shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Material");
		shell.setSize(350, 400);
		shell.setLayout(new GridLayout(2, false));
		shell.addTraverseListener(e -> {
			if (e.keyCode == SWT.ESC)
				shell.close();
		});
		createContent();
	}

	public void open() {
		// This fires however the shell goes away, whether by the Close button, Escape or the
		// window frame, so every value left after editing gets its unit.
		shell.addDisposeListener(event -> applyUnits());
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	private void createContent() {

		addText("Name", "materialName", "Name");
		addText("Description", "materialDescription", "Description");
		addText("R-Value (" + "(m\u00B2.K)/W" + ")", "materialRValue", "R-value");
		addText("Thickness (" + "m" + ")", "materialThickness", "Thickness");
		addText("Conductivity (" + "W/(m.K)" + ")", "materialConductivity", "Conductivity");
		addText("Density (" + "kg/m\u00B3" + ")", "materialDensity", "Density");
		addText("Permeance (" + "Wb/A" + ")", "materialPermeance", "Permeance");
		addText("Porosity (" + "%" + ")", "materialPorosity", "Porosity");
		addText("Specific Heat (" + "J/(kg.K)" + ")", "materialSpecificHeat", "SpecificHeat");
		addText("Recycled Content (" + "%" + ")", "materialRecycledContent", "RecycledContent");

		Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}

	private Text addText(String labelText, String inputId, String xmlTag) {
		Label label = new Label(shell, SWT.NORMAL);
		label.setText(labelText + ":");
		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// The initial value is set before the modify listener is added, so filling the field does
		// not write back to the material.
		String value = material.getChildText(xmlTag, GBXMLNAMESPACE);
		if (value != null) {
			text.setText(value);
		}
		text.addModifyListener(e -> setXmlElementValue(xmlTag, text.getText()));
		return text;
	}

	private void setXmlElementValue(String tagName, String value) {
		// Emptying a field deletes every child with that tag. A non-empty value updates only the
		// first such child, and creates one when none exists. For example, typing "0.2" into
		// Thickness on a material with no Thickness child adds a Thickness child with text 0.2.
		if (value.isEmpty()) {
			material.removeChildren(tagName, GBXMLNAMESPACE);
		} else {
			Element child = material.getChild(tagName, GBXMLNAMESPACE);
			if (child == null) {
				child = new Element(tagName, GBXMLNAMESPACE);
				material.addContent(child);
			}
			child.setText(value);
		}
	}

	/**
	 * Name and Description carry no unit, so they are not listed here.
	 */
	private void applyUnits() {
		applyUnit("R-value", "SquareMeterKPerW");
		applyUnit("Thickness", "Meters");
		applyUnit("Conductivity", "WPerMeterK");
		applyUnit("Density", "KgPerCubicM");
		applyUnit("Permeance", "PermSI");
		applyUnit("Porosity", "Percent");
		applyUnit("SpecificHeat", "JPerKgK");
		applyUnit("RecycledContent", "Percent");
	}

	/**
	 * Sets the unit on each child with this tag and replaces any earlier unit. A tag with no child
	 * stays absent rather than being created.
	 */
	private void applyUnit(String tagName, String unit) {
		material.getChildren(tagName, GBXMLNAMESPACE).forEach(child -> child.setAttribute("unit", unit));
	}
}

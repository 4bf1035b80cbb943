/*
 * Edits one gbXML Construction element in a modal SWT dialog, writing each change straight into
 * the JDOM tree. The text fields mirror child elements of the construction and rewrite them on
 * every edit. The materials list is built by following the construction's LayerId references to
 * Layer and Material elements under the gbXML root. refresh rebuilds that list, the parallel
 * materialLayerIds, the sorted combo and possibleMaterials together, and each layer edit calls it
 * afterwards so row indexes stay aligned. open blocks in an event loop until the shell is
 * disposed.
 */
package com.syneza.modeller.ui.construction;

import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class ConstructionPopup {

	/**
	 * All gbXML lookups use this namespace; names looked up without it would not be found.
	 */
	private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
	private Shell shell;
	private Element gbxml;
	private Element construction;
	private List constructionMaterials;
	private Combo materialsCombo;
	/**
	 * Parallel to the combo entries: combo index i is possibleMaterials.get(i).
	 */
	private java.util.List<Element> possibleMaterials = new ArrayList<>();
	/** The LayerId that each row of constructionMaterials comes from. */
	private java.util.List<Element> materialLayerIds = new ArrayList<>();
	private Button moveUpButton;
	private Button moveDownButton;

	public ConstructionPopup(Element gbxml, Element construction) {
		this.construction = construction;
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(Display.getCurrent(), SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.gbxml = gbxml;
		shell.setText("Construction");
		shell.setSize(400, 500);
		shell.setLayout(new GridLayout(2, false));
		// Escape arrives as a traverse event and closes the dialog.
		shell.addTraverseListener(e -> {
			if (e.keyCode == SWT.ESC) {
				shell.close();
			}
		});
		createContent();
	}

	public void open() {
		shell.open();
		Display display = shell.getDisplay();
		// Nested event loop: open returns only after the shell is disposed, so the caller sees the
		// finished edits.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	private void createContent() {
		addText("Name", "Name");
		addText("Description", "Description", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		addText("U-Value (W/(m\u00b2.K))", "U-value");

		Label materialsLabel = new Label(shell, SWT.NONE);
		materialsLabel.setText("Materials:");
		materialsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));

		constructionMaterials = new List(shell, SWT.BORDER);
		constructionMaterials.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Double click or Enter opens the first Material whose Name equals the row text, so
		// materials with the same name resolve to the first one; refresh then shows any rename.
		constructionMaterials.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				String[] selection = constructionMaterials.getSelection();
				if (selection.length > 0) {
					// The list shows material names
					String materialName = selection[0];
					for (Element material : gbxml.getChildren("Material", GBXMLNAMESPACE)) {
						if (materialName.equals(material.getChildText("Name", GBXMLNAMESPACE))) {
							new MaterialPopup(material).open();
							refresh();
							return;
						}
					}
				}
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtonStates();
			}
		});

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Two equal columns so Move Up and Move Down share the width.
		GridLayout buttonLayout = new GridLayout(2, true);
		buttonLayout.marginWidth = 0;
		buttonComposite.setLayout(buttonLayout);

		moveUpButton = new Button(buttonComposite, SWT.PUSH);
		moveUpButton.setText("Move Up");
		moveUpButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		moveUpButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveLayerUp();
			}
		});

		moveDownButton = new Button(buttonComposite, SWT.PUSH);
		moveDownButton.setText("Move Down");
		moveDownButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		moveDownButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveLayerDown();
			}
		});

		Button removeButton = new Button(shell, SWT.PUSH);
		removeButton.setText("Remove Material");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeMaterial();
			}
		});

		materialsCombo = new Combo(shell, SWT.BORDER | SWT.DROP_DOWN);
		materialsCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Button addButton = new Button(shell, SWT.PUSH);
		addButton.setText("Add Material");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addMaterial();
			}
		});

		Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		closeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		// refresh runs last because it fills the list and combo and sets the buttons, which must
		// already exist.
		refresh();
	}

	/**
	 * Does nothing at row 0 or with no selection (-1); after refresh rebuilds the list, the moved
	 * row is reselected at its new index.
	 */
	private void moveLayerUp() {
		int selectedIndex = constructionMaterials.getSelectionIndex();
		// A row stands for its LayerId, so a layer of two materials moves as a whole.
		if (selectedIndex > 0) {
			swapLayers(selectedIndex, selectedIndex - 1);
			refresh();
			constructionMaterials.select(selectedIndex - 1);
			updateButtonStates();
		}
	}

	/**
	 * The last row cannot move down, so the selection is compared with itemCount - 1.
	 */
	private void moveLayerDown() {
		int selectedIndex = constructionMaterials.getSelectionIndex();
		if (selectedIndex < constructionMaterials.getItemCount() - 1) {
			swapLayers(selectedIndex, selectedIndex + 1);
			refresh();
			constructionMaterials.select(selectedIndex + 1);
			updateButtonStates();
		}
	}

	/**
	 * Row indexes are turned into positions among the construction's LayerId children via
	 * materialLayerIds, so skipped layers don't shift the mapping: with LayerIds [A,B,C] where B's
	 * layer is missing, rows are A and C, and swapping rows 0 and 1 swaps positions 0 and 2,
	 * giving [C,B,A].
	 */
	private void swapLayers(int index1, int index2) {
		// A copy, because JDOM's live child list would empty as the elements are detached below.
		java.util.List<Element> layerIds = new ArrayList<>(construction.getChildren("LayerId", GBXMLNAMESPACE));
		Element layer1 = materialLayerIds.get(index1);
		Element layer2 = materialLayerIds.get(index2);
		index1 = layerIds.indexOf(layer1);
		index2 = layerIds.indexOf(layer2);

		// Update the construction element
		new ArrayList<>(layerIds).forEach(layerId -> layerId.detach());
		// The LayerIds detached above are re-added with addContent in swapped order, so they now
		// follow any other children of the construction.
		layerIds.set(index1, layer2);
		layerIds.set(index2, layer1);
		construction.addContent(layerIds);
	}

	/**
	 * With no selection (-1), Move Up is disabled.
	 */
	private void updateButtonStates() {
		int selectedIndex = constructionMaterials.getSelectionIndex();
		moveUpButton.setEnabled(selectedIndex > 0);
		moveDownButton.setEnabled(selectedIndex < constructionMaterials.getItemCount() - 1);
	}

	private Text addText(String labelText, String xmlTag) {
		return addText(labelText, xmlTag, SWT.SINGLE);
	}

	/**
	 * The modify listener is attached after the initial setText, so filling the field does not
	 * write to the XML.
	 */
	private Text addText(String labelText, String xmlTag, int style) {
		Label label = new Label(shell, SWT.NONE);
		label.setText(labelText + ":");
		Text text = new Text(shell, style | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		String value = construction.getChildText(xmlTag, GBXMLNAMESPACE);
		if (value != null) {
			text.setText(value);
		}
		text.addModifyListener(e -> setXmlElementValue(xmlTag, text.getText()));
		return text;
	}

	/**
	 * An empty field removes every child with that tag instead of leaving an empty element;
	 * otherwise the first matching child is updated, or a new one is appended.
	 */
	private void setXmlElementValue(String tagName, String value) {
		if (value.isEmpty()) {
			construction.removeChildren(tagName, GBXMLNAMESPACE);
		} else {
			Element child = construction.getChild(tagName, GBXMLNAMESPACE);
			if (child == null) {
				child = new Element(tagName, GBXMLNAMESPACE);
				construction.addContent(child);
			}
			child.setText(value);
		}
	}

	/**
	 * Widgets and both parallel lists are cleared together; materialLayerIds is refilled inside
	 * getConstructionMaterials, so it must be cleared first. Row 0 is selected afterwards, which
	 * selects nothing when the list is empty.
	 */
	private void refresh() {
		constructionMaterials.removeAll();
		materialsCombo.removeAll();
		possibleMaterials.clear();
		materialLayerIds.clear();
		java.util.List<Element> materials = getConstructionMaterials();
		for (Element material : materials) {
			constructionMaterials.add(material.getChildText("Name", GBXMLNAMESPACE));
		}
		// Combo entries are sorted by Name, and possibleMaterials is filled in the same order so a
		// combo index maps to its element.
		java.util.List<Element> allMaterials = ListFunctions.sortBy(gbxml.getChildren("Material", GBXMLNAMESPACE), material -> material.getChildText("Name", GBXMLNAMESPACE));
		for (Element material : allMaterials) {
			materialsCombo.add(material.getChildText("Name", GBXMLNAMESPACE));
			possibleMaterials.add(material);
		}
		constructionMaterials.select(0);
		updateButtonStates();
	}

	/**
	 * Follows LayerId → Layer → MaterialId → Material. Missing layers or materials are skipped, so
	 * the list can be shorter than the number of LayerIds. Each material's LayerId goes into
	 * materialLayerIds.
	 */
	private java.util.List<Element> getConstructionMaterials() {
		java.util.List<Element> materials = new ArrayList<>();
		for (Element layerId : construction.getChildren("LayerId", GBXMLNAMESPACE)) {
			Element layer = getLayer(layerId.getAttributeValue("layerIdRef"));
			if (layer != null) {
				for (Element materialId : layer.getChildren("MaterialId", GBXMLNAMESPACE)) {
					Element material = getMaterial(materialId.getAttributeValue("materialIdRef"));
					if (material != null) {
						materials.add(material);
						materialLayerIds.add(layerId);
					}
				}
			}
		}
		return materials;
	}

	/**
	 * Each added material gets its own new Layer with one MaterialId, appended to the root, plus a
	 * LayerId appended to the construction, so it shows last in the list. Typed text that matches
	 * no combo entry gives index -1 and adds nothing.
	 */
	private void addMaterial() {
		int selectedIndex = materialsCombo.getSelectionIndex();
		if (selectedIndex >= 0) {
			Element selectedMaterial = possibleMaterials.get(selectedIndex);
			if (selectedMaterial != null) {
				String selectedMaterialId = selectedMaterial.getAttributeValue("id");
				// The id comes from generateId over the existing Layer ids: with layer_1 and
				// layer_7 present, the new id is layer_8.
				String layerId = generateId("layer_", gbxml.getChildren("Layer", GBXMLNAMESPACE));
				Element layer = new Element("Layer", GBXMLNAMESPACE).setAttribute("id", layerId);
				layer.addContent(new Element("MaterialId", GBXMLNAMESPACE).setAttribute("materialIdRef", selectedMaterialId));
				construction.addContent(new Element("LayerId", GBXMLNAMESPACE).setAttribute("layerIdRef", layerId));
				gbxml.addContent(layer);
				refresh();
			}
		}
	}

	/**
	 * Removes the LayerId under the selected row; the Layer itself is deleted from the root only
	 * when no Construction still refers to it, and the Material is always kept.
	 */
	private void removeMaterial() {
		int selectedIndex = constructionMaterials.getSelectionIndex();
		if (selectedIndex >= 0) {
			// Same row to LayerId mapping as the layer moves.
			Element layerId = materialLayerIds.get(selectedIndex);
			String layerIdRef = layerId.getAttributeValue("layerIdRef");
			construction.removeContent(layerId);
			// Runs after the removal, so only references from elsewhere keep the layer.
			if (!isLayerUsed(layerIdRef)) {
				Element layer = getLayer(layerIdRef);
				if (layer != null) {
					gbxml.removeContent(layer);
				}
			}
			refresh();
		}
	}

	/**
	 * Scans every Construction in the document, including the one being edited.
	 */
	private boolean isLayerUsed(String layerId) {
		for (Element construction : gbxml.getChildren("Construction", GBXMLNAMESPACE)) {
			for (Element layerIdElement : construction.getChildren("LayerId", GBXMLNAMESPACE)) {
				if (layerIdElement.getAttributeValue("layerIdRef").equals(layerId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Linear search by the id attribute; null when none matches, which getConstructionMaterials
	 * skips.
	 */
	private Element getLayer(String id) {
		for (Element layer : gbxml.getChildren("Layer", GBXMLNAMESPACE)) {
			if (layer.getAttributeValue("id").equals(id)) {
				return layer;
			}
		}
		return null;
	}

	private Element getMaterial(String id) {
		for (Element material : gbxml.getChildren("Material", GBXMLNAMESPACE)) {
			if (material.getAttributeValue("id").equals(id)) {
				return material;
			}
		}
		return null;
	}

	/**
	 * Takes the largest all-digit suffix after prefix and adds one; ids such as layer_a are
	 * ignored, and when none match the result is prefix followed by 1.
	 */
	private String generateId(String prefix, java.util.List<Element> elements) {
		int max = 0;
		for (Element element : elements) {
			String id = element.getAttributeValue("id");
			if (id.startsWith(prefix)) {
				String suffix = id.substring(prefix.length());
				if (suffix.matches("\\d+")) {
					max = Math.max(max, Integer.parseInt(suffix));
				}
			}
		}
		return prefix + (max + 1);
	}
}

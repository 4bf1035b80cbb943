/*
 * Puts a GbxmlTree above a GbxmlPropertyForm in a vertical split, or shows the form alone when
 * showTree is false, and passes setters, selections and listeners to whichever parts exist. When
 * the tree is present, its selection callback feeds the selected ids straight into the form, so
 * the form follows the tree. Calls that only the tree handles, such as setSpaces and setOpenings,
 * do nothing without it.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.ui.VirtualTree.VirtualTreeItem;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.gwt.shared.util.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

class GbxmlTreeAndProperties {
  private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

  private final GbxmlTree tree;
  private final GbxmlPropertyForm propertyForm;

  private Document gbxml;

  record TreeItemData(List<String> spaceIds, List<String> surfaceIds, List<String> openingIds) {
    public List<String> ids() {
      List<String> ids = new ArrayList<>();
      if (spaceIds != null) {
        ids.addAll(spaceIds);
      }
      if (surfaceIds != null) {
        ids.addAll(surfaceIds);
      }
      if (openingIds != null) {
        ids.addAll(openingIds);
      }
      return ids;
    }
  }

  public GbxmlTreeAndProperties(Composite parent, boolean showTree) {
    if (showTree) {

      // With the tree shown, the tree takes 55 percent of the height and the form 45; otherwise
      // tree stays null and each method checks it before use.
      SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
      tree = new GbxmlTree(sashForm);
      propertyForm = new GbxmlPropertyForm(sashForm);
      // Registered before any outside callback, so on each selection the form is updated before
      // later callbacks run.
      tree.addSurfacesSelectedCallback(ids -> {
        propertyForm.selectIds(ids);
      });
      sashForm.setWeights(new int[] {55, 45});
    } else {
      tree = null;
      propertyForm = new GbxmlPropertyForm(parent);
    }
  }

  /**
   * Selects in the tree if there is one and always in the form, so both parts show the same ids.
   */
  public void selectSurfaces(java.util.Set<String> surfaceIds) {
    if (tree != null) {
      tree.selectSurfaces(surfaceIds);
    }
    propertyForm.selectIds(surfaceIds);
  }

  private static boolean anyIntersection(Collection<?> list1, Collection<?> list2) {
    java.util.HashSet<Object> set = new java.util.HashSet<>(list1);
    return ListFunctions.any(list2, set::contains);
  }

  /**
   * Without a tree nothing is selected here, so the callback is dropped.
   */
  public void addSurfacesSelectedCallback(Consumer<java.util.Set<String>> callback) {
    if (tree != null) {
      tree.addSurfacesSelectedCallback(callback);
    }
  }

  /**
   * Edits made from the form or from the tree's context menus both reach the same listener.
   */
  public void addModelChangedListener(Runnable runnable) {
    propertyForm.addModelChangedListener(runnable);
    if (tree != null) {
      tree.addModelChangedListener(runnable);
    }
  }


  /**
   * Hands the same Document to both parts, so tree edits change the document the form was given;
   * no tree rebuild happens here.
   */
  public void setGbxml(Document gbxml) {
    this.gbxml = gbxml;
    propertyForm.setGbxml(gbxml);
    if (tree != null) {
      tree.setGbxml(gbxml);
    }
  }

  /**
   * Constructions go only to the form.
   */
  public void setConstructionsGbxml(Element constructionsGbxml) {
    propertyForm.setConstructionsGbxml(constructionsGbxml);
  }

  /**
   * Ignored without a tree; with one, all three of its trees are rebuilt.
   */
  public void setSpaces(Map<Element, java.util.Set<String>> spacesBySurface) {
    if (tree != null) {
      tree.setSpaces(spacesBySurface);
    }
  }

  public void setOpenings(Map<Element, Element> surfacesByOpening) {
    if (tree != null) {
      tree.setOpenings(surfacesByOpening);
    }
  }

  private VirtualTreeItem createOpeningItem(Element openingElement) {
    String openingId = openingElement.getAttributeValue("id");
    String openingType = openingElement.getAttributeValue("openingType");
    VirtualTreeItem openingItem = new VirtualTreeItem();
    openingItem.setData(new TreeItemData(null, null, List.of(openingId)));
    openingItem.setText(openingId, openingType);
    return openingItem;
  }

  private static Map<String, Set<Element>> getSurfacesBySpace(Map<Element, java.util.Set<String>> spacesBySurface) {
    Map<String, Set<Element>> surfacesBySpace = new TreeMap<>(new NaturalOrderComparator());
    spacesBySurface.forEach((surface, spaceIds) -> {
      for (String spaceId : spaceIds) {
        surfacesBySpace.computeIfAbsent(spaceId, k -> new LinkedHashSet<>()).add(surface);
      }
    });
    return surfacesBySpace;
  }
}

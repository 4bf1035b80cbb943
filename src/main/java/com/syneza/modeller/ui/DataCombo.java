/*
 * Wraps an SWT Combo and keeps a parallel list of data values, so a selected entry can be turned
 * back into its data by index.
 */
package com.syneza.modeller.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class DataCombo<T> {
    private final Combo combo;
    /**
     * Index i here belongs to combo entry i; only add() appends to both, so entries added straight
     * through getCombo have no data.
     */
    private final List<T> dataList=new ArrayList<>();

    public DataCombo(Composite parent, int style) {
        this.combo = new Combo(parent, style);
    }

    public void setLayoutData(Object layoutData)
    {
        combo.setLayoutData(layoutData);
    }

    public void add(String text) {
        add(text, null);
    }

    public void add(String text, T data)
    {
        combo.add(text);
        dataList.add(data);
    }

    public void setText(String text)
    {
        combo.setText(text);
    }

    public Combo getCombo()
    {
        return combo;
    }

    public T getSelectedData()
    {
        int selectionIndex = combo.getSelectionIndex();
        // A selection index of -1, meaning nothing is selected, gives null.
        return selectionIndex>=0?dataList.get(selectionIndex):null;
    }

}

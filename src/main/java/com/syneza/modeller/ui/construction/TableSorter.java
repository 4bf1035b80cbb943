/*
 * Sorts table rows by the clicked header. addSortHandlers keeps the column and direction on the
 * SWT Table itself and then calls the owner's refresh, which reads them back and passes them to
 * sortBy with a key that gives each row's cell text. The shared CELLS comparator orders numeric
 * text before other text.
 */
package com.syneza.modeller.ui.construction;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Column-header sorting for the construction tables. The table's own sort column and direction
 * hold the state; the owner reads them back when it fills the rows.
 */
public class TableSorter {

    /**
     * Column 0 ascending is set at once, because the owners' fillTable indexes its tags by the sort
     * column. A header click then sorts by that column, ascending, or flips the direction if it
     * already was the sort column, and runs refresh.
     */
    public static void addSortHandlers(Table table, Runnable refresh) {
        table.setSortColumn(table.getColumn(0));
        table.setSortDirection(SWT.UP);
        for (TableColumn column : table.getColumns()) {
            column.addListener(SWT.Selection, event -> {
                // Identity comparison works because both references are the table's own column
                // objects; clicking the sorted column three times gives DOWN, UP, DOWN.
                if (table.getSortColumn() == column) {
                    table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
                } else {
                    table.setSortColumn(column);
                    table.setSortDirection(SWT.UP);
                }
                refresh.run();
            });
        }
    }

    /**
     * Returns a sorted copy. The input is often a live JDOM child list, and sorting it in place
     * would reorder the document.
     */
    public static <T> List<T> sortBy(List<T> items, boolean ascending, Function<? super T, String> key) {
        // reversed() flips the whole order, so a descending sort puts text cells first and then
        // the numbers, largest first.
        Comparator<T> comparator = Comparator.comparing(key, CELLS);
        // The stream sort is stable, so rows with equal keys keep their input order, and toList
        // returns an unmodifiable list.
        return items.stream().sorted(ascending ? comparator : comparator.reversed()).toList();
    }

    /**
     * Numeric cells (U-value, R-value, ...) compare by value and come before text cells, which
     * compare as strings. For example 0.035 < 0.13 < 10, and an empty cell sorts after numbers.
     */
    private static final Comparator<String> CELLS = Comparator.comparing(TableSorter::parse,
            Comparator.nullsLast(Comparator.<Double>naturalOrder())).thenComparing(Comparator.naturalOrder());

    /**
     * Any text that is not a number maps to null, which nullsLast places after every number; equal
     * values such as "1" and "1.0" then fall back to string order, "1" first.
     */
    private static Double parse(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

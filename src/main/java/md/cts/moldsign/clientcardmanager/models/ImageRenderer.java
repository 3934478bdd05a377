/*
 * Shows a cell's value as a centred icon with no text, by letting the default renderer set colours
 * and border for selection and focus with a null value, then putting the icon on it.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws an icon cell of the certificate table.
 */
public class ImageRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        // The cell value must be an Icon or null; anything else throws ClassCastException.
        setIcon((Icon) value);
        setHorizontalAlignment(CENTER);
        return this;
    }
}

package org.vellario.ext.org.magicwerk.brownies.core.swing;

import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

//@checkstyle:off MagicNumber (40 lines)
/**
 * Utility class for standard Swing components.
 */
public class JComboBoxTools {

	/**
	 * Automatically adjusts max row count depending on model size.
	 * 
	 * @param comboBox		combo box
	 * @param maxRow		max row count or -1 for no limit
	 */
	public static void setAutoMaxRowCount(final JComboBox<?> comboBox, final int maxRow) {
		// Only the model set at call time is watched. A model installed later gets no listener.
		comboBox.getModel().addListDataListener(new ListDataListener() {

			{
				// Runs once at registration so the row count fits the current items before any
				// change event.
				setMaximumRowCount();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				setMaximumRowCount();
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				setMaximumRowCount();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				setMaximumRowCount();
			}

			void setMaximumRowCount() {
				int num = comboBox.getItemCount();
				// -1 disables the cap. Example: maxRow 8 with 20 items gives 8 rows, with 3 items
				// gives 3.
				if (maxRow != -1 && num > maxRow) {
					num = maxRow;
				}
				comboBox.setMaximumRowCount(num);
			}
		});
	}
}

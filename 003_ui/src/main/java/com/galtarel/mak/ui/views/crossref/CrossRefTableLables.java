/*
 * Gives each cross reference target its text in the five table columns, with no images. Each
 * column has one function in a fixed array, indexed by column number. Each function tests a
 * predicate on the target and returns its text when the predicate holds, or an empty string
 * otherwise. Read, update and call columns show a single letter when the flag is set, and the last
 * two always show the program name and the name of the target's path.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.Target;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides labels for the cross reference target.
 */
public final class CrossRefTableLables implements ITableLabelProvider {
	/*
	 * Text functions, one per table column.
	 */
	private static final ColumnFunction[] FUNCTIONS = new ColumnFunction[] {
			new AbstractColumnFunction() {
			// Column 0 shows "R" for targets that are read, blank otherwise.
			@Override
			boolean predicate(final Target t) {
				return t.isRead();
			}

			@Override
			String getResult(final Target t) {
				return "R";
			}
		},
			new AbstractColumnFunction() {
			// Column 1 shows "U" for targets that are updated.
			@Override
			boolean predicate(final Target t) {
				return t.isUpdate();
			}

			@Override
			String getResult(final Target t) {
				return "U";
			}
		},
			new AbstractColumnFunction() {
			// Column 2 shows "C" for targets that are called.
			@Override
			boolean predicate(final Target t) {
				return t.isCall();
			}

			@Override
			String getResult(final Target t) {
				return "C";
			}
		},
			new AbstractColumnFunction() {
			// Column 3 always shows the program name.
			@Override
			boolean predicate(final Target t) {
                return true;
			}

			@Override
			String getResult(final Target t) {
				return t.getProgramName();
			}
		}, new AbstractColumnFunction() {
			// Column 4 always shows the name of the target's path.
			@Override
			boolean predicate(final Target t) {
				return true;
			}

			@Override
			String getResult(final Target t) {
				return t.getPath().getName();
			}
		} };

	/**
	 * No column has an image.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/*
	 * @see ITableLabelProvider#getColumnText(Object, int)
	 */
	public String getColumnText(Object obj, int col) {
		// The column index selects the function directly, so the array order must match the
		// table's column order; an index of 5 or more throws, and the element must be a Target.
		return FUNCTIONS[col].getText((Target) obj);
	}

	/*
	 * @see IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		// empty
	}

	/*
	 * @see IBaseLabelProvider#dispose()
	 */
	public void dispose() {
		// empty
	}

	/*
	 * @see IBaseLabelProvider#isLabelProperty(Object, String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning true makes every property change count as affecting the labels.
		return true;
	}

	/*
	 * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		// empty
	}

	/**
	 * One text function per column, taking the target shown in the row.
	 */
	private interface ColumnFunction {
		String getText(Target source);
	}

	protected abstract static class AbstractColumnFunction implements
			ColumnFunction {
		/**
		 * Final so every column keeps the same rule: text only when the predicate holds.
		 */
		public final String getText(final Target t) {
			if (predicate(t)) {
				return getResult(t);
			}

			// A failed predicate gives an empty cell, not null.
			return "";
		}

		abstract boolean predicate(final Target t);

		abstract String getResult(final Target t);
	}
}

/*
 * Shows a lock image in each table cell from the record's lock status, and a tooltip naming the
 * user who holds the lock. Both images are created once, when the provider is built, and are freed
 * only in dispose, so the provider must be disposed to release them.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * CellLabelProvider to handle the lock images of the table
 */
public final class LanguageModifiedCellLabelProvider extends CellLabelProvider
{

	private Image m_imageGreenLock = MAKUIPlugin.getImageDescriptor("icons/locked2.gif").createImage(); //$NON-NLS-1$

	private Image m_imageRedLock = MAKUIPlugin.getImageDescriptor("icons/locked3.GIF").createImage(); //$NON-NLS-1$

	public String getToolTipText(Object element)
	{
		String user = ((LanguageModifiedRecord) element).getUserLock();
		// A null or empty user is returned as it is; only a real user name is put into the
		// formatted message.
		if (user != null && !"".equals(user)) //$NON-NLS-1$
		{
			user = Messages.getString("LanguageModifiedEditor.info.locked_by", user); //$NON-NLS-1$
		}
		return user;
	}

	public Point getToolTipShift(Object object)
	{
		return new Point(5, 5);
	}

	public void update(ViewerCell cell)
	{
		LanguageModifiedRecord record = (LanguageModifiedRecord) cell.getElement();
		// Status 1 gets the green image and 2 the red one. Any other value clears the image so
		// that a reused cell does not keep an old lock icon.
		if (record.getLockStatus() == 1)
		{
			cell.setImage(m_imageGreenLock);
		} else if (record.getLockStatus() == 2)
		{
			cell.setImage(m_imageRedLock);
		} else
		{
			cell.setImage(null);
		}
	}

	public void dispose()
	{
		m_imageGreenLock.dispose();
		m_imageRedLock.dispose();
	}
}

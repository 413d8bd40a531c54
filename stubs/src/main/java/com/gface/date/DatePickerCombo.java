package com.gface.date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for com.gface.date.DatePickerCombo (the GFace SWT date picker, on no registry). Only the members MAK
 * calls: a text field (the first child) showing the date, and a button that opens a calendar to pick one.
 */
public class DatePickerCombo extends Composite {

	private final Text m_text;
	private Date m_date;

	public DatePickerCombo(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 1;
		setLayout(layout);
		m_text = new Text(this, style);
		m_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button button = new Button(this, SWT.ARROW | SWT.DOWN);
		button.addListener(SWT.Selection, e -> openCalendar());
	}

	private void openCalendar() {
		Shell popup = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		popup.setText("Select date");
		popup.setLayout(new GridLayout(1, false));
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Calendar selected = Calendar.getInstance();
		if (m_date != null) {
			selected.setTime(m_date);
		}
		calendar.setDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
		Button ok = new Button(popup, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		ok.addListener(SWT.Selection, e -> {
			Calendar picked = Calendar.getInstance();
			picked.clear();
			picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			setDate(picked.getTime());
			popup.close();
		});
		calendar.addListener(SWT.DefaultSelection, e -> ok.notifyListeners(SWT.Selection, null));
		popup.setDefaultButton(ok);
		popup.pack();
		popup.setLocation(toDisplay(0, getSize().y));
		popup.open();
	}

	/**
	 * Selects the date and shows it in the text field.
	 */
	public void setDate(Date date) {
		m_date = date;
		m_text.setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
	}

	public Date getDate() {
		return m_date;
	}

	public String getText() {
		return m_text.getText();
	}

	public void setEditable(boolean editable) {
		m_text.setEditable(editable);
	}

	public void addModifyListener(ModifyListener listener) {
		m_text.addModifyListener(listener);
	}
}

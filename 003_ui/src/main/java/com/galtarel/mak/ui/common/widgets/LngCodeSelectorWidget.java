/*
 * Offers language codes from LangUtils.listAllLanguageCodes in a read-only combo. The widget is
 * its own combo SelectionListener and relays both plain and default selection to every registered
 * LngCodeSelectionListener, which then calls getSelection.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.util.language.LangUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A widget for selecting a language.
 */
public final class LngCodeSelectorWidget extends Composite implements SelectionListener {

  private Combo m_combo;
  private List<LngCodeSelectionListener> m_listeners;


  public LngCodeSelectorWidget(Composite parent) {
    super(parent, SWT.NONE);

    // Set Layout Data and LayoutManager on itself.
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
    // The widget sets its own GridData, so its parent must use a GridLayout.
    this.setLayoutData(layoutData);
    this.setLayout(new GridLayout());

    m_listeners = new ArrayList<>();
    m_combo = new Combo(this, SWT.READ_ONLY);
    m_combo.setLayoutData(new GridData());
    for (String lngCode : LangUtils.listAllLanguageCodes()) {
      m_combo.add(lngCode);
    }
    m_combo.addSelectionListener(this);
  }


  public String getSelection() {
    return m_combo.getText();
  }


  public void setSelectedLngCode(String lngCode) {
    if (lngCode == null) {
      m_combo.deselectAll();
    } else {
      // Upper-cases before lookup, so "en" finds "EN"; an unknown code gives index -1, which
      // Combo.select ignores, leaving the selection unchanged. Selecting in code fires no
      // selection event, so listeners are not called.
      m_combo.select(m_combo.indexOf(lngCode.toUpperCase()));
    }
  }


  public void addSelectionListener(LngCodeSelectionListener listener) {
    // There is no duplicate check, so a listener added twice is called twice.
    m_listeners.add(listener);
  }


  public void widgetDefaultSelected(SelectionEvent e) {
    callListeners();
  }


  private void callListeners() {
    for (LngCodeSelectionListener listener : m_listeners) {
      listener.selectionChanged();
    }
  }


  @Override
  public void widgetSelected(SelectionEvent e) {
    callListeners();
  }

}

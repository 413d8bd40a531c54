package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.ui.common.AbstractMAKDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A dialog to use when we need to ask the user which filters they want to use.
 */
public final class ActionLogFilterDialog extends AbstractMAKDialog {

  /** The Constant FIX_FILTER. */
  public static final int FIX_FILTER = 1; // 2^0

  /** The Constant COMPONENT_FILTER. */
  public static final int COMPONENT_FILTER = 4; // 2^2

  /** The Constant STATUS_FILTER. */
  public static final int STATUS_FILTER = 8; // 2^3

  /** The Constant USER_FILTER. */
  public static final int USER_FILTER = 16; // 2^4

  /** The m_selected user. */
  private String m_selectedUser;

  /** The m_selected statuses. */
  private String[] m_selectedStatuses;

  /** The m_selected components. */
  private String[] m_selectedComponents;

  /** The m_selected fix types. */
  private String[] m_selectedFixTypes;

  /** The m_filters. */
  private int m_filters;

  /** The m_user combo. */
  private Combo m_userCombo;

  /** The status, component and fix tables. */
  private Table m_statusTable, m_componentTable, m_fixTable;

  /** The m_users. */
  private String[] m_users;

  /** The m_components. */
  private String[] m_components;

  /** The m_statuses. */
  private String[] m_statuses;

  /** The m_fix types. */
  private String[] m_fixTypes;

  /**
   * Instantiates a new action log filter dialog.
   * 
   * @param parentShell
   *          the parent shell
   * @param filters
   *          the filters
   */
  public ActionLogFilterDialog(Shell parentShell, int filters) {
    super(parentShell);
    // A bit mask of the *_FILTER constants that chooses which groups are shown. For example, 12 (4
    // | 8) shows only the component and status groups.
    m_filters = filters;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.galtarel.mak.ui.common.AbstractMAKDialog#createDialogArea(org.eclipse.
   * swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.widthHint = 300;
    panel.setLayoutData(layoutData);
    GridLayout layout = new GridLayout(1, true);
    panel.setLayout(layout);

    int c = 0;
    // Groups are always laid out in this order: fix, component, status, user, whatever bits are
    // set.
    if ((FIX_FILTER & m_filters) > 0) {
      addFixFilter(panel);
      c++;
    }
    if ((COMPONENT_FILTER & m_filters) > 0) {
      addComponentFilter(panel);
      c++;
    }
    if ((STATUS_FILTER & m_filters) > 0) {
      addStatusFilter(panel);
      c++;
    }
    if ((USER_FILTER & m_filters) > 0) {
      addUserFilter(panel);
      c++;
    }

    panel.pack();

    return panel;
  }

  /**
   * Adds the user filter.
   * 
   * @param parent
   *          the parent
   */
  private void addUserFilter(Composite parent) {
    Group group = createGroup(parent, "Select user");
    // The combo is filled from m_users, so setUsers must be called before the dialog opens for
    // users to appear.
    m_userCombo = createCombo(group, m_users, m_selectedUser);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_userCombo.setLayoutData(layoutData);
  }

  /**
   * Adds the status filter.
   * 
   * @param parent
   *          the parent
   */
  private void addStatusFilter(Composite parent) {
    Group group = createGroup(parent, "Select status(es)");
    m_statusTable = createTable(group, m_statuses, m_selectedStatuses);
    m_statusTable.pack();
  }

  /**
   * Adds the component filter.
   * 
   * @param parent
   *          the parent
   */
  private void addComponentFilter(Composite parent) {
    Group group = createGroup(parent, "Select component(s)");
    m_componentTable = createTable(group, m_components, m_selectedComponents);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_componentTable.setLayoutData(layoutData);
  }

  /**
   * Creates the table.
   * 
   * @param parent
   *          the parent
   * @param items
   *          the items
   * @param checked
   *          the checked
   * @return the table
   */
  private Table createTable(Composite parent, String[] items, String[] checked) {
    // Each row carries a check box. A row starts checked when its text is in the preset selection.
    Table table =
                    new Table(parent, SWT.BORDER | SWT.CHECK | SWT.MULTI);

    // A null item list gives an empty table.
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(items[i]);
        item.setChecked(isChecked(items[i], checked));
      }
    }

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    table.setLayoutData(layoutData);

    return table;
  }

  /**
   * Checks if is checked.
   * 
   * @param item
   *          the item
   * @param selectedItems
   *          the selected items
   * @return true, if is checked
   */
  private boolean isChecked(String item, String[] selectedItems) {

    // An exact, case-sensitive match. A null selection checks nothing.
    if (selectedItems != null) {
      for (int i = 0; i < selectedItems.length; i++) {
        if (selectedItems[i].equals(item)) {
          return true;
        }
      }

      return false;
    }

    return false;

  }

  /**
   * Adds the fix filter.
   * 
   * @param parent
   *          the parent
   */
  private void addFixFilter(Composite parent) {
    Group group = createGroup(parent, "Select location(s)");
    m_fixTable = createTable(group, m_fixTypes, m_selectedFixTypes);
  }

  /**
   * Creates the combo.
   * 
   * @param parent
   *          the parent
   * @param items
   *          the items
   * @param selectedItem
   *          the selected item
   * @return the combo
   */
  private Combo createCombo(Composite parent, String[] items,
                  String selectedItem) {
    Combo combo = new Combo(parent, SWT.READ_ONLY);
    combo.setVisibleItemCount(10);
    combo.setEnabled(true);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
    combo.setLayoutData(layoutData);

    fillCombo(combo, items, selectedItem);

    return combo;
  }

  /**
   * Fill combo.
   * 
   * @param combo
   *          the combo
   * @param items
   *          the items
   * @param selectedItem
   *          the selected item
   */
  private void fillCombo(Combo combo, String[] items, String selectedItem) {
    // A null item list leaves the combo empty, without even the blank entry.
    combo.removeAll();

    if (items == null) {
      return;
    }

    // The blank first entry means no user. It stays selected unless the preset user is found.
    combo.add("");
    combo.select(0);

    for (int i = 0; i < items.length; i++) {
      combo.add(items[i]);
      if (items[i].equals(selectedItem)) {
        // The index is shifted by one for the blank entry. For example, items {"A", "B"} with "B"
        // preset selects index 2.
        combo.select(i + 1);
      }
    }

  }

  /**
   * Creates the group.
   * 
   * @param parent
   *          the parent
   * @param text
   *          the text
   * @return the group
   */
  private Group createGroup(Composite parent, String text) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(text);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(layoutData);
    GridLayout layout = new GridLayout();
    group.setLayout(layout);

    return group;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // Groups that are not shown have no widget, so their selection becomes an empty array or ""
    // here. This replaces any preset values.
    m_selectedFixTypes = getCheckedItems(m_fixTable);
    m_selectedComponents = getCheckedItems(m_componentTable);
    m_selectedStatuses = getCheckedItems(m_statusTable);
    m_selectedUser = getSelectedItem(m_userCombo);

    super.okPressed();
  }

  /**
   * Gets the selected item.
   * 
   * @param combo
   *          the combo
   * @return the selected item
   */
  private String getSelectedItem(Combo combo) {
    if (combo == null) {
      // No combo means no user. The value "" is the same as choosing the blank entry.
      return "";
    }

    // The combo is read-only, so its text is the selected entry, or "" for the blank one.
    return combo.getText();
  }

  /**
   * Gets the checked items.
   * 
   * @param table
   *          the table
   * @return the checked items
   */
  private String[] getCheckedItems(Table table) {

    if (table == null) {
      return new String[0];
    }

    TableItem[] items = table.getItems();
    List<String> values = new ArrayList<>();
    for (int i = 0; i < items.length; i++) {
      if (items[i].getChecked()) {
        values.add(items[i].getText());
      }
    }
    return values.toArray(new String[values.size()]);
  }

  /**
   * Gets the selected fix types.
   * 
   * @return the selected fix types
   */
  public String[] getSelectedFixTypes() {
    // Never returns null. An empty array means nothing was selected or nothing was set.
    if (m_selectedFixTypes != null) {
      return m_selectedFixTypes;
    }
    return new String[0];
  }

  /**
   * Gets the selected components.
   * 
   * @return the selected components
   */
  public String[] getSelectedComponents() {
    if (m_selectedComponents != null) {
      return m_selectedComponents;
    }
    return new String[0];
  }

  /**
   * Gets the selected statuses.
   * 
   * @return the selected statuses
   */
  public String[] getSelectedStatuses() {
    if (m_selectedStatuses != null) {
      return m_selectedStatuses;
    }

    return new String[0];
  }

  /**
   * Gets the selected user.
   * 
   * @return the selected user
   */
  public String getSelectedUser() {
    // Returns null only if neither setSelectedUser nor OK has set a value.
    if (m_selectedUser != null) {
      return m_selectedUser;
    }
    return null;
  }

  /**
   * Sets the selected fix types.
   * 
   * @param fixTypes
   *          The m_selected fix types to set
   */
  public void setSelectedFixTypes(String[] fixTypes) {
    m_selectedFixTypes = fixTypes;
  }

  /**
   * Sets the selected components.
   * 
   * @param components
   *          The m_selected components to set
   */
  public void setSelectedComponents(String[] components) {
    m_selectedComponents = components;
  }

  /**
   * Sets the selected statuses.
   * 
   * @param statuses
   *          The m_selected statuses to set
   */
  public void setSelectedStatuses(String[] statuses) {
    m_selectedStatuses = statuses;
  }

  /**
   * Sets the selected user.
   * 
   * @param users
   *          The m_selected user to set
   */
  public void setSelectedUser(String users) {
    m_selectedUser = users;
  }

  /**
   * Sets the users.
   * 
   * @param users
   *          The users to set
   */
  public void setUsers(String[] users) {
    // Sorts the given array in place in natural String order, so the caller's array is reordered
    // too. The array must not be null.
    m_users = users;
    Arrays.sort(m_users);
  }

  /**
   * Sets the fix types.
   * 
   * @param fixTypes
   *          The fix types to set
   */
  public void setFixTypes(String[] fixTypes) {
    m_fixTypes = fixTypes;
  }

  /**
   * Sets the components.
   * 
   * @param components
   *          The components to set
   */
  public void setComponents(String[] components) {
    m_components = components;
  }

  /**
   * Sets the statuses.
   * 
   * @param statuses
   *          The statuses to set
   */
  public void setStatuses(String[] statuses) {
    m_statuses = statuses;
  }

  /**
   * Clear all.
   */
  public void clearAll() {
    // Fix types and all selections are left as they were.
    m_components = new String[0];
    m_statuses = new String[0];
    m_users = new String[0];
  }

}

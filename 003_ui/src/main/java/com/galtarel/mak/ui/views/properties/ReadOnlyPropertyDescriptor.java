package com.galtarel.mak.ui.views.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/** A custom property descriptor for showing read-only property fields. */
public final class ReadOnlyPropertyDescriptor extends TextPropertyDescriptor
{
  /** @see org.eclipse.ui.views.properties.TextPropertyDescriptor#TextPropertyDescriptor(java.lang.Object,
   * java.lang.String) */
  public ReadOnlyPropertyDescriptor(Object id, String displayName)
  {
    // No cell editor is ever created, so a validator set on this descriptor is never applied.
    super(id, displayName);
  }

  /** {@inheritDoc} */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // Always returns null to render this property descriptor 'read only'
    return null;
  }
}

package com.galtarel.mak.ui.views.properties;

import com.galtarel.mak.core.model.Entity;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * This is a custom property descriptor which uses {@link ActionNumberDialogCellEditor} as an editor.
 * @see ActionNumberDialogCellEditor
 */
public final class ActionNumberPropertyDescriptor extends PropertyDescriptor
{
  /**
   * Creates a new instance of this class.
   * @param id The id of the action number.
   * @param entity The entity connected to this property descriptor.
   * @param displayName The display name (i.e. "Action Number").
   */
  public ActionNumberPropertyDescriptor(Object id, Entity entity, String displayName)
  {
    super(id, displayName);
    m_entity = entity;
  }

  /** {@inheritDoc} */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // Each call makes a new editor bound to the same entity.
    CellEditor editor = new ActionNumberDialogCellEditor(parent, m_entity);
    // The validator is passed on only when one is set; otherwise the editor has none.
    if (getValidator() != null) {
      editor.setValidator(getValidator());
    }
    return editor;
  }

  private Entity m_entity;
}

package com.galtarel.mak.ui.editors;

/**
 * Lets a details part validate its input and expose the edited object.
 */
public interface IValidatableDetails
{
	// Check if the new input satisfies the constraints.
	public boolean checkInput();
	// Check if the fields satisfies the constraints.
	public boolean checkFieldList();
	// Return the object that is being edited.
	public Object getObject();
}

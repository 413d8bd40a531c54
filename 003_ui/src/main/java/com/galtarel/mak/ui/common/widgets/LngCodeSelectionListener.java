/*
 * Notified with no arguments; listeners read the new value themselves.
 */
package com.galtarel.mak.ui.common.widgets;

public interface LngCodeSelectionListener {

  void selectionChanged();

}

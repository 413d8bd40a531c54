/*
 * Callback that receives a text string through setText.
 */
package com.galtarel.mak.ui.common.widgets;

public interface IEntityBrowseMessageListener {

  public void setText(String text);

}

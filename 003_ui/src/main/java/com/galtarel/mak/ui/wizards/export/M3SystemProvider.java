/*
 * Supplies a MovexSystem to code that needs one.
 */
package com.galtarel.mak.ui.wizards.export;

import com.galtarel.mak.core.movex.MovexSystem;

public interface M3SystemProvider {

    MovexSystem getM3System();

}

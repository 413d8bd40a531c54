package com.galtarel.mak.core.util;

/**
 * The modification array of the "Modification area - Market" of a program header.
 */
public final class ModificationArrayMarket extends ModificationArrayFactory {

	public ModificationArrayMarket() {
		super("Market", "MODIFICATION_ARRAY_MARKET");
	}
}

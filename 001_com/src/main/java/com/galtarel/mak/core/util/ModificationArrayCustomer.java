package com.galtarel.mak.core.util;

/**
 * The modification array of the "Modification area - Customer" of a program header.
 */
public final class ModificationArrayCustomer extends ModificationArrayFactory {

	/**
	 * Matches the title "Modification area - Customer", ignoring case.
	 */
	public ModificationArrayCustomer() {
		super("Customer", "MODIFICATION_ARRAY_CUSTOMER");
	}
}

package com.galtarel.mak.core.util;

/**
 * The modification array of the "Modification area - M3" of a program header.
 */
public final class ModificationArrayStandard extends ModificationArrayFactory {

	public ModificationArrayStandard() {
		super("M3", "MODIFICATION_ARRAY_STANDARD");
	}
}

package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.core.util.License;

import org.junit.Test;

/**
 * N24 (data structure and its MI metadata), N26 (database interface) and N27 (program generation) are reached only
 * through Get/New/Deploy/Lock of their entity types, which the wizards and actions allow only when
 * AccessControl.isAccessAllowed says so: without a licence key that refuses them; the other types stay open.
 */
public class LicenceGuardedEntitiesTest {

	@Test
	public void guardedTypesAreRefusedWithoutKey() {
		// The refusals below hold only while no key is set, so this precondition is checked first;
		// with a key set the guarded types could be allowed.
		assertFalse(License.isKeySpecified());
		assertFalse(AccessControl.isAccessAllowed(null, DatabaseInterfaceEntityContainer.ENTITY_TYPE_NAME));
		assertFalse(AccessControl.isAccessAllowed(null, DataStructureEntityContainer.ENTITY_TYPE_NAME));
		assertFalse(AccessControl.isAccessAllowed(null, ProgramEntityContainer.ENTITY_TYPE_NAME));
	}

	@Test
	public void otherTypesAreOpenWithoutKey() {
		// With the same null first argument as above, types outside the guarded set are allowed
		// without any key.
		assertTrue(AccessControl.isAccessAllowed(null, LanguageEntityContainer.ENTITY_TYPE_NAME));
		assertTrue(AccessControl.isAccessAllowed(null, FieldHelpEntityContainer.ENTITY_TYPE_NAME));
	}
}

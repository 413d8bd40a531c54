/*
 * Wraps a workspace file as one side of a comparison, together with a display name and a local
 * flag. The three constructors derive these from a raw file, a local UI entity or a model entity.
 * Equality and hash code use only the file, so two wrappers for the same file are equal even when
 * their names differ.
 */
package com.galtarel.mak.ui.compare;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.UILocalEntity;

import org.eclipse.core.resources.IFile;

public final class ComparableEntity {
	private boolean m_local;

	private IFile m_file;

	private String m_displayName;

	public ComparableEntity(final IFile file, final boolean isSaveable, final String displayName) {
		m_file = file;
		// The local flag is the inverse of saveable.
		m_local = !isSaveable;
		m_displayName = displayName;
	}

	public ComparableEntity(final UILocalEntity entity) {
		m_file = entity.getFile();
		m_local = true;
		// A name of "Orders" gives "Orders (Local)"; because String.valueOf is used, a null name
		// gives "null (Local)".
		m_displayName = new StringBuilder(String.valueOf(entity.getName())).append(" (Local)").toString();
	}

	public ComparableEntity(final Entity entity) {
		m_file = entity.getFileResource();
		m_local = false;
		Component component = entity.getEntityContainer().getComponent();
		// A project "P", a component "C" and an entity whose toString is "E" give the display name
		// "P/C/E".
		m_displayName = new StringBuilder(String.valueOf(component.getProject().getName())).append("/")
				.append(component.getName()).append("/").append(entity.toString()).toString();
	}

	public IFile getFile() {
		return m_file;
	}

	public boolean isLocal() {
		return m_local;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ComparableEntity && m_file.equals(((ComparableEntity) obj).m_file);
	}

	@Override
	public int hashCode() {
		return m_file.hashCode();
	}
}

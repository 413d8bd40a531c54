/*
 * Wraps a core Component as a tree node under a UIProject and shows its entity containers as UI
 * container children. getChildren builds the child array only when the cached wrappers no longer
 * match the component's current containers. It reuses wrappers whose wrapped container is equal,
 * so unchanged nodes keep their identity across refreshes, and picks the wrapper class for each
 * new container by that container's runtime type. dispose forwards to every cached child, and the
 * icon is loaded once in the constructor.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.model.outinterface.OutInterfaceEntityContainer;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntityContainer;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.database.DatabaseInterfaceUIEntityContainer;
import com.galtarel.mak.ui.model.datastructure.DataStructureUIEntityContainer;
import com.galtarel.mak.ui.model.fieldhelp.FieldHelpUIEntityContainer;
import com.galtarel.mak.ui.model.language.LanguageUIEntityContainer;
import com.galtarel.mak.ui.model.outinterface.OutInterfaceUIEntityContainer;
import com.galtarel.mak.ui.model.program.ProgramUIEntityContainer;
import com.galtarel.mak.ui.model.viewdefinition.ViewDefinitionUIEntityContainer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * A facade class on top of Component class.
 */
public final class UIComponent implements TreeNode, ModelResource, UINode {
	private static final Logger LOGGER = Logger.getLogger(UIComponent.class);
	private final UIProject m_project;
	private final Component m_component;
	/**
	 * Null until the first getChildren call; it is then replaced as a whole array, never edited in
	 * place, so its order follows the component's container order at the last rebuild.
	 */
	private UIEntityContainer[] m_cachedChildren;
	private final Image m_image;


	public UIComponent(final UIProject project, final Component component) {
		m_project = project;
		m_component = component;
		m_cachedChildren = null;
		m_image = MAKUIPlugin.getImage("icons/kugghjul.gif");
	}


	public Object[] getChildren() {
		// Read fresh on every call; comparing it with the cache decides whether the array is
		// rebuilt or returned as is.
		final EntityContainer[] containers = m_component.getEntityContainers();

		if (!isCacheValid(containers)) {
			final UIEntityContainer[] result = new UIEntityContainer[containers.length];
			for (int i = 0; i < containers.length; i++) {
				final EntityContainer container = containers[i];

				// Example: the cache wraps [A,B,C] and the component now returns [A,C,D]; the
				// lengths match, but D has no wrapper, so the cache is invalid; the rebuild reuses
				// the wrappers of A and C, creates one for D and drops B.
				final UIEntityContainer oldContainer = getUIEntityContainer(container);
				if (oldContainer != null) {
					result[i] = oldContainer;
				} else {
					result[i] = newUIEntityContainer(container);
				}
			}
			m_cachedChildren = result;
		}

		return m_cachedChildren;
	}


	/**
	 * Dispatches on the container's runtime type; a container of any other type is logged and
	 * leaves null in its slot of the child array.
	 */
	private UIEntityContainer newUIEntityContainer(final EntityContainer container) {
		if (container instanceof ProgramEntityContainer) {
			return new ProgramUIEntityContainer(this, container);
		} else if (container instanceof DatabaseInterfaceEntityContainer) {
			return new DatabaseInterfaceUIEntityContainer(this, container);
		} else if (container instanceof DataStructureEntityContainer) {
			return new DataStructureUIEntityContainer(this, container);
		} else if (container instanceof OutInterfaceEntityContainer) {
			return new OutInterfaceUIEntityContainer(this, container);
		} else if (container instanceof ViewDefinitionEntityContainer) {
			return new ViewDefinitionUIEntityContainer(this, container);
		} else if (container instanceof FieldHelpEntityContainer) {
			return new FieldHelpUIEntityContainer(this, container);
		} else if (container instanceof LanguageEntityContainer) {
			return new LanguageUIEntityContainer(this, container);
		} else {
			LOGGER.error("Unsupported entity type: " + container.getTypeName());
			return null;
		}
	}


	/**
	 * Valid only when the lengths match and every current container has a wrapper; positions are
	 * not compared, so a reordered but otherwise identical set keeps the old order.
	 */
	private boolean isCacheValid(final EntityContainer[] containers) {
		if (m_cachedChildren == null || (m_cachedChildren.length != containers.length)) {
			return false;
		}
		for (int i = 0; i < containers.length; i++) {
			if (getUIEntityContainer(containers[i]) == null) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Linear search using equals on the wrapped container; returns null before the first build.
	 */
	private UIEntityContainer getUIEntityContainer(final EntityContainer container) {
		if (m_cachedChildren == null) {
			return null;
		}

		for (int i = 0; i < m_cachedChildren.length; i++) {
			if (m_cachedChildren[i].getContainer().equals(container)) {
				return m_cachedChildren[i];
			}
		}
		return null;
	}


	public Object getParent() {
		return m_project;
	}


	/**
	 * Asks the component directly rather than going through getChildren, so it never builds or
	 * refreshes the cache; a null array counts as no children.
	 */
	public boolean hasChildren() {
		final EntityContainer[] containers = m_component.getEntityContainers();
		if (containers != null && containers.length > 0) {
			return true;
		}
		return false;
	}


	public String getText() {
		return m_component.getName();
	}


	public Image getImage() {
		return m_image;
	}


	public UIProject getUIProject() {
		return m_project;
	}


	public Project getProject() {
		return m_project.getProject();
	}


	/**
	 * Disposes only the wrappers built so far; the cached array itself is left in place.
	 */
	public void dispose() {
		if (m_cachedChildren != null) {
			for (int i = 0; i < m_cachedChildren.length; i++) {
				m_cachedChildren[i].dispose();
			}
		}
	}


	/**
	 * No adapters are offered; every class gives null.
	 */
	public Object getAdapter(final Class adapter) {
		return null;
	}


	public Component getComponent() {
		return m_component;
	}


	public IResource getActualResource() {
		return getComponent().getActualResource();
	}


	public int getTypeMask() {
		return MAKUICst.COMPONENT;
	}

}

/*
 * Supplies tree content for the sandbox tab: the root is the single sandbox looked up through the
 * project's MOVEX user ID, and each container's children come from listChildren. An empty sandbox
 * gets one placeholder node labelled "<Sandbox is empty>" so the root still shows content, while
 * empty containers that are not a sandbox show no children. hasChildren and getParent follow the
 * same rules, so expansion arrows match what getChildren returns.
 */
package com.galtarel.mak.ui.views.administration.sandbox;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.sandbox.Sandbox;
import com.galtarel.mak.core.movex.sandbox.SandboxContainer;
import com.galtarel.mak.core.movex.sandbox.SandboxNode;
import com.galtarel.mak.core.util.ConsoleWriter;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class SandboxViewerContentProvider implements
		ITreeContentProvider
{
	public Object[] getChildren(final Object parentElement)
	{
		if (parentElement instanceof SandboxContainer)
		{
			SandboxNode[] children = ((SandboxContainer) parentElement)
					.listChildren();
			// An empty child array falls through, so a Sandbox reaches its placeholder below and
			// any other container reaches the empty result at the end.
			if (children.length > 0)
			{
				return children;
			}
		}

		if (parentElement instanceof Sandbox)
		{
			// The placeholder's delete does nothing and its parent is the sandbox it stands in
			// for.
			return new SandboxNode[]
			{ new SandboxNode()
			{
				public void delete(final ConsoleWriter writer)
				{
				}

				public String getName()
				{
					return "<Sandbox is empty>";
				}

				public SandboxContainer getParent()
				{
					return (SandboxContainer) parentElement;
				}
			} };
		}

		return new SandboxNode[]
		{};
	}

	public Object getParent(final Object element)
	{
		if (element instanceof SandboxNode)
		{
			return ((SandboxNode) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(final Object element)
	{
		if (element instanceof SandboxContainer)
		{
			// A Sandbox always reports children, matching the placeholder that getChildren returns
			// when it is empty.
			if (!((SandboxContainer) element).hasChildren()
					&& !(element instanceof Sandbox))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public Object[] getElements(final Object inputElement)
	{
		// The input is expected to be a Project, as set by SandboxTab.projectChanged.
		Project project = (Project) inputElement;
		String user = project.getProperties().getMovexUserID();
		MovexSystem system = project.getMovexSystem();
		if (system != null)
		{
			if (isValidSandboxUser(user))
			{
				Sandbox sandbox = system.getSandbox(user);
				if (sandbox != null)
				{
					return new Sandbox[]
					{ sandbox };
				}
			}
		}
		return new Sandbox[]
		{};
	}

	private boolean isValidSandboxUser(final String user)
	{
		// A null, empty or whitespace-only ID such as "  " means no sandbox lookup and an empty
		// tree.
		if (user == null || user.trim().length() <= 0)
		{
			return false;
		}
		return true;
	}

	public void dispose()
	{
	}

	public void inputChanged(final Viewer viewer, final Object oldInput,
			final Object newInput)
	{
	}
}

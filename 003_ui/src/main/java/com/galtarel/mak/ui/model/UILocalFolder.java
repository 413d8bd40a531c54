/*
 * Shows the project's Local folder as a tree node labelled "Local", whose children wrap the files
 * LocalFolder reports. A map keyed by IFile caches the wrappers, so each file keeps the same node
 * across refreshes. getChildren adds wrappers for new files, drops those for files no longer
 * listed and returns them sorted by name. hasChildren goes through getChildren and so refreshes
 * the cache as well; dispose only empties it.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.model.LocalFolder;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public final class UILocalFolder implements TreeNode, ModelResource, UINode {
	private final UIProject m_project;
	private final LocalFolder m_localFolder;
	private final Image m_image;

	/**
	 * IFile equality compares workspace paths, so each refreshed file list maps onto the existing
	 * wrappers.
	 */
	private final Map<IFile, UILocalEntity> m_cachedNodes = new HashMap<IFile, UILocalEntity>();


	public UILocalFolder(final UIProject project, final LocalFolder localFolder) {
		m_project = project;
		m_localFolder = localFolder;
		m_image = MAKUIPlugin.getImage("icons/merge.gif");
	}


	public LocalFolder getLocalFolder() {
		return m_localFolder;
	}


	public IResource getActualResource() {
		return getLocalFolder().getActualResource();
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


	public String getText() {
		return "Local";
	}


	public Object[] getChildren() {
		final IFile[] currentFiles = m_localFolder.getFiles();

		for (int i = 0; i < currentFiles.length; i++) {
			final IFile file = currentFiles[i];
			if (!m_cachedNodes.containsKey(file)) {
				m_cachedNodes.put(file, new UILocalEntity(this, file));
			}
		}

		// After every current file has been added, the map holds all of them, so a larger size
		// means some cached file is gone. Example: cache a,b; files now b,c; adding c gives 3 > 2,
		// and a is pruned.
		if (m_cachedNodes.size() > currentFiles.length) {
			final List<IFile> currentFileList = Arrays.asList(currentFiles);

			final Iterator<IFile> it = m_cachedNodes.keySet().iterator();
			// Dead keys are collected first and removed afterwards, because removing from the map
			// while iterating its key set would throw ConcurrentModificationException.
			final List<IFile> deadFiles = new ArrayList<IFile>();
			while (it.hasNext()) {
				final IFile file = it.next();
				if (!currentFileList.contains(file)) {
					deadFiles.add(file);
				}
			}
			for (int j = 0; j < deadFiles.size(); j++) {
				m_cachedNodes.remove(deadFiles.get(j));
			}
		}

		final List<UILocalEntity> values = new ArrayList<UILocalEntity>(m_cachedNodes.values());
		// Sorted through UILocalEntity.compareTo, by file name.
		Collections.sort(values);
		return values.toArray();
	}


	public Object getParent() {
		return m_project;
	}


	public void dispose() {
		m_cachedNodes.clear();
	}


	public Object getAdapter(final Class adapter) {
		return null;
	}


	/**
	 * Builds, prunes and sorts the full child list just to test whether it is empty.
	 */
	public boolean hasChildren() {
		if (getChildren().length > 0) {
			return true;
		}
		return false;
	}


	public int getTypeMask() {
		return MAKUICst.LOCAL_FOLDER;
	}
}

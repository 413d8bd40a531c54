/*
 * Wraps a core project as a navigator tree node, workbench adapter and model resource.
 * Construction installs a credentials provider, empties the configuration project's temp folder
 * and checks the project status. An error status is logged and shown at once, while an open
 * project without errors is synchronized against a snapshot of its M3 system in a background job.
 * Non-OK sync problems open an error dialog on the UI thread, whose Fix button schedules a job
 * that recreates the project and clears the parent root's child cache. getChildren keeps a cache
 * whose slot 0 is the local folder and whose other slots reuse existing UIComponent wrappers.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.M3Synchronization;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.projects.ProjectFactory;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.ui.views.navigator.properties.UIProjectPropertySource;
import com.galtarel.mak.util.MAKException;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.properties.IPropertySource;

/** UI class for projects */
public final class UIProject implements
		TreeNode,
		IWorkbenchAdapter,
		ModelResource {

	/** Log4j logger */
	protected static final Logger LOGGER = Logger.getLogger(UIProject.class);

	/** project */
	protected final Project m_project;

	/** root */
	private final UIProjectRoot m_root;

	/** cached children */
    private Object[] m_cachedChildren;

    /** property source */
    private IPropertySource m_propertySource;

	/**
	 * Creates a new UI project.
	 * 
	 * @param root
	 *            the root
	 * @param project
	 *            the project
	 */
	public UIProject(final UIProjectRoot root, final Project project) {
		m_root = root;
		m_project = project;
		m_cachedChildren = null;
		// The workbench label provider is wrapped with the IDE decorator manager's label
		// decorator, so getImage returns decorated icons; dispose releases it.
		m_imageProvider = new DecoratingLabelProvider(
			new WorkbenchLabelProvider(),
			IDEWorkbenchPlugin.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator());

		// The credentials provider is installed before checkForProblems can start a
		// synchronization for this project.
		if (m_project != null) {
			m_project.setMAKCredentialsProvider(new UserCredentialsProvider());
			cleanTempFolder();
		}
		
		checkForProblems();
	}

	/**
	 * Clean tempfolder.
	 */
	private void cleanTempFolder() {
		try {
			// Only the contents of the configuration project's temp folder are removed, not the
			// folder itself. refreshLocal then makes the workspace match the deleted files.
			// Failures are only logged, so construction continues.
			IFolder tempFolder = getProject().getConfigurationProject().getFolder("temp");
			if (tempFolder != null && tempFolder.exists()) {
				FileUtils.cleanDirectory(tempFolder.getLocation().toFile());
				tempFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
		} catch (IOException e) {
			LOGGER.warn("Failed to clean tempfolder for " + getProject(), e);
		} catch (CoreException e) {
			LOGGER.warn("Failed to clean tempfolder for " + getProject(), e);
		}
	}

	/**
	 * Checks for problems.
	 */
	private void checkForProblems() {
		// There are three cases. An ERROR status is logged and shown synchronously, with no sync.
		// A closed project is left alone. Otherwise validation runs in a Job, so the constructor
		// does not wait for the server.
		if (m_project.getStatus().getSeverity() == IStatus.ERROR) {
			final IStatus status = m_project.getStatus ();
			MAKUIPlugin.getDefault().getLog().log(status);
			MAKUIPlugin.getDefault().showDlg("Error", "Problems were found in project " + m_project.getName(), status);
		} else if(!isOpen()) {
		    return;
		} else {
			Job job = new Job("Validating M3 settings") {
				public IStatus run(IProgressMonitor monitor) {
					try {
						// The synchronization compares the project against a system rebuilt with
						// the class path and view path read from the runtime.
						MovexSystem activeSystem = getM3SystemSnapshot(m_project.getMovexSystem());
						M3Synchronization syncInfo = m_project.synchronize(
							activeSystem,
							new SubProgressMonitor(monitor, 1000));
						IStatus problems = syncInfo.getProblems();
						IStatus outOfSyncProblems = syncInfo.getOutOfSyncProblems();
						// Only a non-OK problems status opens the dialog. Fix is enabled when
						// out-of-sync problems exist. The job itself reports OK even when problems
						// were found.
						if (syncInfo.getProblems().getSeverity() != IStatus.OK) {
							openErrorDialog(problems, m_project, activeSystem, !outOfSyncProblems.isOK());
						}
						return new Status(IStatus.OK, MAKUIPlugin.getDefault().getPluginName(), IStatus.OK, "Done", null);
					} catch (MAKException e) {
						String msg = "Failed to check status for project " + m_project;
						LOGGER.error(msg, e);
						IStatus status = new Status (IStatus.ERROR, MAKUIPlugin.getDefault().getPluginName(), IStatus.OK, msg, e);
						return status;
					}
					finally {
						monitor.done();
					}
				}
			};
			job.schedule();
		}
	}

	/**
	 * Open error dialog.
	 * 
	 * @param problems
	 *            the problems
	 */
	protected void openErrorDialog(
			final IStatus problems,
			final Project project,
			final MovexSystem activeSystem,
			final boolean canBeFixed) {
		// Problems are logged right away on the job thread. The dialog is posted with asyncExec
		// because SWT widgets must be created on the display thread.
		MAKUIPlugin.getDefault().getLog().log(problems);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				String msg = "Problems were found in project " + project.getName() + ".";
				// The message differs depending on whether a local recreate can resolve the
				// problems or the server configuration itself must change.
				if (canBeFixed) {
					msg += " The settings in the current M3 configuration has been changed on the server. To update this project and fix these issues - click the \"Fix\" button";
				} else {
					msg += " The problems are in the M3 configuration and needs to be fixed server side";
				}
				new ErrorDialog(
					Display.getDefault().getActiveShell(),
					"Warning", msg, problems, IStatus.ERROR | IStatus.WARNING) {
					@Override
					protected void createButtonsForButtonBar(Composite parent) {
						// 111 is the id of the "Fix" button
						createButton (parent, 111, "Fix", false);
						getButton(111).setEnabled (canBeFixed);
						super.createButtonsForButtonBar(parent);
					}
					@Override
					protected void buttonPressed(int buttonId) {
						// Fix schedules the fix job with the project and system snapshot captured
						// when the dialog opened, then closes the dialog through the OK id.
						if (buttonId == 111) {
							UIProject.this.fix(project, activeSystem);
							super.buttonPressed(IDialogConstants.OK_ID);
						}
						super.buttonPressed(buttonId);
					}
				}.open();
			}
		});
	}

    /**
     * Builds a new system from new property objects made from the stored system's environment and
     * configuration properties. Class path and view path for the configuration name are then set
     * from a runtime obtained with a fresh UserCredentialsProvider.
     */
    protected MovexSystem getM3SystemSnapshot(MovexSystem system) throws MAKException {
        final EnvironmentProperties ep = new EnvironmentProperties (system.getEnvironmentProperties());
        final ConfigurationProperties cp = new ConfigurationProperties (system.getConfigurationProperties());
        final MovexUISiteList sites = system.getMovexUISites();
        final M3Runtime runtime = system.getRuntime(new UserCredentialsProvider());
        cp.setClassPath(runtime.getClassPath(cp.getName()));
        cp.setViewPath(runtime.getViewPath(cp.getName()));
        return MovexSystemFactory.newMovexSystem(ep, cp, sites);
    }

	/**
	 * Fix.
	 * 
	 * @param project
	 *            the project
	 * @param activeSystem
	 *            the active system
	 */
	protected void fix(final Project project, final MovexSystem activeSystem) {
		// The factory is looked up from the project type before the project is reset. It then
		// recreates the project from the active system snapshot and the project's properties.
		Job job = new Job ("Fixing project \"" + project.getName() + "\"") {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					int scale = 1000;
					monitor.beginTask("Fixing project", scale);
					ProjectFactory factory = Projects.getFactory(project.getProperties().getProjectType());
					project.reset();
					factory.create(activeSystem, project.getProperties(), "Fixing project \"" + project.getName() + "\"");
					((UIProjectRoot)UIProject.this.getParent()).reset();
					return new Status(IStatus.OK, MAKUIPlugin.getDefault().getPluginName(), IStatus.OK, "Project recreation initiated", null);
				}
				finally {
					monitor.done();
				}
			}
		};
		job.schedule();
	}

	/**
	 * Gets the children.
	 * 
	 * @return the children
	 */
	@Override
	public Object[] getChildren() {
		// A closed project shows no children, and the cache is left untouched.
		if (!isOpen()) {
		    return new Component[0];
		} else {
			Component[] components = m_project.getComponents();
			// The rebuilt array has one extra leading slot for the local folder. For example,
			// three components give a four-element array with components at indices 1 to 3.
			// Existing UIComponent wrappers are reused, and only unknown components get new ones.
			if (!isCacheValid(components)) {
				Object result[] = new Object[components.length+1];
				for (int i = 0; i < components.length; i++) {
					final Component component = components[i];
					final UIComponent oldUIComponent = getUIComponent(component);
					if (oldUIComponent != null) {
						result[i+1] = oldUIComponent;
					} else {
						result[i+1] = new UIComponent(this, components[i]);
					}
				}
				m_cachedChildren = result;
				// Slot 0 receives a new UILocalFolder each time the cache is rebuilt.
				m_cachedChildren [0] = new UILocalFolder(this, m_project.getLocalFolder());
			}
			return m_cachedChildren;
		}
	}

	/**
	 * Checks if is cache valid.
	 * 
	 * @param components
	 *            the components
	 * @return true, if is cache valid
	 */
    private boolean isCacheValid(final Component[] components) {
        // The cache is valid when its length equals the component count plus the folder slot and
        // every current component already has a wrapper. For example, with the same count but one
        // component replaced, the lookup returns null and forces a rebuild.
        if (m_cachedChildren != null && m_cachedChildren.length == components.length+1) {
        	for (int i = 0; i < components.length; i++) {
        		if (getUIComponent (components[i]) == null) {
        			return false;
        		}
        	}
        	return true;
        }
        return false;
    }

	/**
	 * Gets the UI component.
	 * 
	 * @param component
	 *            the component
	 * @return the UI component
	 */
    private UIComponent getUIComponent(final Component component) {
		if (m_cachedChildren == null) {
			return null;
		}
		for (int i = 0; i < m_cachedChildren.length; i++) {
		    // Matching uses equals on the wrapped component. The instanceof check skips the local
		    // folder in slot 0.
		    if (m_cachedChildren [i] instanceof UIComponent && ((UIComponent)m_cachedChildren[i]).getComponent().equals (component)) {
		    	return (UIComponent)m_cachedChildren[i];
		    }
		}
		return null;
	}

    /**
	 * Gets the parent.
	 * 
	 * @return the parent
	 */
	@Override public Object getParent() {
		return m_root;
	}

	/**
	 * Checks for children.
	 * 
	 * @return true, if successful
	 */
	@Override public boolean hasChildren() {
		Component[] components = m_project.getComponents();
		// Only components are counted here; the local folder slot is not considered.
		if (isOpen() && components != null && components.length > 0) return true;
		return false;
	}

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		return m_project.toString();
	}

	/** image provider */
	private DecoratingLabelProvider m_imageProvider;

	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public Image getImage( ) {
		// The image comes from the decorated provider applied to the configuration project
		// resource.
		return m_imageProvider.getImage(getProject().getConfigurationProject());
	}

	/**
	 * Gets the project.
	 * 
	 * @return the project
	 */
	public Project getProject() {
		return m_project;
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
		// Every cached child is disposed, including slot 0, and then the label provider.
		if (m_cachedChildren != null) {
			for (int i = 0; i < m_cachedChildren.length; i++) {
		        ((UINode)m_cachedChildren[i]).dispose();
			}
		}
		m_imageProvider.dispose();
	}

    /**
     * Gets the adapter
     * 
     * @param adapterClass the adapter class
     * @return the adapter
     */
    @SuppressWarnings("unchecked")
	public Object getAdapter(Class adapterClass) {
		// The property source is created on first request and reused afterwards. IWorkbenchAdapter
		// requests return this node, and any other class yields null.
		if (adapterClass == IPropertySource.class) {
			if (m_propertySource == null) {
				m_propertySource = new UIProjectPropertySource(m_project);
			}
			return m_propertySource;
		} else if (adapterClass == IWorkbenchAdapter.class) {
			return this;
		}
		return null;
	}

    public Object[] getChildren(Object o) {
	   return null;
    }

    public ImageDescriptor getImageDescriptor(Object object) {
    	return null;
    }

    /**
     * getLabel and getParent cast their argument to UIProject and delegate to that instance.
     */
    public String getLabel(Object o) {
        return ((UIProject)o).getText();
    }

    public Object getParent(Object o) {
        return ((UIProject)o).getParent();
    }

    public void delete() {
    	// Ignore
    }
    
    /**
     * The environment project is returned as the workspace resource this node stands for.
     */
    public IResource getActualResource() throws MAKException {
    	return getProject().getEnvironmentProject();
    }

	public boolean isOpen() {
	    return m_project.isOpen();
    }

	/**
	 * Bit 1 is always set and combined with a project-kind flag. Any type other than
	 * Projects.SIMPLE is treated as Java.
	 */
	public int getTypeMask() {
		if (Projects.SIMPLE.equals(getProject().getProjectType())) {
			return 1 | MAKUICst.PROJECT_SIMPLE;
		} else {
			return 1 | MAKUICst.PROJECT_JAVA;
		}
    }
}

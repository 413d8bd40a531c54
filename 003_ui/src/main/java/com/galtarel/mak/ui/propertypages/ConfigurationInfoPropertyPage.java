/*
 * Builds a read-only property page that shows a project's system configuration as text.
 * createContents sets up a one-column composite and, when the project has a system,
 * createTextViewer fills a scrolling read-only text with version, environment, configuration,
 * components, source path and class path; otherwise the page shows only an error message.
 * asPathArray and pathsToText turn path arrays into one line per path.
 */
package com.galtarel.mak.ui.propertypages;

import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.model.UIProject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The Configuration Info property page.
 */
public final class ConfigurationInfoPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

	/**
	 * Create the property page UI.
	 * 
	 * @param parent The parent to create the UI on.
	 * 
	 * @return The UI for the property page.
	 */
    protected Control createContents(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(gd);

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);

        // The element is cast to UIProject without a type check, so the page relies on being shown
        // only for such elements.
        final UIProject uiProj = ((UIProject) getElement());
        final MovexSystem system = uiProj.getProject().getMovexSystem();
        if(system != null){
        	createTextViewer(composite, system);
        }else{
        	// No text control is created in this branch, so the page holds just the empty
        	// composite and this error message.
        	setMessage("This information can not be shown until the project's error have been resolved", IMessageProvider.ERROR);
        }

        return composite;
    }

    private void createTextViewer(final Composite composite, final MovexSystem system) {
    	final Text infoText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    	final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    	// Gives the text area a preferred height of 300 pixels while the fill flags still let it
    	// grow with the page.
    	gd.heightHint = 300;
    	infoText.setLayoutData(gd);

    	if(system != null){
    		String config = system.getConfigurationProperties().getName();
    		String configDesc = system.getConfigurationProperties().getDescription();
    		// The description is appended in parentheses only when non-empty, e.g. name "A" with
    		// description "B" gives "A (B)".
    		if(configDesc != null && configDesc.length() > 0){
    			config = config + " ("+configDesc+")";
    		}

    		StringBuffer text = new StringBuffer("");
    		text = text.append("Version: ").append(system.getVersion()).append("\n");
    		text = text.append("Environment: ").append(system.getEnvironmentName()).append("\n");
    		text = text.append("Configuration: ").append(config).append("\n");
    		text = text.append("Components: ");
        	final String [] components = system.listComponents();
        	for(int i = 0; i < components.length; i++){
        		text = text.append(components[i]);
        		// The separator goes only between items: ["x", "y", "z"] gives "x, y, z"; an empty
        		// array leaves "Components: " followed by the newline.
        		if(i+1 < components.length){
        			text = text.append(", ");
        		}
        	}
    		text = text.append("\n");

        	text = text.append("\nSource path: \n");
        	// pathsToText already ends each path with a newline, so this extra newline leaves a
        	// blank line before the next section.
        	text = text.append(pathsToText(system.getSourcePath().toPathArray())).append("\n");

        	text = text.append("\nClass path: \n");
        	text = text.append(pathsToText(asPathArray(system.getClasspath()))).append("\n");

        	infoText.setText(text.toString());
    	}
	}

	private IPath [] asPathArray(final M3ClassPathEntry [] classpath) {
		final List<IPath> list = new ArrayList<IPath>();
		for(M3ClassPathEntry entry : classpath){
			// Entries are mapped in array order to their original paths.
			list.add(entry.getOriginalPath());
		}

		return list.toArray(new IPath [list.size()]);
	}

	private StringBuffer pathsToText(final IPath[] paths) {
    	StringBuffer text = new StringBuffer();
		for(int i = 0; i < paths.length; i++){
			// An empty array yields an empty buffer, so the section heading is followed only by
			// blank lines.
			text = text.append(paths[i].toString()).append("\n");
		}
        return text;
	}

}

package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.fieldhelp.FieldHelpUIEntity;
import com.galtarel.mak.ui.model.language.LanguageUIEntity;
import com.galtarel.mak.ui.model.viewdefinition.ViewDefinitionUIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;

/**
 * This action type is similar to {@link OpenMdpBrowserAction} with the
 * difference that the selected entity is passed to the URL as parameters.
 * 
 *
 */
public class OpenMdpBrowserTopLevelAction extends AbstractNavigatorAction {

	/**
	 * Like OpenMdpBrowserAction, but only for BigMAK mode and with the selected entity appended as
	 * parameters.
	 */
	private final static Logger LOGGER = Logger.getLogger ( OpenMdpBrowserTopLevelAction.class );
	
	private MovexSystem m_system;
	private Entity m_entity;
	
	/**
	 * Default constructor.
	 */
	public OpenMdpBrowserTopLevelAction () {
		super ( "Metadata Publisher..." );
	}

	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public final void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		
		// Never added in LPD mode, so run only ever uses the preference URL.
		if ( LPD.isEnabled () ) {
			return;
		}
		
		// In BigMAK mode the entry is always visible, but may be disabled.
		menu.add ( this );
		
		// enable only if the MDP URL is defined and the selection is one valid entity
		
		String url = MAKPreferences.getMdpUrl ();
		if ( url == null || url.length () == 0 ) {
			setEnabled ( false );
			return;
		}
		
		// Enabled only for exactly one entity that is not a field help, language or view
		// definition entity.
		if ( selection.isEmpty () || selection.toArray ().length != 1 ||
				!isOnlySelection ( selection, MAKUICst.ENTITY ) ||
				!isValidEntity ( selection ) ) {
			setEnabled ( false );
			return;
		}
		
		// m_entity and m_system are set only on this enabled path. createParameters reads both.
		setEnabled ( true );
		Object element = selection.getFirstElement ();
        if ( element instanceof UIEntity ) {
            m_entity = ( ( UIEntity ) element ).getEntity ();
			m_system = ( ( ModelResource ) element ).getProject ().getMovexSystem ();
        }
	}
	
	/**
	 * Overrides <code>IAction#run()</code>.
	 */
	@Override
	public final void run () {
		// Here compose and open the URL
				
		String url = "";
				
		// No LPD branch is needed, because addToMenu never adds this action in LPD mode.
		url = createUrlBigMak ();
		
		if ( url != null ) {
			openExternalBrowser ( url );
		}
	}

	/**
	 * Validate if the selection is good (not a field help, language or view definition entity)
	 */
	private final boolean isValidEntity ( final IStructuredSelection selection ) {
		Object element = selection.getFirstElement ();
		if ( element instanceof FieldHelpUIEntity || 
				element instanceof LanguageUIEntity ||
				element instanceof ViewDefinitionUIEntity ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Create a URL based on MAKPreferences.
	 * Add all other relevant parameters
	 * (password, entity, system, component)
	 * 
	 * @return
	 */
	private String createUrlBigMak () {
		
		String url = MAKPreferences.getMdpUrl ();
		
		// Read again, since the preference can change between showing the menu and running.
		if ( url == null || url.length () == 0 ) {
			MessageDialog.openError (
					getShell (),
					Labels.getString ( "error" ),
					Messages.getString ( "MDPPreferencePage.not_set" ) );
			return null;
		}
		
		StringBuffer sb = new StringBuffer ();
		
		sb.append ( url );
		if ( !url.endsWith ( "/" ) ) {
			sb.append ( "/" );
		}
		sb.append ( "?password=" );
		sb.append ( LPD.mdpEncrypt ( MAKPreferences.getMdpPassword () ) );
		// The entity parameters follow the password, each one starting with '&'.
		sb.append ( createParameters () );
		
		return sb.toString ();
	}
	
	/**
	 * Open the default browser with the given URL
	 * 
	 * @param url
	 */
	private void openExternalBrowser ( final String url ) {
		
		// the password value is masked in the log
		LOGGER.info ( "MDP URL: " + url.replaceAll ( "password=[^&]*", "password=***" ) );
		
		Program.launch ( url );
	}

	
	/**
	 * Add parameters needed by the top level URL 
	 * 
	 * @return
	 */
	private String createParameters () {
	
		StringBuffer sb = new StringBuffer ();
		
		sb.append ( "&entityName=" );
		// If the file object cannot be read, the error is logged and entityName stays empty; the
		// URL is still built.
		try {
			sb.append ( m_entity.getFileObject ().getName () );
		} catch ( MAKException e ) {
			LOGGER.error ( e.getMessage (), e );
		}
		
		sb.append ( "&entityType=" );
		sb.append ( getEntityTypeForMDP ( m_entity ) );
		
		// Value is address_port_configName. For example, server "srv", port 6000 and configuration
		// "TST" give "srv_6000_TST".
		sb.append ( "&beSystem=" );
		sb.append ( m_system.getEnvironmentProperties ().getServerAddress () );
		sb.append ( "_" );
		sb.append ( m_system.getEnvironmentProperties ().getServerPort () );
		sb.append ( "_" );
		sb.append ( m_system.getConfigurationProperties ().getName () );
		
		sb.append ( "&component=" );
		sb.append ( m_entity.getEntityContainer ().getComponent ().getName () );
		
		return sb.toString ();
	}
	
	/**
	 * Translates the MAK language entity type to associated MDP type.
	 * 
	 * @param entity
	 * @return
	 */
	private String getEntityTypeForMDP ( final Entity entity ) {
		
		// Maps container type names to MDP types. Any other type name yields an empty entityType.
		if ( "DatabaseInterface".equals ( entity.getEntityContainer ().getTypeName () ) ) {
			return "Table";
		}
		if ( "Program".equals ( entity.getEntityContainer ().getTypeName () ) ) {
			return "Program";
		}
		if ( "Datastructure".equals ( entity.getEntityContainer ().getTypeName () ) ) {
			return "Datastructure";			
		}
		if ( "OutInterface".equals ( entity.getEntityContainer ().getTypeName () ) ) {
			return "Outputfile";
		}
		
		return "";
	}
}

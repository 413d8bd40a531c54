package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;

public class OpenMdpBrowserAction extends AbstractNavigatorAction {

	private final static Logger LOGGER = Logger.getLogger ( OpenMdpBrowserAction.class );
	
	/**
	 * Captured in addToMenu and read by run in LPD mode.
	 */
	private MovexSystem m_system;
	
	public OpenMdpBrowserAction () {
		super ( "Metadata Publisher..." );
	}

	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public final void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		// In LPD mode the entry is enabled only when the first selected element is a
		// ModelResource. Only that element's system is used.
		if ( LPD.isEnabled () ) {
			menu.add ( this );
			if ( selection.isEmpty () ) {
				setEnabled ( false );
			} else {
				Object element = selection.getFirstElement ();
				if ( element instanceof ModelResource ) {
					setEnabled ( true );
					m_system = ( ( ModelResource ) element ).getProject ().getMovexSystem ();
				} else {
					setEnabled ( false );
					m_system = null;
				}
			}			
		} else {
			// When in BigMAK mode, show the menu and always enable it
			menu.add ( this );
			// In BigMAK mode a missing URL is not checked here; run reports it.
			setEnabled ( true );
		}
	}
	
	/**
	 * Overrides <code>IAction#run()</code>.
	 */
	@Override
	public final void run () {
		// Here compose and open the URL
				
		String url = "";
				
		// The mode is read again at run time to pick the matching URL source.
		if ( LPD.isEnabled () ) {
			url = createUrlLPD ();
		} else {
			url = createUrlBigMak ();
		}
		
		// Null means the URL is not configured and the error has already been shown.
		if ( url != null ) {
			openExternalBrowser ( url );
		}
	}

	/**
	 * Create a URL based on LPD data,
	 * with the password parameter added.
	 * 
	 * @return
	 */
	private String createUrlLPD () {
		
		String url = LPD.getMDPUrl ( m_system );
		
		StringBuffer sb = new StringBuffer ();

		sb.append ( url );
		if ( !url.endsWith ( "/" ) ) {
			sb.append ( "/" );
		}
		sb.append ( "?password=" );
		sb.append ( LPD.getMDPPasswordEncrypted ( m_system ) );
		
		return sb.toString ();
	}

	/**
	 * Create a URL based on MAKPreferences,
	 * with the password parameter added.
	 * 
	 * @return
	 */
	private String createUrlBigMak () {
		
		String url = MAKPreferences.getMdpUrl ();
		
		// A null or empty preference shows an error and returns null, so no browser is launched.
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
		
		// Hands the URL to the operating system's default handler.
		Program.launch ( url );
	}
}

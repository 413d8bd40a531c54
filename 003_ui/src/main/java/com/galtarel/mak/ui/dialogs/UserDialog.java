/*
 * Prompts for a user id in an editable drop-down filled from a most-recently-used list kept in
 * dialog settings, plus the user stored in the preferences. The chosen id goes into the static
 * sUid, which every instance shares and getUID reads, and save writes the list, the last id and
 * the preference back. Closing the window instead of pressing OK restores the previously stored
 * user and saves as well. The constructor reloads the static knownUsers, so it must run before
 * createDialogArea, okPressed or save use that list.
 */
package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.DialogSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for enterig the user name.
 */
public class UserDialog extends Dialog
{
    /**
     * Starts empty, so getUID returns an empty string until some dialog has saved a user.
     */
    protected static String sUid = ""; //$NON-NLS-1$
    /**
     * Replaced by each constructor; getUserArray and okPressed add names to this same list, so
     * those names are written back by mruToString.
     */
    protected static List<String> knownUsers;
    private static final String TITLE = Labels.getString( "UserDialog.title" ); //$NON-NLS-1$
    private static final String DIALOG_SETTINGS_SECTION = "UserDialog"; //$NON-NLS-1$
    private static final String MAK_USER_MRU = "mak.user.mru"; //$NON-NLS-1$
    private static final String MAK_USER_LAST = "mak.user.last";
    protected Combo m_userName;
    protected String m_lastUser;

    public UserDialog( final Shell parentShell )
    {
        super( parentShell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$

        final String mru = DialogSettings.get( DIALOG_SETTINGS_SECTION, MAK_USER_MRU );
        knownUsers = new ArrayList<String>();

        if ( mru != null && mru.length() > 0 ) {
            // Entries are separated by semicolons; the trailing separator that mruToString writes
            // yields no empty entry because split drops trailing empty strings, e.g. "X;Y;" gives
            // X and Y.
            knownUsers.addAll( Arrays.asList( mru.split( ";" ) ) ); //$NON-NLS-1$
        }

        m_lastUser = MAKPreferences.getUser();
    }

    /**
     * Creates the dialogs content area.
     *
     * @param parent The parent composite to contain the dialog area
     * @return the dialog area
     */
    protected final Control createDialogArea( final Composite parent )
    {
        Composite composite = ( Composite )super.createDialogArea( parent );

        // On a window close the typed text is discarded: sUid falls back to the user read at
        // construction or, if that is empty, the preference, and that value is saved.
        getShell().addListener( SWT.Close, new Listener()
            {

                public void handleEvent( final Event event )
                {
                    if ( m_lastUser != null && m_lastUser.length() > 0 ) {
                        sUid = m_lastUser;
                    } else {
                        sUid = MAKPreferences.getUser();
                    }
                    save();
                }
            } );
        getShell().setText( TITLE );

        final GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout( layout );

        GridData gridData = new GridData();
        gridData.widthHint = 300;
        composite.setLayoutData( gridData );

        new Label( composite, SWT.NONE ).setText( Labels.getString( "user.colon" ) ); //$NON-NLS-1$

        m_userName = new Combo( composite, SWT.DROP_DOWN );
        m_userName.setToolTipText( ToolTips.getString( "UserDialog.userid" ) );
        // getUserArray has already added m_lastUser to the items, so indexOf finds it and the
        // previous user appears selected.
        m_userName.setItems( getUserArray( m_lastUser ) );
        if ( m_lastUser != null && m_lastUser.length() > 0 ) {
            m_userName.select( m_userName.indexOf( m_lastUser ) );
        } else {
            m_userName.select( m_userName.indexOf( MAKPreferences.getUser() ) );
        }
        // Matches the upper bound of the {1,30} pattern passed to TextUtil below.
        m_userName.setTextLimit( 30 );
        TextUtil.applyAllowedInputFormat( m_userName, "[A-Z0-9_]{1,30}", 0 );
        m_userName.addModifyListener( new ModifyListener()
            {

                public void modifyText( final ModifyEvent e )
                {
                    checkUserName();
                }
            } );

        gridData = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
        gridData.grabExcessHorizontalSpace = true;
        m_userName.setLayoutData( gridData );

        return composite;
    }

    protected final void checkUserName()
    {
        // Whitespace-only text counts as empty, so "   " disables OK; okPressed still stores the
        // untrimmed text.
        getButton( IDialogConstants.OK_ID ).setEnabled( ( m_userName.getText().trim().length() > 0 ) );
    }

    /**
     * Called to create button for the button bar.
     *
     * @param parent The button bar composite.
     */
    @Override
    protected final void createButtonsForButtonBar( final Composite parent )
    {
        // Only OK is created, with no Cancel button; closing the window, handled by the Close
        // listener, is the other way out.
        createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
    }

    private String[] getUserArray( final String lastUser )
    {
        // Not a copy: names added here go into the static knownUsers itself and are saved with the
        // MRU list.
        List<String> userNames = knownUsers;

        if ( userNames == null ) {
            userNames = new ArrayList<String>();
        }

        if ( ( lastUser != null ) && ( lastUser.length() > 0 ) ) {
            if ( !userNames.contains( lastUser ) ) {
                userNames.add( lastUser );
            }
        }

        if ( !userNames.contains( MAKPreferences.getUser() ) ) {
            userNames.add( MAKPreferences.getUser() );
        }

        // Sorts in place, so the saved MRU list ends up in natural String order rather than order
        // of use.
        Collections.sort( userNames );

        return userNames.toArray( new String[ userNames.size() ] );
    }

    protected final void okPressed()
    {
        // Stored as typed; getUID upper-cases it when read.
        sUid = m_userName.getText();

        //Update the MRU list.
        if ( !( knownUsers.contains( sUid ) ) ) {
            knownUsers.add( sUid );
        }

        save();

        super.okPressed();
    }

    protected static void save()
    {
        // Writes the MRU list, the last id and the preference together, so the last id and the
        // preference both hold sUid.
        DialogSettings.put( DIALOG_SETTINGS_SECTION, MAK_USER_MRU, mruToString() );
        DialogSettings.put( DIALOG_SETTINGS_SECTION, MAK_USER_LAST, sUid );
        MAKPreferences.setUser(sUid);
    }

    private static String mruToString()
    {
        final StringBuffer buff = new StringBuffer();
        final Iterator<String> iter = knownUsers.iterator();

        while ( iter.hasNext() ) {
            final String name = iter.next();
            // Every name, including the last, is followed by a semicolon: [X, Y] becomes "X;Y;".
            buff.append( name + ';' );
        }

        return buff.toString();
    }

    public static final String getUID()
    {
        return sUid.toUpperCase();
    }
}

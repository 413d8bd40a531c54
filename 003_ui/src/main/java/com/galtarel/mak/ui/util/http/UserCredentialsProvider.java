package com.galtarel.mak.ui.util.http;

import com.galtarel.mak.core.http.AbstractCredentialsProvider;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.text.Labels;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Credentials provider that asks the user for the user name and password of an M3
 * server and keeps them for the session. It also serves HttpClient requests that are
 * given this provider as their credentials provider.
 */
public final class UserCredentialsProvider extends AbstractCredentialsProvider implements CredentialsProvider {

    /**
     * Asks the user for the credentials of a server, in the UI thread. On OK the
     * credentials are cached for the server.
     * 
     * @param host the server address
     * @param port the server port
     * @return the credentials, or <code>null</code> if the user cancelled
     */
    public UsernamePasswordCredentials getCredentialsFromUser(final String host, final int port) {
        // Without a running workbench there is no display to show the dialog on. The caller then
        // gets null, just as on a cancel.
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        // A one-element array lets the anonymous Runnable hand its result back, since captured
        // locals must be final.
        final UsernamePasswordCredentials[] result = new UsernamePasswordCredentials[1];
        final Display display = PlatformUI.getWorkbench().getDisplay();
        Runnable ask = new Runnable() {
            public void run() {
                // A cached user name fills in the dialog, so only the password has to be typed.
                UsernamePasswordCredentials cached = getCachedCredentials(host, port);
                CredentialsDialog dialog = new CredentialsDialog(MAKUIPlugin.getActiveWorkbenchShell(),
                        host + ":" + port, cached != null ? cached.getUserName() : "");
                if (dialog.open() == Window.OK) {
                    result[0] = new UsernamePasswordCredentials(dialog.m_user, dialog.m_password);
                }
            }
        };
        // On the UI thread the dialog opens directly. From any other thread, syncExec blocks until
        // the dialog has closed, so result[0] is set before it is read below.
        if (Display.getCurrent() == display) {
            ask.run();
        } else {
            display.syncExec(ask);
        }
        if (result[0] != null) {
            // Only credentials confirmed with OK are cached; a cancel leaves the cache as it was.
            addToCache(host, port, result[0]);
        }
        return result[0];
    }

    /**
     * Returns the cached credentials of the server, else asks the user.
     * 
     * @see CredentialsProvider#getCredentials(AuthScheme, String, int, boolean)
     */
    public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy)
            throws CredentialsNotAvailableException {
        // The cache is tried first, so the user is asked once per host and port. The scheme and
        // proxy arguments are not used, so proxy credentials share that key.
        Credentials credentials = getCachedCredentials(host, port);
        if (credentials == null) {
            credentials = getCredentialsFromUser(host, port);
        }
        if (credentials == null) {
            // Per the CredentialsProvider contract, this exception tells HttpClient that no
            // credentials can be given.
            throw new CredentialsNotAvailableException("No credentials given for " + host + ":" + port);
        }
        return credentials;
    }

    /**
     * Dialog asking for user name and password.
     */
    private static final class CredentialsDialog extends AbstractMAKDialog {

        private final String m_server;
        private Text m_userText;
        private Text m_passwordText;
        /**
         * These two fields are package visible so the provider can read them after open() returns.
         * They hold the typed values only after OK.
         */
        String m_user;
        String m_password;

        CredentialsDialog(Shell parentShell, String server, String user) {
            super(parentShell);
            m_server = server;
            // m_user also holds the starting text of the user field, so it must not be null.
            m_user = user;
        }

        protected Control createDialogArea(Composite parent) {
            getShell().setText("M3 Server Logon");
            Composite composite = (Composite) super.createDialogArea(parent);
            composite.setLayout(new GridLayout(2, false));

            Label server = new Label(composite, SWT.NONE);
            server.setText("Log on to " + m_server);
            server.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

            new Label(composite, SWT.NONE).setText(Labels.getString("user.colon"));
            m_userText = new Text(composite, SWT.BORDER);
            m_userText.setText(m_user);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
            data.widthHint = 200;
            m_userText.setLayoutData(data);

            new Label(composite, SWT.NONE).setText(Labels.getString("password.colon"));
            m_passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
            m_passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // With a known user name, the input focus starts in the password field.
            if (m_user.length() > 0) {
                m_passwordText.setFocus();
            }
            return composite;
        }

        protected void okPressed() {
            // Read before super.okPressed(), which closes the dialog and disposes the text
            // widgets. The user name is trimmed, but the password is kept exactly as typed.
            m_user = m_userText.getText().trim();
            m_password = m_passwordText.getText();
            super.okPressed();
        }
    }
}

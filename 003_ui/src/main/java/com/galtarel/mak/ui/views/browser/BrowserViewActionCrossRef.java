/*
 * Adds a "View Cross Ref..." context-menu entry for browser results of type Program, Database
 * Interface, Data Structure or Out Interface, and opens the system browser on a URL built from the
 * first result record in the selection. The URL is the MDP base address for the record's MOVEX
 * system followed by URL-encoded query parameters: the encrypted password, the entity name, an MDP
 * entity type, a backend system key and the component. addToMenu must run before run, because it
 * stores the record that createUrl reads.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.ui.views.navigator.actions.AbstractNavigatorAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;

public class BrowserViewActionCrossRef extends AbstractNavigatorAction
{
    protected static final Logger LOGGER = Logger.getLogger(BrowserViewActionCrossRef.class);

    private IStructuredSelection m_selection;
    private BrowserViewResultRecord m_record;

//---------------------------------------------------------------
// CONSTRUCTORS
//---------------------------------------------------------------
    public BrowserViewActionCrossRef()
    {
        super("View Cross Ref...");
    }

//---------------------------------------------------------------
// PUBLIC METHODS
//---------------------------------------------------------------
    public final void run()
    {
        openExternalBrowser(createUrl());
    }

    private String createUrl()
    {
        // A slash is added only when the base lacks one, so a base ending in "mdp" gets "mdp/"
        // before the query, while one ending in "/" is used unchanged.
        String url = LPD.getMDPUrl(m_record.getMovexSystem());
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        if (!url.endsWith("/"))
        {
            sb.append("/");
        }
        sb.append("?password=");
        sb.append(encode(String.valueOf(LPD.getMDPPasswordEncrypted(m_record.getMovexSystem()))));
        sb.append("&entityName=");
        sb.append(encode(m_record.getDisplayName()));
        sb.append("&entityType=");
        sb.append(encode(getEntityTypeForMDP()));
        sb.append("&beSystem=");
        // Address, port and component are joined with underscores before encoding; for example
        // srv, 1234 and ABC give srv_1234_ABC.
        sb.append(encode(m_record.getMovexSystem().getEnvironmentProperties().getServerAddress()
            + "_" + m_record.getMovexSystem().getEnvironmentProperties().getServerPort()
            + "_" + m_record.getDisplayComponent()));
        sb.append("&component=");
        sb.append(encode(m_record.getDisplayComponent()));
        return sb.toString();
    }

    private static String encode(String value)
    {
        try
        {
            // String.valueOf turns null into the text "null", so a missing value is sent as that
            // word; every Java platform must support UTF-8, so the catch only wraps a checked
            // exception.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps the spaced display type to the name MDP expects, returning "" for anything else; run is
     * only offered for the four types isReferencableType accepts, all of which map here.
     */
    private String getEntityTypeForMDP()
    {
        // Database Interface, Program, Data Structure, Out Interface
        if ("Database Interface".equals(m_record.getDisplayEntityType()))
        {
            return "Table";
        }
        else if ("Program".equals(m_record.getDisplayEntityType()))
        {
            return "Program";
        }
        else if ("Data Structure".equals(m_record.getDisplayEntityType()))
        {
            return "Datastructure";
        }
        else if ("Out Interface".equals(m_record.getDisplayEntityType()))
        {
            return "Outputfile";
        }
        return "";
    }

    private void openExternalBrowser(String url)
    {
        // keep the password out of the log
        LOGGER.info("MDP URL: " + url.replaceAll("password=[^&]*", "password=***"));
        Program.launch(url);
    }

//---------------------------------------------------------------
// INHERITED METHODS
//---------------------------------------------------------------
    public final void addToMenu(IMenuManager menu, IStructuredSelection selection)
    {
        m_selection = selection;
        initSelectionRecord();
        // The type check uses the record found by initSelectionRecord.
        if (!m_selection.isEmpty() && isReferencableType(m_record.getDisplayEntityType()))
        {
            menu.add(this);
            setEnabled(true);
        }
    }

    private void initSelectionRecord()
    {
        // Only the first BrowserViewResultRecord in the selection is used; later ones in a
        // multi-selection are ignored.
        for (Object obj : m_selection.toArray())
        {
            if (obj instanceof BrowserViewResultRecord)
            {
                m_record = (BrowserViewResultRecord) obj;
                break;
            }
        }
    }

    private boolean isReferencableType(String type)
    {
        if ("Program".equals(type) || "Database Interface".equals(type) || "Data Structure".equals(type)
            || "Out Interface".equals(type))
        {
            return true;
        }
        return false;
    }
}

package com.galtarel.mak.ui.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Text;

/**
 * Utility class for applying auto complete functionality to a <tt>Text</tt>
 * control. The class uses the Eclipse {@link ContentProposalAdapter} class for
 * auto completing text in a control.
 * 
 */
public class AutoCompleteText {

    /**
     * Array holding available content proposals.
     */
    protected IContentProposal[] m_contentProposals = new IContentProposal[0];

    /**
     * Array with all available proposals.
     */
    private String[] m_proposals;

    /**
     * Text control we are adding content proposals to.
     */
    private Text m_text;

    /**
     * Content adapter which implements the auto completion feature.
     */
    private ContentProposalAdapter m_contentAdapter;

    /**
     * Provides all possible content proposals. Is used by the content
     * proposal adapter when it wants to calculate all possible proposals
     */
    private IContentProposalProvider m_contentProvider;

    /**
     * Create a new instance.
     * 
     * @param text
     *            Text control
     * @param proposals
     *            list of proposals
     */
    public AutoCompleteText(Text text, String[] proposals) {
        m_text = text;
        // The adapter is installed before the proposals are set. The provider reads
        // m_contentProposals on each query, so the order does not matter. proposals must not be
        // null; an empty array gives no suggestions.
        installContentAssist();
        setProposals(proposals);
    }

    /**
     * Returns the content proposal adapter of this class. The adapter
     * implements the auto completion logic.
     * 
     * @return Content proposal adpater
     */
    public final ContentProposalAdapter getContentProposalAdapter() {
        return m_contentAdapter;
    }

    /**
     * Sets the current proposals for this class. All proposals are then
     * installed in the text control and will be used when auto completing
     * text.
     * 
     * @param proposals
     *            list of proposals
     */
    public final void setProposals(String[] proposals) {
        m_proposals = proposals;
        // Each call replaces the whole array. The provider reads the field on every query, so new
        // proposals apply on the next keystroke without reinstalling the adapter.
        m_contentProposals = new IContentProposal[proposals.length];

        for (int i = 0; i < m_contentProposals.length; i++) {
            // Copied into a final local so the anonymous proposal can capture it.
            final String proposal = proposals[i];

            m_contentProposals[i] = new IContentProposal() {

                public String getContent() {
                    return proposal;
                }

                public int getCursorPosition() {
                    // The cursor goes after the inserted text, e.g. "Alpha" gives position 5.
                    return getContent().length();
                }

                public String getDescription() {
                    return null;
                }

                public String getLabel() {
                    return null;
                }
            };
        }
    }

    /**
     * Returns the list of all possible proposals.
     * 
     * @return all possible proposals.
     */
    public final String[] getProposals() {
        return m_proposals;
    }

    /**
     * Returns the control which is enriched by this class.
     * 
     * @return The modified text control.
     */
    public final Text getTextControl() {
        return m_text;
    }

    /**
     * Installs the content assist (autocomplete) to the control.
     */
    private void installContentAssist() {
        // Set up the content assist for the identifier field. The content
        // proposal provider matches the entered text against the start of
        // each proposal.
        m_contentProvider = new IContentProposalProvider() {

            public IContentProposal[] getProposals(String contents, int position) {
                // If our contents string is empty, we do not compute any
                // proposals.
                if (contents.length() == 0) {
                    // Empty input yields no proposals, so the popup never lists everything.
                    return new IContentProposal[0];
                }
                List<IContentProposal> list = new ArrayList<IContentProposal>();

                for (int i = 0; i < m_contentProposals.length; i++) {
                    // This is a case-insensitive prefix test against the whole field content, and
                    // position is ignored. For example, "ab" matches "Abc" but not "xAb".
                    String string = m_contentProposals[i].getContent();
                    // We only use proposals where the start matches the
                    // current string entered by the user. We do not want to
                    // change the current string which is already entered.
                    if (string != null && string.toLowerCase().startsWith(contents.toLowerCase())) {
                        // Before we enter this string in the list we make sure
                        // that we do not have the same string, different in
                        // case (e.g. m_contentProposals = {'A','a'}; contents = a;
                        // then we do not return any proposals because if we do we
                        // would have 'a' and 'a' in the text field)
                        if (!string.equalsIgnoreCase(contents)) {
                            list.add(m_contentProposals[i]);
                        }
                    }
                }

                return list.toArray(new IContentProposal[list.size()]);
            }
        };

        // With a null key stroke and null activation characters, typing any alphanumeric character
        // opens the popup.
        m_contentAdapter = new ContentProposalAdapter(m_text, new TextContentAdapter(), m_contentProvider, null, null);
        // PROPOSAL_REPLACE replaces the whole field text with the chosen proposal, which is why
        // matching uses the full content rather than the text before the cursor.
        m_contentAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

    }
}

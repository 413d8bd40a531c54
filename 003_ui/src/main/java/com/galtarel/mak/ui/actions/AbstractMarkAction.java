/*
 * Rewrites whole selected lines in the active text editor through the subclass hook updateString.
 * The editor arrives either through setActiveEditor, as an editor action delegate, or through
 * execute, as a command handler that looks up the active editor and runs the same path. Each run
 * first refreshes the action number and yyMMdd date fields that subclasses read. It then widens
 * the selection to full lines and replaces it with the rewritten text.
 */
package com.galtarel.mak.ui.actions;

import com.galtarel.mak.ui.util.QuickActionMarkingUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Superclass for all 'mark' actions
 */
public abstract class AbstractMarkAction extends AbstractHandler implements IEditorActionDelegate {

    private static final Logger LOGGER = Logger.getLogger(AbstractMarkAction.class);
	private IEditorPart m_editor;
	private ITextViewer m_viewer;
	
	/**
	 * Set at the start of every run from the current editor, before any updateString call, so
	 * subclasses can append it to each line.
	 */
	protected String m_actionNumber;
	protected String m_currDate;

	
	@Override
	public final void setActiveEditor(
			IAction action, IEditorPart targetEditor) {
		m_editor = targetEditor;
		
		if (m_editor != null) {
			// The viewer is only replaced when an editor is given; with a null editor the
			// previously stored viewer stays.
			m_viewer = (ITextViewer) m_editor.getAdapter(ITextOperationTarget.class);
		}
	}

	@Override
	public final void run(IAction action) {
		if (m_viewer != null && m_viewer.isEditable()) {
			// The order matters: both fields must be set before doMarkAs calls updateString, and
			// the selection must be widened before doMarkAs reads it.
			initActionNumber();
			initCurrentDate();
			fixSelection();
			doMarkAs();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	protected abstract String updateString(String line);

	private void doMarkAs() {		
		StringBuffer sb = new StringBuffer();

		// Offset and length describe the already widened selection, which is the range replaced at
		// the end.
		int offset = m_viewer.getTextWidget().getSelection().x;
		int length = m_viewer.getTextWidget().getSelectionCount();			

		String selection = m_viewer.getTextWidget().getSelectionText();	

		/* 
		 * remove all the <CR> characters
		 */
		selection = selection.replaceAll("\r", "");

		// For example "a\r\n\r\nb" becomes "a\n\nb" and splits into "a", "" and "b", giving
		// updateString("a"), a bare line break, then updateString("b"); the split drops trailing
		// empty strings.
		String[] tokens = selection.split("\n");

		for ( int i = 0; i < tokens.length; i++ ) {

			if ( "".equals(tokens[i].trim()) )
				sb.append("\n");
			else {		 				
				sb.append( updateString(tokens[i]) );
				/* no line break after the last line */
				if ( i < tokens.length-1)
					sb.append("\n");
			}
		}

		// The whole range is replaced in one step, so any \r\n inside it comes back as \n only.
		m_viewer.getTextWidget().replaceTextRange(offset, length,
				sb.toString());
	}

	/**
	 * Widens the selection to start at a line start and end at a line end. For example, in
	 * "ab\ncd" with the caret on d at offset 4, the start walks back to 3 and the end forward to
	 * 5, selecting "cd".
	 */
	private void fixSelection() {
		int offset;
		int length;
		final String text = m_viewer.getTextWidget().getText(); /* the selection changes below, the text does not */
		/* widen the selection to include the beginning of the entire selection */
		offset = m_viewer.getTextWidget().getSelectionRange().x;
		length = m_viewer.getTextWidget().getSelectionCount();

		for ( int i = offset; i >= 0; --i ) {
			try {
				m_viewer.getTextWidget().setSelection(i, offset+length);
			} catch (IllegalArgumentException iae) {
			    // If the widget rejects an offset, the walk stops and the selection keeps its last
			    // accepted value.
			    LOGGER.error(iae);
				break;
			}
			if (i > 0 && text.charAt(i - 1) == '\n') {
				break; /* a line start with a \n delimiter, where setSelection does not throw */
			}
		}

		/* widen the selection to include the end of the entire selection */
		offset = m_viewer.getTextWidget().getSelectionRange().x;
		length = m_viewer.getTextWidget().getSelectionCount();

		// The end moves forward until the next character is \n or the text ends, so the closing
		// line break stays outside the selection.
		for ( int i = offset+length; i <= m_viewer.getTextWidget().getText().length(); ++i ) {
			try {
				m_viewer.getTextWidget().setSelection(offset, i);
			} catch (IllegalArgumentException iae) {
			    LOGGER.error(iae);
				break;
			}
			if (i < text.length() && text.charAt(i) == '\n') {
				break; /* a line end with a \n delimiter */
			}
		}
	}

	@Override
	public final Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		IEditorPart editor = window.getActivePage().getActiveEditor();

		// Passes a null action, which run never reads.
		this.setActiveEditor(null, editor);
		this.run(null);
		return null;
	}

	private void initActionNumber() {
		m_actionNumber = QuickActionMarkingUtil.getActionNumber(m_editor);
	}

	private void initCurrentDate() {
		m_currDate = new SimpleDateFormat("yyMMdd").format(new Date());
	}

	@Override
	public final void dispose() {
		super.dispose();
		m_editor = null;
		m_viewer = null;
		m_actionNumber = null;
		m_currDate = null;		
	}
}

package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.galtarel.mak.core.preferences.MAKPreferences;

/** The MAK and Metadata Publisher preference pages (JOBS.md §1.7), opened in the workbench's preference dialog. */
public class PreferencePagesTest {

	private PreferenceDialog m_dialog;

	private List<Text> open(String id) {
		// The page id is both the page selected and the only one displayed, so getSelectedPage is
		// this page.
		m_dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				id, new String[] { id }, null);
		// Without blocking, open returns at once and the test drives the dialog itself.
		m_dialog.setBlockOnOpen(false);
		m_dialog.open();
		PreferencePage page = (PreferencePage) m_dialog.getSelectedPage();
		assertNotNull(id + " did not open", page.getControl());
		return PageDriver.find(page.getControl(), Text.class);
	}

	@After
	public void close() {
		// getShell is null once the dialog has closed, as after an accepted OK.
		if (m_dialog != null && m_dialog.getShell() != null) {
			m_dialog.close();
		}
	}

	/** The General tab shows the workspace user; OK stores the one typed (upper-cased by the preferences). */
	@Test
	public void makPageStoresTheWorkspaceUser() {
		// The first Text on the page is the workspace user field.
		Text user = open("com.galtarel.mak.ui.preferences.MAKPreferencePage").get(0);
		assertEquals(MAKPreferences.getUser(), user.getText());
		user.setText("TESTER1");
		assertTrue(PageDriver.pressOk(m_dialog));
		assertEquals("TESTER1", MAKPreferences.getUser());
	}

	/** An empty workspace user makes the page invalid: OK is disabled and the stored user stays. */
	@Test
	public void makPageRefusesAnEmptyUser() {
		String before = MAKPreferences.getUser();
		open("com.galtarel.mak.ui.preferences.MAKPreferencePage").get(0).setText("");
		assertFalse(PageDriver.pressOk(m_dialog));
		assertEquals("Workspace user can not be empty", ((PreferencePage) m_dialog.getSelectedPage()).getMessage());
		assertEquals(before, MAKPreferences.getUser());
	}

	/** The MDP page stores the URL and password. */
	@Test
	public void mdpPageStoresUrlAndPassword() {
		List<Text> texts = open("com.galtarel.mak.ui.preferences.MDPPreferencePage");
		texts.get(0).setText("http://127.0.0.1:8080/mdp");
		texts.get(1).setText("secret");
		assertTrue(PageDriver.pressOk(m_dialog));
		assertEquals("http://127.0.0.1:8080/mdp", MAKPreferences.getMdpUrl());
		assertEquals("secret", MAKPreferences.getMdpPassword());
	}

	/** A URL that is no URL is refused: the dialog stays open with the page's message, nothing is stored. */
	@Test
	public void mdpPageRefusesAMalformedUrl() {
		String before = MAKPreferences.getMdpUrl();
		List<Text> texts = open("com.galtarel.mak.ui.preferences.MDPPreferencePage");
		texts.get(0).setText("no url");
		texts.get(1).setText("secret");
		// OK is enabled and pressed here; the refusal shows afterwards as the dialog staying open
		// with an error message.
		assertTrue(PageDriver.pressOk(m_dialog));
		assertNotNull("the dialog closed", m_dialog.getShell());
		assertNotNull(((PreferencePage) m_dialog.getSelectedPage()).getErrorMessage());
		assertEquals(before, MAKPreferences.getMdpUrl());
	}
}

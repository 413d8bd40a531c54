/*
 * Collects the M3 server address, port and root path for a new project and lets the user pick an
 * M3 configuration from a read-only combo. Each edit is written straight into the shared
 * EnvironmentProperties, then empties the combo and reruns updateStatus. updateStatus checks
 * address, port, root path, selection, duplicate project and system presence in that order, and
 * marks the page complete only when all pass. The combo is filled lazily by fill, which queries
 * the runtime, puts a standard "MVX" entry first if it is missing and reselects the stored name. A
 * selection copies name and description into ConfigurationProperties and asks the wizard to build
 * the MovexSystem.
 */
package com.galtarel.mak.ui.wizards.project;

import com.galtarel.mak.core.m3.M3Versions;
import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.PathSelector;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the M3 server settings and selecting a configuration for a new project.
 */
class SystemPage extends WizardPage implements IWizardPage {

	/**
	 * Matches zero or more digits, so an empty insertion (a deletion) also passes; any fragment
	 * holding a non-digit is vetoed.
	 */
	protected static final Pattern PORT_PATTERN = Pattern.compile("\\d*");

	private static final Logger LOGGER = Logger.getLogger(SystemPage.class);

	private static final String PAGE_NAME = "System";

	protected Text m_serverAddress;
	protected Text m_serverPort;
	protected Text m_movexRootPath;
	/**
	 * Shared with the wizard; every input listener writes into it, and the checks and fill read
	 * from it rather than from the widgets.
	 */
	protected final EnvironmentProperties m_environmentProperties;
	protected ConfigurationProperties m_configurationProperties;
	protected Combo m_configCombo;

	/**
	 * Parallel to the combo items: fillCombo adds one item per entry in the same order, so a combo
	 * selection index indexes this array directly.
	 */
	private M3ConfigurationInfo[] m_configurations;
	/**
	 * Calls fill on a press; it is attached while the combo needs loading and detached once items
	 * are filled or the page is complete, so later clicks don't refetch.
	 */
	private MouseListener m_mouseListener;

	/**
	 * Stays null until a selection builds a system; updateStatus refuses completion while it is
	 * null.
	 */
	private MovexSystem m_system;

	SystemPage(final EnvironmentProperties environmentProperties,
			final ConfigurationProperties configurationProperties) {
		super(PAGE_NAME);
		this.setTitle(PAGE_NAME);
		this.setDescription("Enter M3 BE server address, port and root path. Select configuration.");
		this.m_environmentProperties = environmentProperties;
		this.m_configurationProperties = configurationProperties;
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(layoutData);
		createServerAddress(composite);
		createServerPort(composite);
		createRootPath(composite);
		createSeparator(composite);
		createConfigurations(composite);
		// Starts incomplete; only a full pass of updateStatus sets it complete.
		this.setPageComplete(false);
		this.setControl(composite);
	}

	private void createServerAddress(final Composite parent) {
		this.m_serverAddress = createInputText(parent, "Address:");
		this.m_serverAddress.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				m_environmentProperties.setServerAddress(m_serverAddress.getText());
				// A changed address invalidates the listed configurations, so the combo is cleared
				// and must be fetched again.
				m_configCombo.removeAll();
				updateStatus();
			}
		});
	}

	private void createServerPort(final Composite parent) {
		this.m_serverPort = this.createInputText(parent, "Port:");
		// Replaces whatever port the shared properties held with the default 6666 before the text
		// is shown.
		this.m_environmentProperties.setServerPort(6666);
		this.m_serverPort.setText(m_environmentProperties.getServerPort() + "");
		this.m_serverPort.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(final VerifyEvent e) {
				// e.text is only the inserted fragment, not the resulting value, so each typed or
				// pasted piece is checked on its own.
				e.doit = PORT_PATTERN.matcher(e.text).matches();
			}
		});
		this.m_serverPort.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				final String portNumber = m_serverPort.getText();
				try {
					m_environmentProperties.setServerPort(Integer.parseInt(portNumber));
					m_configCombo.removeAll();
				} catch (final NumberFormatException nfe) {
					// Digits-only input reaches this only when the text is empty or too large for
					// an int, e.g. "99999999999"; -1 then fails checkServerPort. The combo is not
					// cleared on this path.
					m_environmentProperties.setServerPort(-1);
				}
				updateStatus();
			}
		});
	}

	private void addMouseListener() {
		// isListening looks for any MouseDown listener, so the one shared listener is never added
		// twice.
		if (!this.m_configCombo.isListening(SWT.MouseDown)) {
			this.m_configCombo.addMouseListener(this.m_mouseListener);
		}
	}

	private void removeMouseListener() {
		this.m_configCombo.removeMouseListener(this.m_mouseListener);
	}

	private void createRootPath(final Composite composite) {
		final Label label = UILayoutUtil.createLabel(composite, "Root path:");
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		final PathSelector rootPathSelector = new PathSelector(composite, SWT.NONE, false);
		// The selector's own text field is used, so both typed and browsed paths arrive through
		// this listener.
		this.m_movexRootPath = rootPathSelector.getText();
		this.m_movexRootPath.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				m_environmentProperties.setRootPath(m_movexRootPath.getText());
				m_configCombo.removeAll();
				updateStatus();
			}
		});
	}

	private Text createInputText(final Composite parent, final String labelText) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		final Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	protected void updateStatus() {
		// Clears any earlier error so only the message of the first failing check remains.
		this.setMessage(null, IMessageProvider.ERROR);
		this.setPageComplete(false);
		this.m_configCombo.setEnabled(false);
		// Re-arms lazy loading each time the status is recomputed; only a full pass removes the
		// listener again.
		this.addMouseListener();
		if (!this.checkServerAddress()) {
			return;
		}
		if (!this.checkServerPort()) {
			return;
		}
		if (!this.checkServerPath()) {
			return;
		}
		if (this.m_configCombo == null) {
			return;
		}
		this.m_configCombo.setEnabled(true);
		// Valid settings but nothing chosen: the combo is enabled, no error is shown and the page
		// stays incomplete.
		if (this.m_configCombo.getText().length() < 1) {
			return;
		}
		if (this.isExistingProject()) {
			this.setMessage("A project against the selected configuration already exists in this workspace",
					IMessageProvider.ERROR);
			return;
		}

		if (this.m_system == null) {
			this.setMessage(
					"Failed to identify a M3 system from the settings provided. See the Error Log for more info "
							+ "(Supported M3 versions are " + M3Versions.supportedVersions() + ")",
					IMessageProvider.ERROR);
			return;
		}

		// Once complete, a click no longer refills the combo, which would otherwise drop and redo
		// the chosen configuration.
		this.setPageComplete(true);
		this.removeMouseListener();
	}

	private boolean createMovexSystemInstance() {
		try {
			// Reset first so a failed build leaves null instead of the system from an earlier
			// selection.
			this.m_system = null;
			final NewProjectWizard wizard = (NewProjectWizard) this.getWizard();
			this.m_system = wizard.createMovexSystem();
		} catch (final MAKException e) {
			MAKUIPlugin.getDefault().log(e);
		}
		if (this.m_system != null) {
			return true;
		}
		return false;
	}

	private boolean checkServerPath() {
		// A missing or empty path counts as not yet entered and returns false without a message,
		// unlike a path that doesn't exist.
		if (this.m_environmentProperties.getServerRootPath() == null
				|| this.m_environmentProperties.getServerRootPath().isEmpty()) {
			return false;
		}
		if (!this.m_environmentProperties.getServerRootPath().toFile().exists()) {
			this.setMessage("Invalid M3 root path", IMessageProvider.ERROR);
		} else {
			return true;
		}
		return false;
	}

	private boolean isExistingProject() {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProject projects[] = workspace.getRoot().getProjects();
		for (int i = 0; i < projects.length; i++) {
			final IProject project = projects[i];
			final ConfigurationProperties props = new ConfigurationProperties();
			props.load(new ResourcePropertyStore(project));
			// Loads each workspace project's stored configuration; a match needs the same name and
			// environment id, both compared case-insensitively, and projects with an empty name
			// are skipped.
			if (props.getName().length() > 0 && props.getName().equalsIgnoreCase(this.m_configurationProperties.getName())
					&& props.getEnvironmentId().equalsIgnoreCase(this.m_environmentProperties.getId())) {
				return true;
			}
		}
		return false;
	}

	private boolean checkServerAddress() {
		final String address = this.m_environmentProperties.getServerAddress();
		if (address.length() > 0) {
			// Accepts dot-separated labels of 1 to 100 word characters: "m3be.local" passes,
			// "m3-be" fails since '-' isn't \w. An empty address fails silently.
			if (Pattern.matches("([\\w]{1,100}\\.)*[\\w]{1,100}", address)) {
				return true;
			}
			this.setMessage("Invalid M3 server address", IMessageProvider.ERROR);
		}
		return false;
	}

	private boolean checkServerPort() {
		final int port = this.m_environmentProperties.getServerPort();
		// Ports from 1025 upward pass; 1024 and below, including the -1 set for unparsable text,
		// fail.
		if (port > 1024) {
			return true;
		}
		this.setMessage("Invalid M3 port number", IMessageProvider.ERROR);
		return false;
	}

	private void setValues() {
		boolean changed = false;
		changed = this.initAddress();
		// Each init call sits before the ||, so short-circuiting never skips syncing a widget.
		changed = (this.initPort() || changed);
		changed = (this.initPath() || changed);
		if (changed) {
			// Refilling happens only when some widget text differed from the properties, e.g. when
			// the page is shown again after the values were changed.
			this.m_configCombo.clearSelection();
			this.m_configCombo.removeAll();
			this.fill();
		}
	}

	private boolean initPath() {
		final String path = this.m_environmentProperties.getServerRootPath().toOSString();
		// setText fires the modify listener, which writes the same value back, clears the combo
		// and updates status.
		final boolean changed = !this.m_movexRootPath.getText().equals(path);
		if (changed) {
			this.m_movexRootPath.setText(path);
		}
		return changed;
	}

	private boolean initPort() {
		final String port = Integer.toString(this.m_environmentProperties.getServerPort());
		final boolean changed = !this.m_serverPort.getText().equals(port);
		if (changed) {
			if (port.length() >= 0) {
				this.m_serverPort.setText(port);
			} else {
				this.m_serverPort.setText("6666");
			}
		}
		return changed;
	}

	private boolean initAddress() {
		final String address = this.m_environmentProperties.getServerAddress();
		final boolean changed = !this.m_serverAddress.getText().equals(address);
		if (changed) {
			this.m_serverAddress.setText(address);
		}
		return changed;
	}

	@Override
	public void setVisible(final boolean visible) {
		// Widgets are synced from the properties before status is computed, so the checks see
		// current values.
		if (visible) {
			this.setValues();
			this.updateStatus();
		}
		super.setVisible(visible);
	}

	private void createConfigurations(final Composite parent) {
		new Label(parent, SWT.NONE).setText("Configuration:");
		// READ_ONLY keeps the text to a listed item, so getText stays empty until something is
		// selected.
		this.m_configCombo = new Combo(parent, SWT.READ_ONLY);
		this.m_configCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.m_configCombo.setToolTipText("M3 Configuration");
		this.m_configCombo.setEnabled(false);
		this.m_mouseListener = new MouseListener() {

			@Override
			public void mouseUp(final MouseEvent e) {
				// nothing to do
			}

			@Override
			public void mouseDown(final MouseEvent e) {
				fill();
			}

			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				fill();
			}
		};
		this.m_configCombo.addMouseListener(this.m_mouseListener);
		// GTK 3 hands a click on the read-only list to no listener while it is empty: fill it as the pointer comes to it
		this.m_configCombo.addListener(SWT.MouseEnter, e -> { if (m_configCombo.getItemCount() == 0) fill(); });
		this.m_configCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				select(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				select(e);
			}
		});
	}

	protected void select(final SelectionEvent e) {
		final int index = this.m_configCombo.getSelectionIndex();
		// -1 means no selection; the configuration properties and system are then left unchanged.
		if (index != -1) {
			// The index is valid because m_configurations and the combo items are filled in the
			// same order.
			this.m_configurationProperties.setName(this.m_configurations[index].getName());
			this.m_configurationProperties.setDescription(this.m_configurations[index].getDescription());
			this.createMovexSystemInstance();
			this.updateStatus();
		}
	}

	protected void fill() {
		Cursor busy = null;
		try {
			// The wait cursor covers the runtime query; the finally block resets and disposes it
			// even when the query fails.
			busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
			this.getShell().setCursor(busy);

			this.m_configCombo.removeAll();
			final String address = this.m_environmentProperties.getServerAddress();
			final int port = this.m_environmentProperties.getServerPort();
			final IPath rootPath = this.m_environmentProperties.getServerRootPath();
			// Fails before any server call if the root path has no MVX entry, ending in the catch
			// message.
			this.checkPath(rootPath);
			// An empty result leaves the combo empty with no message.
			if (this.getConfigurations(address, port)) {
				this.fillCombo();
				// the configuration selected again from the settings is taken as chosen, its system made anew
				this.select(null);
			}
		} catch (final MAKException e) {
			this.setMessage("Failed to get configurations. Make sure address, port and root path are correct and "
					+ "accessible", IMessageProvider.ERROR);
			LOGGER.error("Failed to fill system config combo", e);
		} finally {
			this.getShell().setCursor(null);
			if (busy != null) {
				busy.dispose();
			}
		}
	}

	private void checkPath(final IPath rootPath) throws MAKException {
		// Needs a non-empty path with an MVX entry beneath it; a null path gives "Invalid root
		// path: null".
		if (rootPath == null || rootPath.isEmpty() || !rootPath.append("MVX").toFile().exists()) {
			throw new MAKException("Invalid root path: " + rootPath);
		}
	}

	private boolean getConfigurations(final String address, final int port) throws MAKException {
		final IPath rootPath = this.m_environmentProperties.getServerRootPath();
		final UserCredentialsProvider credentialsProvider = new UserCredentialsProvider();
		final M3Runtime m3Runtime = M3RuntimeFactory.getRuntime(rootPath.toString(), address, port,
				credentialsProvider);
		final M3ConfigurationInfo[] configurations = m3Runtime.listConfigurations();
		// For example, a runtime answer of [A, B] is stored as [MVX, A, B].
		this.m_configurations = this.ensureStdConfiguration(configurations);
		if (this.m_configurations != null && this.m_configurations.length > 0) {
			return true;
		}
		return false;
	}

	private M3ConfigurationInfo[] ensureStdConfiguration(final M3ConfigurationInfo[] configurations) {
		for (int i = 0; i < configurations.length; i++) {
			if ("MVX".equals(configurations[i].getName()) ) {
				return configurations;
			}
		}
		// The standard entry goes to index 0 and the runtime's entries shift one place, e.g. [A,
		// B] becomes [MVX "Standard Configuration", A, B].
		final M3ConfigurationInfo[] stdAdded = new M3ConfigurationInfo[configurations.length + 1];
		System.arraycopy(configurations, 0, stdAdded, 1, configurations.length);
		stdAdded[0] = new M3ConfigurationInfo();
		stdAdded[0].setName("MVX");
		stdAdded[0].setDescription("Standard Configuration");
		return stdAdded;
	}

	private void fillCombo() {
		final String selConf = this.m_configurationProperties.getName();
		for (int i = 0; i < this.m_configurations.length; i++) {
			this.m_configCombo
					.add(this.m_configurations[i].getName() + " (" + this.m_configurations[i].getDescription() + ")");
			// Exact, case-sensitive name match, unlike the duplicate-project check; an empty or
			// null stored name selects nothing.
			if (selConf != null && selConf.length() > 0 && this.m_configurations[i].getName().equals(selConf)) {
				this.m_configCombo.select(i);
			}
		}
		// A loaded combo no longer refetches on click; updateStatus adds the listener again when
		// the status is recomputed.
		this.removeMouseListener();
	}

	private void createSeparator(final Composite parent) {
		final Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = 4;
		layoutData.verticalAlignment = 2;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalSpan = 3;
		separator.setLayoutData(layoutData);
	}

}

/*
 * Shows the UI sites of one Movex system in a table beside Set Master, Add, Edit and Delete
 * buttons, and writes user changes into that system's site list. setM3System binds the widget to a
 * system: it stores the system and its site list, hands the system to the table viewer as input
 * and refreshes the buttons. Add, Edit and Delete first call confirm, which asks before going on
 * when the environment's projects span more than one system, then open MovexUISiteDialog and write
 * the result into the site list. updateButtons recomputes enablement after each change, selection
 * or observer notification, tying Set Master to an empty list and Add to a non-empty one.
 */
package com.galtarel.mak.ui.common.widgets.movex.ui;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.text.Labels;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;

public final class MovexUISiteSelector extends Composite implements Observer {
    /**
     * Site list of m_system; stays null until setM3System gets a non-null system, and every
     * enablement rule checks for that.
     */
    protected MovexUISiteList m_sites;

    protected MovexSystem m_system;

    protected TableViewer m_siteListViewer;

    private Button m_addButton;

    private Button m_editButton;

    private Button m_deleteButton;

    private Button m_sourceButton;

    public MovexUISiteSelector(final Composite parent, final int style, final MovexSystem system) {
        super(parent, SWT.NONE);

        final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true,
            true);

        setLayoutData(layoutData);

        createContents(this);
        // Must run after createContents, because setM3System sets the viewer input and enables
        // buttons that must already exist.
        setM3System(system);
    }

    private void createContents(final Composite composite) {
        final GridLayout layout = new GridLayout(1, false);

        composite.setLayout(layout);

        createSiteGroup(composite);
    }

    private void createSiteGroup(final Composite parent) {
        final Group group = new Group(parent, SWT.NONE);

        group.setText("UI sites");

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);

        group.setLayoutData(layoutData);

        group.setLayout(new GridLayout(2, false));

        createSiteList(group);
    }

    private void createSiteList(final Composite parent) {
        final Table list = new Table(parent, SWT.BORDER | SWT.MULTI);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);

        layoutData.grabExcessHorizontalSpace = true;
        list.setLayoutData(layoutData);

        m_siteListViewer = new TableViewer(list);

        m_siteListViewer.setContentProvider(new SiteContentProvider());
        m_siteListViewer.setLabelProvider(new SiteLabelProvider());
        // m_system is still null during construction, so the table starts with no rows until
        // setM3System supplies the real input.
        m_siteListViewer.setInput(m_system);

        list.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);

            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Edit and Delete enablement depends on how many rows are selected, so it is
                // recomputed on every selection change.
                updateButtons();

            }
        });

        m_siteListViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(final DoubleClickEvent event) {
                // A double-click edits the first selected site directly, without the confirm step
                // the Edit button goes through.
                edit((MovexUISite) ((IStructuredSelection) event.getSelection()).getFirstElement());
            }
        });

        createListOperationButtons(parent);
    }

    private void createListOperationButtons(final Composite parent) {
        final Composite buttonPanel = new Composite(parent, SWT.NONE);
        final GridData layoutData = new GridData(SWT.FILL, SWT.TOP, false,
            false);

        buttonPanel.setLayoutData(layoutData);

        final GridLayout layout = new GridLayout();

        layout.numColumns = 1;

        layout.marginWidth = 0;
        layout.marginHeight = 0;

        buttonPanel.setLayout(layout);

        createSetSourceButton(buttonPanel);
        createAddButton(buttonPanel);
        createEditButton(buttonPanel);
        createDeleteButton(buttonPanel);

        // m_sites is still null on this first call, so every button starts disabled.
        updateButtons();
    }

    private void createAddButton(final Composite buttonPanel) {
        m_addButton = new Button(buttonPanel, SWT.PUSH);

        m_addButton.setText("Add deploy site...");

        final GridData layoutData = new GridData(SWT.FILL, SWT.NONE, false,
            false);

        m_addButton.setLayoutData(layoutData);

        m_addButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (!confirm()) {
                    return;
                }

                // Passing false asks the dialog for an ordinary site; only the Set Master button
                // passes true.
                add(false);
            }
        });
    }

    private void createEditButton(final Composite buttonPanel) {
        m_editButton = new Button(buttonPanel, SWT.PUSH);

        m_editButton.setText(Labels.getString("edit.browse"));

        final GridData layoutData = new GridData(SWT.FILL, SWT.NONE, false,
            false);

        m_editButton.setLayoutData(layoutData);

        m_editButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (!confirm()) {
                    return;
                }

                final IStructuredSelection selection = (IStructuredSelection) m_siteListViewer.getSelection();

                // With no row selected there is nothing to edit.
                if (selection.isEmpty()) {
                    return;
                }

                edit((MovexUISite) selection.getFirstElement());
            }
        });
    }

    /**
     * Opens the dialog on the given site and, if the user confirms a result, swaps it in place of
     * the original in m_sites.
     */
    protected void edit(final MovexUISite site) {
        final MovexUISiteDialog dlg = new MovexUISiteDialog(getShell(),
            m_system);
        MovexUISite editedSite = site;

        // Reopen the dialog until the user cancels or picks an unused name
        do {
            // A null result means the dialog was cancelled and ends the loop; a name clash shows a
            // warning and reopens the dialog on the rejected site.
            editedSite = dlg.edit(editedSite);
        } while ((editedSite != null) && checkExisting(site, editedSite));

        if (editedSite != null) {
            m_sites.replace(site, editedSite);
        }
    }

    /**
     * Returns true after warning when the list already holds a site matching newSite that is not
     * equal to existingSite. Saving a site unchanged passes because it equals itself, while add
     * passes null, so any match counts as a clash.
     */
    private boolean checkExisting(final MovexUISite existingSite,
        final MovexUISite newSite) {
        if (m_sites.contains(newSite) && !((Object) newSite).equals(existingSite)) {
            MessageDialog.openWarning(getShell(), "",
                "The site list already contains a site called '"
                    + newSite.getName()
                    + "'. Please choose a different name!");
            return true;
        }

        return false;
    }

    private void createDeleteButton(final Composite buttonPanel) {
        m_deleteButton = new Button(buttonPanel, SWT.PUSH);

        m_deleteButton.setText("Delete");

        final GridData layoutData = new GridData(SWT.FILL, SWT.NONE, false,
            false);

        m_deleteButton.setLayoutData(layoutData);

        m_deleteButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (!confirm()) {
                    return;
                }

                final IStructuredSelection selection = (IStructuredSelection) m_siteListViewer.getSelection();

                // Removes every selected site at once; getDeleteEnablement decides beforehand
                // whether the selection may include the master.
                m_sites.removeAll(selection.toList());

                // Deleting the last site must re-enable Set Master and disable Add, so enablement
                // is recomputed here.
                updateButtons();

            }
        });
    }

    /**
     * Returns true to go ahead. It asks the user only when the edited system and the environment's
     * project systems together have at least two distinct IDs, and returns the user's answer.
     */
    protected boolean confirm() {
        final List<Project> projects = Projects.listProjectsForEnvironment(m_system.getEnvironmentProperties()
            .getId());

        final Set<String> systems = listSystemsInWS(projects);

        // Example: edited system A, with two projects on A, gives the set {A} of size 1 and no
        // prompt; one project on B gives {A, B} and the question is shown.
        if (systems.size() < 2) {
            return true;
        }

        final StringBuffer msg = new StringBuffer();

        msg.append("Editing these UI site settings will affect the following projects:\n\n");

        // Lists all projects of the environment, not only those on other systems.
        for (final Project project : projects) {
            msg.append(project).append("\n");
        }

        msg.append("\nAre you sure you want to continue?");

        return MessageDialog.openQuestion(getShell(), "Confirmation Required",
            msg.toString());

    }

    private Set<String> listSystemsInWS(final List<Project> projects) {
        final Set<String> systems = new HashSet<String>();

        // Seeding with the edited system's ID means a single project on another system already
        // makes two entries.
        systems.add(m_system.getID());

        for (final Project project : projects) {
            final MovexSystem system = project.getMovexSystem();

            if (system != null) {
                systems.add(system.getID());
            }
        }

        return systems;
    }

    private void createSetSourceButton(final Composite buttonPanel) {
        m_sourceButton = new Button(buttonPanel, SWT.PUSH);

        m_sourceButton.setText("Set Master site...");

        final GridData layoutData = new GridData(SWT.FILL, SWT.NONE, false,
            false);

        m_sourceButton.setLayoutData(layoutData);

        m_sourceButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Setting the master skips confirm and goes straight to the dialog.
                add(true);
            }
        });
    }

    /**
     * Gets a new site from dlg.addSite and, while its name clashes, reopens it with dlg.edit; a
     * null from either call cancels and nothing is added.
     */
    protected void add(final boolean isSource) {
        final MovexUISiteDialog dlg = new MovexUISiteDialog(getShell(),
            m_system);
        MovexUISite site = null;

        // Keep editing the new site while its name clashes with an existing one
        for (site = dlg.addSite(isSource); (site != null)
            && checkExisting(null, site); site = dlg.edit(site)) {
            ;
        }

        if (site != null) {
            m_sites.add(site);
        }

        // The first added site flips the buttons from Set Master to Add, so enablement is
        // refreshed even after a cancel.
        updateButtons();
    }

    protected void updateButtons() {
        final IStructuredSelection selection = (IStructuredSelection) m_siteListViewer.getSelection();

        // Set Master is offered only while the list is empty, and Add only once it holds at least
        // one site.
        m_sourceButton.setEnabled((m_sites != null) && (m_sites.size() < 1));
        m_addButton.setEnabled((m_sites != null) && (m_sites.size() > 0));
        // Edit works on exactly one selected row.
        m_editButton.setEnabled((m_sites != null) && (selection.size() == 1));
        m_deleteButton.setEnabled(getDeleteEnablement(selection));
    }

    /**
     * Example: with sites M (master), X and Y, selecting X and Y enables Delete, selecting M and X
     * disables it, and selecting all three enables it.
     */
    private boolean getDeleteEnablement(final IStructuredSelection selection) {
        if (m_sites == null) {
            return false;
        }

        if (selection.size() < 1) {
            return false;
        }

        // Selecting every row allows deleting the whole list, master included, which empties it
        // and re-enables Set Master.
        if (selection.size() == m_sites.size()) {
            return true;
        }

        for (final Iterator iter = selection.iterator(); iter.hasNext();) {
            final MovexUISite site = (MovexUISite) iter.next();

            // Outside a select-all, the master cannot be deleted on its own or with other sites.
            if (site.isMaster()) {
                return false;
            }

            // A selected row that is no longer in m_sites also disables Delete.
            if (!m_sites.contains(site)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Observer callback: any notification just recomputes button enablement.
     */
    public void update(final Observable observable, final Object data) {
        updateButtons();
    }

    @Override
    public void dispose() {
        // Detaches from the current site list before the widget goes away.
        if (m_sites != null) {
            m_sites.deleteObserver(this);
        }

        super.dispose();
    }

    /**
     * A null system disables the whole composite and keeps any previous binding untouched.
     */
    public void setM3System(final MovexSystem system) {
        if (system == null) {
            setEnabled(false);
            return;
        } else {
            setEnabled(true);
        }

        final Observer observer = this;

        if (m_system != null) {
            // Stops listening to the previous system's list before switching to the new one.
            m_system.getMovexUISites().deleteObserver(observer);
        }

        m_system = system;
        m_sites = m_system.getMovexUISites();

        m_siteListViewer.setInput(m_system);

        // Each call adds another listener; at dispose time it reads m_sites then, so it detaches
        // from whichever list is current.
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(final DisposeEvent e) {
                m_sites.deleteObserver(observer);
            }
        });

        updateButtons();
    }
}

/*
 * Resizable dialog that lists navigator filters in a checkbox table and shows the description of
 * the selected filter. Each check change calls setEnabled on that filter at once. When the dialog
 * closes, apply (on OK) or cancel (on Cancel) runs on every filter in the list.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.views.navigator.filters.MAKNavigatorFilter;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public final class FilterSelectionDialog extends Dialog
{
    private List<MAKNavigatorFilter> m_filters;
    
    /**
     * Keeps the given list, not a copy; the same list feeds the table and the OK and Cancel loops.
     * SWT.RESIZE is added to the default shell style so the user can resize the dialog.
     */
    public FilterSelectionDialog(final Shell parentShell, final List<MAKNavigatorFilter> filters)
    {
        super(parentShell);
        
        m_filters = filters;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        getShell().setText("MAK Navigator Filters");
        // super.createDialogArea returns the composite to fill. Its layout is replaced by a
        // FormLayout further down, so the child controls are placed with FormData.
        final Composite composite = (Composite) super.createDialogArea(parent);
        final GridData layoytData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoytData);
        final Label label = new Label(composite, SWT.NONE);
        label.setText("Select filters:");
        
        final Table table = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        table.setLinesVisible(false);
        final Group descriptionGroup = new Group(composite, SWT.NONE);
        descriptionGroup.setText("Description");
        final Label description = new Label(descriptionGroup, SWT.WRAP);
        
        final CheckboxTableViewer viewer = new CheckboxTableViewer(table);
        // MAKNavigatorFilterProvider serves as both the content provider and the label provider,
        // and the filter list itself is the input.
        viewer.setContentProvider(new MAKNavigatorFilterProvider());
        viewer.setLabelProvider(new MAKNavigatorFilterProvider());
        viewer.setInput(m_filters);
        // The initial check marks mirror each filter's isEnabled state.
        for (MAKNavigatorFilter filter: m_filters)
        {
            viewer.setChecked(filter, filter.isEnabled());
        }

         
        viewer.addCheckStateListener(new ICheckStateListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void checkStateChanged(final CheckStateChangedEvent event)
            {
                MAKNavigatorFilter filter = (MAKNavigatorFilter)event.getElement();
                
                // setEnabled returns false when the filter refuses the change, and the box is then
                // set back: unchecking a filter that refuses leaves it checked.
                if (!filter.setEnabled(event.getChecked()))
                {
                    event.getCheckable().setChecked(filter, !event.getChecked());
                }

                update(filter);
            }
            
            // The row label is refreshed later on the UI thread through asyncExec, after the
            // current event has finished.
            private void update(final MAKNavigatorFilter filter)
            {
                final Display display = PlatformUI.getWorkbench().getDisplay();
                display.asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        viewer.update(filter, null);
                    }
                });
            }
        });
        
        
        viewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(final SelectionChangedEvent event)
            {
                final StructuredSelection selection = (StructuredSelection)event.getSelection();
                
                final String text;
                // A description is shown only when exactly one filter is selected; no selection or
                // several selected filters clear the text, which is set through asyncExec.
                if (selection.size() == 1)
                {
                    MAKNavigatorFilter filter = (MAKNavigatorFilter)selection.getFirstElement();
                    text = filter.getDescription();
                }
                else
                {
                    text = "";
                }
                
                final Display display = PlatformUI.getWorkbench().getDisplay();
                display.asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        description.setText(text);
                    }
                });
            }
        });
        
        final FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.spacing = 5;
        composite.setLayout(layout);
       
        // An empty FormData leaves the label at the top-left corner.
        FormData data = new FormData();
        label.setLayoutData(data);
        
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        // The table sits below the label and spans the full width, with 200 by 100 as its
        // preferred size.
        data.top = new FormAttachment(label, 0, SWT.DEFAULT);
        data.width = 200;
        data.height = 100;
        table.setLayoutData(data);
        
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(table, 0, SWT.DEFAULT);
        // The description group takes the rest of the space down to the bottom edge, so it absorbs
        // extra height on resize. It reuses the same FormLayout, including margins and spacing.
        data.bottom = new FormAttachment(100, 0);
        data.height = 50;
        descriptionGroup.setLayoutData(data);
        descriptionGroup.setLayout(layout);
        
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        // The description label fills its group on all sides, and SWT.WRAP lets long text break
        // across lines.
        description.setLayoutData(data);
        
        return composite;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed()
    {
        // Every filter gets apply() before super.okPressed closes the dialog with the OK return
        // code.
        for (MAKNavigatorFilter filter: m_filters)
        {
            filter.apply();
        }
        
        super.okPressed();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void cancelPressed()
    {
        // Every filter gets cancel(), including filters that were never touched, before
        // super.cancelPressed closes the dialog.
        for (MAKNavigatorFilter filter: m_filters)
        {
            filter.cancel();
        }

        super.cancelPressed();
    }
}

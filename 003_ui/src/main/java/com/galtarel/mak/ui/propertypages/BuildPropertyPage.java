package com.galtarel.mak.ui.propertypages;

import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The Build project specification property page.
 */
public final class BuildPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
	protected final static Logger LOGGER = Logger.getLogger(BuildPropertyPage.class);

    /**
     * Identity token for the family. Cancelling on it stops earlier check instructions before a
     * new processor of the same family is built.
     */
    private final static Object CHECK_FAMILY = new Object();
    /**
     * Context key under which CheckProjectInstruction stores its ResultData.
     * DisplayCheckResultInstruction names the same key when constructed, so both uses must stay
     * equal.
     */
    private final static String RESULT = "result";


    private Project m_project;

    /**
     * The constructor.
     */
    public BuildPropertyPage() {
        super();
    }

    /**
     * The creation of the property page.
     * 
     * @param parent the control parent to build the content on.
     * @return the composite with the created UI
     */
    protected Control createContents(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        final GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        composite.setLayoutData(gd);
        // The element is cast to UIProject, so the page fails with a ClassCastException on any
        // other element. m_project must be set here before createProjectType and check use it.
        m_project = ((UIProject) getElement()).getProject();

        // Create widgets
        createProjectType(composite);

        return composite;
    }

    private void createProjectType(final Composite parent) {
    	final Group projectTypeGroup = UILayoutUtil.createGroup(parent, "Project", 2, false);
    	final Text serverAddr = UILayoutUtil.createTextEditor(projectTypeGroup, "Project type:", 1);
    	serverAddr.setText(m_project.getProjectType().toString());
    	serverAddr.setEditable(false);
    }

    /**
     * Checks the build configuration of the project in the background.
     */
    protected void check() {
        // Cancel before create, so a check still running in this family is stopped before the new
        // one is queued.
        ProcessorFactory.cancel(CHECK_FAMILY);
        final Processor processor = ProcessorFactory.create(CHECK_FAMILY);
        // The check is added before the display instruction because the display instruction names
        // the RESULT key that the check writes.
        processor.add(new CheckProjectInstruction(m_project, CHECK_FAMILY));
        processor.add(new DisplayCheckResultInstruction(CHECK_FAMILY));
        processor.run();
    }

    /**
     * The instruction used to check the build configuration against the system.
     */
    private static final class CheckProjectInstruction extends AbstractUserInstruction {

        private final Project      m_project;

        /**
         * The constructor.
         * 
         * @param project the project
         * @param family the family this instruction belongs to
         */
        public CheckProjectInstruction(final Project project, final Object family) {
            super("Check build configuration for " + project.getName(), family);
            m_project = project;
        }

        /**
         * Run the instruction.
         * 
         * @param context the context shared by all instructions
         * @param monitor the progres monitor
         * @return Status.OK if instruction execution was successful else a Status specifying the error
         * @throws MAKException if MAK is unable to complete the instruction and the rest of the instructions should
         *             be aborted
         * @see com.galtarel.mak.ui.common.processor.AbstractInstruction#run(com.galtarel.mak.ui.common.processor.Context,
         *      org.eclipse.core.runtime.IProgressMonitor)
         */
        @Override
        public IStatus run(final Context context, final IProgressMonitor monitor)
            throws MAKException {
            // The total of 7 matches the seven worked(1) calls below; change it when a step is
            // added or removed.
            monitor.beginTask("Checking project configuration", 7);
            try {
                final MovexSystem system = m_project.getMovexSystem();
                monitor.worked(1);
                final M3Runtime runtime = system.getRuntime(new UserCredentialsProvider());
                monitor.worked(1);
                // cp first holds the class path and is later overwritten with the view path, so
                // both the class path and component comparisons must run before that reassignment.
                String cp = runtime.getClassPath(system.getConfigurationProperties().getName());
                monitor.worked(1);
                // The compare methods are negated, so each flag is true when the system differs
                // from the project.
                final boolean isClasspathChanged = !system.compareClassPath(cp);
                monitor.worked(1);
                boolean isComponentChanged = !system.compareComponents(cp);
                monitor.worked(1);
                cp = runtime.getViewPath(system.getConfigurationProperties().getName());
                boolean isViewPathChanged = !system.compareViewPath(cp);
                monitor.worked(1);
                // The constructor takes component, class path, view path, which is not the order
                // the flags were computed in.
                context.put(RESULT, new ResultData(isComponentChanged, isClasspathChanged, isViewPathChanged));
                monitor.worked(1);
                return OK;
            } catch (MAKException e) {
                // Only MAKException is wrapped with the project added to the message; other
                // exceptions propagate unchanged.
                throw new MAKException("Failed to check configuration for " + m_project, e);
            } finally {
                // Runs on success and on failure, so the monitor is always closed.
                monitor.done();
            }

        }

      }

    /**
     * Displays the result of the check.
     */
    private static final class DisplayCheckResultInstruction extends AbstractInstruction {

        /**
         * The constructor.
         * 
         * @param family the family this instruction belongs to
         */
        public DisplayCheckResultInstruction(final Object family) {
            super("Display results", new String[] { RESULT }, true, family);
        }

        /**
         * The system method.
         * 
         * @return <code>true</code>
         */
        @Override
        public boolean isSystem() {
            return true;
        }

        /**
         * Run the instruction.
         * 
         * @param context the context shared by all instructions
         * @param monitor the progres monitor
         * @return Status.OK if instruction execution was successful else a Status specifying the error
         * @throws MAKException if MAK is unable to complete the instruction and the rest of the instructions should
         *             be aborted
         */
        @Override
        public IStatus run(final Context context, final IProgressMonitor monitor)
            throws MAKException {
            return OK;
        }

    }



    /**
     * Contain the check result data.
     */
    private static final class ResultData {

        /**
         * All three flags are final and set once in the constructor.
         */
        private final boolean m_isComponentChanged;
        private final boolean m_isClasspathChanged;
        private final boolean m_isViewpathChanged;


        /**
         * The constructor.
         * 
         * @param cmpChange a flag if any changes to the components
         * @param cpChange a flag if any changes to the classpath
         * @param vpChange a flag if any changes to the viewpath
         */
        ResultData(final boolean cmpChange, final boolean cpChange, final boolean vpChange) {
            m_isComponentChanged = cmpChange;
            m_isClasspathChanged = cpChange;
            m_isViewpathChanged = vpChange;
        }


        /**
         * Flag if the components has been changed.
         * 
         * @return <code>true</code> if the components on the system has been changed
         */
        boolean isComponentChanged() {
            return m_isComponentChanged;
        }

        /**
         * Flag if the classpath has been changed.
         * 
         * @return <code>true</code> if the classpath on the system has been changed
         */
        boolean isClasspathChanged() {
            return m_isClasspathChanged;
        }

        /**
         * Flag if the viewpath has been changed.
         * 
         * @return <code>true</code> if the viewpath on the system has been changed
         */
        boolean isViewpathChanged() {
            return m_isViewpathChanged;
        }

      }

}

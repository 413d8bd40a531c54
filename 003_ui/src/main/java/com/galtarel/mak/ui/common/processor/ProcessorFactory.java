/*
 * Builds Processors that keep a queue of Instructions and one variable map that all of them share.
 * When run, each instruction whose needed variables are present is wrapped in a job and scheduled.
 * UI instructions become WorkbenchJobs and the rest become WorkspaceJobs. Each finished job
 * triggers another pass over the queue, so instructions that wait for variables set by earlier
 * ones start later. Inside the jobs, a Runner holds the shared context's monitor while its
 * instruction runs, and it wakes other waiting runners when done.
 */
package com.galtarel.mak.ui.common.processor;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * This factory will run {@link Instruction}s in synch.
 *
 */
public final class ProcessorFactory {
    /**
     * This component's logger
     */
    protected static final Logger LOG = Logger.getLogger(ProcessorFactory.class);

    /**
     * Creates a new ProcessorFactory
     */
    private ProcessorFactory() {
    }

    /**
     * Creates a new {@link Processor}
     *
     * @return A new {@link Processor}
     */
    public static Processor create() {
        // With a null family, runInternal cancels nothing beforehand.
        return new ProcessorImpl(null);
    }

    /**
     * Creates a new {@link Processor}
     *
     * @param family The {@link Instruction} family
     *
     * @return A new {@link Processor}
     */
    public static Processor create(Object family) {
        return new ProcessorImpl(family);
    }

    /**
     * Run the {@link Instruction}with a new {@link Processor} with scheduling
     * rule set to NULL.
     *
     * @param job The {@link Instruction}to run
     */
    public static void run(Instruction job) {
        // The new processor starts with no variables. An instruction that needs any is therefore
        // not scheduled, and only a warning is logged.
        create().add(job).run();
    }

    /**
     * Run the {@link Instruction} with a new {@link Processor} with scheduling
     * rule set to workspace root.
     *
     * @param job The {@link Instruction}to run
     */
    public static void runWorkspaceSynch(Instruction job) {
        create().add(job).runWorkspaceSynch();
    }

    /**
     * Cancels every job whose belongsTo matches the given family. For the job types built here, a
     * match means the family equals the instruction's family.
     */
    public static void cancel(Object family) {
        Job[] jobs = Job.getJobManager().find(family);

        for (int i = 0; i < jobs.length; i++) {
            jobs[i].cancel();
        }
    }

    /**
     * The processor registers itself as the change listener of each job it schedules. Every
     * completion therefore calls back into done() and triggers another scheduling pass.
     */
    private static final class ProcessorImpl extends JobChangeAdapter
        implements Processor {
        /**
         * This component's id
         */
        protected static final String ID = MAKUIPlugin.getDefault().getBundle()
                                                      .getSymbolicName();

        /**
         * Status with status 8
         */
        protected static final IStatus HALTED = new Status(Status.CANCEL, ID,
                Status.CANCEL, "Halted", null);

        /**
         * The rule stays null for run(). runWorkspaceSynch sets the workspace root, and that rule
         * then applies to every job scheduled afterwards, including jobs scheduled from done().
         */
        private ISchedulingRule m_rule;
        private final Object m_family;
        private final ContextImpl m_context;
        /**
         * Holds only instructions that are still pending. Each one is removed once its job is
         * scheduled.
         */
        private final List m_instructions;
        /**
         * Guards the queue and setVariable's writes. It is a separate monitor from the context's,
         * which the runners use.
         */
        private final Object m_lock;

        ProcessorImpl(Object family) {
            m_lock = new Object();
            m_family = family;
            m_context = new ContextImpl();
            m_instructions = new ArrayList();
        }

        /**
         * @see com.galtarel.mak.ui.common.processor.Processor#add(com.galtarel.mak.ui.common.processor.Instruction)
         */
        public Processor add(Instruction instruction) {
            synchronized (m_lock) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Adding " + instruction.getName());
                }

                m_instructions.add(instruction);

                return this;
            }
        }

        /**
         * @see com.galtarel.mak.ui.common.processor.Processor#setVariable(java.lang.String,
         *      java.lang.Object)
         */
        public Processor setVariable(String key, Object value) {
            synchronized (m_lock) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Setting " + key + " to " + value);
                }

                // A null key is ignored. A null value is stored as a marker, so has(key) still
                // becomes true and can satisfy an instruction's needed variables.
                m_context.put(key, value);

                return this;
            }
        }

        /**
         * @see com.galtarel.mak.ui.common.processor.Processor#run()
         */
        public void run() {
            runInternal();
        }

        /**
         * @see com.galtarel.mak.ui.common.processor.Processor#runWorkspaceSynch()
         */
        public void runWorkspaceSynch() {
            m_rule = ResourcesPlugin.getWorkspace().getRoot();

            runInternal();
        }

        private void runInternal() {
            synchronized (m_lock) {
                if (m_family != null) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Canceling jobs for family " +
                            m_family.toString());
                    }

                    // Jobs of an equal family, such as those left by an earlier processor, are
                    // cancelled before this processor's jobs are scheduled.
                    Job.getJobManager().cancel(m_family);
                }

                schedule();
            }
        }

        /**
         * Makes one pass over the pending queue and checks readiness against the context as it
         * stands at that moment. Removing through the iterator keeps the traversal valid.
         */
        private void schedule() {
            boolean hasScheduled = false;

            for (Iterator i = m_instructions.iterator(); i.hasNext();) {
                Instruction instruction = (Instruction) i.next();

                if (instruction.isReadyToRun(m_context)) {
                    Job job = createJob(instruction);

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Scheduling " + job.getName());
                    }

                    job.addJobChangeListener(this);

                    if (m_rule != null) {
                        job.setRule(m_rule);
                    }

                    job.schedule();
                    // Removing the instruction stops later passes from done() from scheduling it a
                    // second time.
                    i.remove();

                    hasScheduled = true;
                }
            }

            // This also runs after every finished job. If instruction A needs "x" and nothing ever
            // sets it, each completion logs this warning again while A stays queued.
            if (!hasScheduled && (m_instructions.size() > 0)) {
                StringBuffer buffer = new StringBuffer(
                        "Impossible to schedule jobs ");

                for (Iterator i = m_instructions.iterator(); i.hasNext();) {
                    buffer.append(((Instruction) i.next()).getName())
                          .append(' ');
                }

                LOG.warn(buffer.toString());
            }
        }

        private Job createJob(Instruction instruction) {
            if (instruction.isUI()) {
                // isUI selects a WorkbenchJob, which runs in the display thread; otherwise a
                // WorkspaceJob is created.
                return new WorkbenchInstruction(m_context, instruction);
            } else {
                return new WorkspaceInstruction(m_context, instruction);
            }
        }

        /**
         * @see org.eclipse.core.runtime.jobs.JobChangeAdapter#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
         */
        public void done(IJobChangeEvent event) {
            // A finished job may have added variables to the shared context, so the remaining
            // instructions are checked again. Cancelled and failed jobs also report done and
            // trigger this pass.
            synchronized (m_lock) {
                schedule();
            }
        }

        /**
         * A plain HashMap without its own locking. Runners access it under its own monitor, while
         * setVariable writes under m_lock.
         */
        private static final class ContextImpl implements Context {
            /**
             * Marks a key that is present without a real value. get() returns this object, not
             * null, for such keys.
             */
            private static final Object DUMMY = new Object();
            private final Map m_context;

            ContextImpl() {
                m_context = new HashMap();
            }

            /**
             * @see com.galtarel.mak.ui.common.processor.Context#has(java.lang.String)
             */
            public boolean has(String key) {
                return m_context.containsKey(key);
            }

            /**
             * @see com.galtarel.mak.ui.common.processor.Context#get(java.lang.String)
             */
            public Object get(String key) {
                return m_context.get(key);
            }

            /**
             * @see com.galtarel.mak.ui.common.processor.Context#put(java.lang.String,
             *      java.lang.Object)
             */
            public void put(String key, Object value) {
                if (key != null) {
                    if (value != null) {
                        m_context.put(key, value);
                    } else {
                        m_context.put(key, DUMMY);
                    }
                }
            }

            /*
             * (non-Javadoc)
             *
             *
             * @see com.galtarel.mak.ui.common.processor.Context#put(java.lang.String)
             */
            public void put(String key) {
                if (key != null) {
                    m_context.put(key, DUMMY);
                }
            }
        }

        private static final class WorkbenchInstruction
            extends WorkbenchJob {
            private final Runner m_runner;
            private final Object m_family;

            /**
             * Creates a new WorkbenchInstruction
             *
             * @param context
             * @param instruction
             */
            protected WorkbenchInstruction(Context context,
                Instruction instruction) {
                // The job name comes from the instruction. A system instruction becomes a system
                // job, which the workbench does not show in its progress views.
                super(instruction.getName());
                setSystem(instruction.isSystem());
                m_runner = new Runner(context, instruction);
                m_family = instruction.getFamily();
            }

            /**
             * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
             */
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    return m_runner.run(monitor);
                } catch (MAKException e) {
                    LOG.error("Failed to run in UI thread", e);

                    // A MAKException is not rethrown here. It becomes a returned ERROR status that
                    // carries the exception's message and cause.
                    return new Status(IStatus.ERROR,
                        MAKUIPlugin.getDefault().getPluginName(),
                        0, e.getMessage(), e.getCause());
                }
            }

            /**
             * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
             */
            public boolean belongsTo(Object family) {
                // Equality is tested on the queried family, so a job whose instruction has a null
                // family matches no non-null family.
                return family.equals(m_family);
            }
        }

        private static final class WorkspaceInstruction
            extends WorkspaceJob {
            private final Runner m_runner;
            private final Object m_family;

            /**
             * Creates a new WorkspaceInstruction
             *
             * @param context
             * @param instruction
             */
            protected WorkspaceInstruction(Context context,
                Instruction instruction) {
                super(instruction.getName());
                setSystem(instruction.isSystem());
                m_runner = new Runner(context, instruction);
                m_family = instruction.getFamily();
            }

            /**
             * @see org.eclipse.core.resources.WorkspaceJob#runInWorkspace(org.eclipse.core.runtime.IProgressMonitor)
             */
            public IStatus runInWorkspace(IProgressMonitor monitor)
                throws CoreException {
                try {
                    return m_runner.run(monitor);
                } catch (MAKException e) {
                    LOG.error("Failed to run in workspace", e);

                    // Unlike the UI variant, a failure is thrown as a CoreException that wraps an
                    // ERROR status.
                    throw new CoreException(new Status(IStatus.ERROR,
                            MAKUIPlugin.getDefault().getPluginName(),
                            0, e.getMessage(),
                            e.getCause()));
                }
            }

            /**
             * Checks whether the given family is the family of this
             * instruction.
             *
             * @param family
             *
             * @return If the families are equal, true. Otherwise false
             *
             * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
             */
            public boolean belongsTo(Object family) {
                return family.equals(m_family);
            }
        }

        /**
         * The run logic is shared by both job types. Every Runner of one processor holds the same
         * context object.
         */
        private static final class Runner {
            private final Context m_context;
            private final Instruction m_instruction;

            /**
             * Creates a new Runner
             *
             * @param context
             * @param instruction
             */
            public Runner(Context context, Instruction instruction) {
                m_context = context;
                m_instruction = instruction;
            }

            /**
             * Runs the {@link Instruction}
             *
             * @param monitor
             *
             * @return The status from the instruction, or HALTED if canceled
             *
             * @throws MAKException
             */
            public IStatus run(IProgressMonitor monitor) throws MAKException {
                String msg = "Instruction " + m_instruction.getName();

                // An early exit returns HALTED for a job that was cancelled before it started,
                // without taking the context's monitor.
                if (monitor.isCanceled()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(msg + " was canceled");
                    }

                    return HALTED;
                }

                // Each Runner holds the shared context's monitor for the whole instruction run.
                // Runners from one processor therefore execute their instructions one at a time.
                synchronized (m_context) {
                    try {
                        while (!monitor.isCanceled() &&
                                !m_instruction.isReadyToRun(m_context)) {
                            try {
                                // wait() has no timeout, and the only notifyAll in this code is in
                                // the finally block below. A waiting runner notices cancellation
                                // only after some other runner finishes.
                                m_context.wait();
                            } catch (InterruptedException e) {
                                // An interrupt is logged and swallowed, so the loop rechecks its
                                // conditions and may wait again.
                                LOG.warn("Operation interrupted", e);

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Interrupted", e);
                                }
                            }
                        }

                        if (monitor.isCanceled()) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace(msg + " was canceled");
                            }

                            // Cancellation observed after waiting also yields HALTED rather than
                            // running the instruction.
                            return HALTED;
                        }

                        if (LOG.isTraceEnabled()) {
                            LOG.trace(msg + " is started");
                        }

                        return m_instruction.run(m_context, monitor);
                    } finally {
                        // Waiting runners are woken on every exit, whether by success, HALTED or
                        // an exception. They then recheck readiness against any variables this
                        // instruction added.
                        m_context.notifyAll();

                        if (LOG.isTraceEnabled()) {
                            LOG.trace(msg + " is finished");
                        }
                    }
                }
            }
        }
    }
}

package com.galtarel.mak.ui.common.processor;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base class for instructions.
 */
public abstract class AbstractInstruction implements Instruction {
    /**
     * This component's id
     */
    public static final String ID = MAKUIPlugin.getDefault().getBundle()
                                               .getSymbolicName();

    /**
     * Status with status 0
     */
    public static final IStatus OK = new Status(Status.OK, ID, Status.OK, "",
            null);

    /**
     * Status with status 1
     */
    public static final IStatus INFO = new Status(Status.INFO, ID, Status.INFO,
            "", null);

    /**
     * Status with status 8
     */
    public static final IStatus CANCEL = new Status(IStatus.CANCEL, ID,
            IStatus.CANCEL, "The operation was canceld.", null);

    private final boolean m_isUI;
    private final String m_name;
    private final String[] m_neededVariables;
    private final Object m_family;

    /**
     * Creates a new AbstractInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param neededVariables If null. Job {@link #isReadyToRun(Context)} will
     *        always return true.
     * @param isUI
     */
    protected AbstractInstruction(String name, String[] neededVariables,
        boolean isUI) {
        this(name, neededVariables, isUI, null);
    }

    /**
     * Creates a new AbstractInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param neededVariables If null. Job {@link #isReadyToRun(Context)} will
     *        always return true.
     * @param isUI
     * @param family
     */
    protected AbstractInstruction(String name, String[] neededVariables,
        boolean isUI, Object family) {
        // The name becomes the job name and appears in trace and warning messages, so an empty
        // name is rejected the same way as null.
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Name must be specified");
        }

        m_name = name;
        // The array is stored as given, not copied, so later changes by the caller affect
        // isReadyToRun.
        m_neededVariables = neededVariables;
        m_isUI = isUI;
        m_family = family;
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#getName()
     */
    public final String getName() {
        return m_name;
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#isUI()
     */
    public final boolean isUI() {
        return m_isUI;
    }

    /**
     * Checks whether this instruction has all the needed variables set
     *
     * @param context
     *
     * @return If ready, true. Otherwise false
     */
    public final boolean isReadyToRun(Context context) {
        // A null array means no preconditions, and an empty array also passes because the loop
        // never runs. Every listed key must be present. A key put with a null value still counts,
        // because the context stores it with a placeholder.
        if (m_neededVariables == null) {
            return true;
        } else {
            for (int i = 0, length = m_neededVariables.length; i < length;
                    i++) {
                String variable = m_neededVariables[i];

                if (!context.has(variable)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#getFamily()
     */
    public final Object getFamily() {
        return m_family;
    }

    /**
     * Creates a new {@link CoreException} with severity
     * {@link IStatus#ERROR}and status code
     * 0
     *
     * @param message A human readable message, localized to the current
     *        locale.
     * @param e May be null
     *
     * @return A new CoreException
     */
    protected final CoreException newCoreException(String message,
        Exception e) {
        // The status carries the bundle's symbolic name as plug-in id, severity ERROR and code 0.
        return newCoreException(IStatus.ERROR, 0, message, e);
    }

    /**
     * Creates a new {@link CoreException} with the given severity and status
     * code
     *
     * @param severity The severity. One of the following: {@link IStatus#OK},
     *        {@link IStatus#INFO}, {@link IStatus#WARNING}, {@link IStatus#ERROR}or
     *        {@link IStatus#CANCEL}
     * @param code Status code indicating the reason for failure
     * @param message A human readable message, localized to the current
     *        locale.
     * @param e May be null
     *
     * @return A new CoreException
     */
    protected final CoreException newCoreException(int severity, int code,
        String message, Exception e) {
        return new CoreException(new Status(severity, ID, code, message, e));
    }
}

/*
 * Compares a MAK project's Movex system with the active M3 system and gathers the results as
 * warnings. The constructor runs two checks in order, and each one fills its own MultiStatus. The
 * out-of-sync check reports components and classpath entries that exist on only one side. The M3
 * check reports, for each active component, recommended fixes that no classpath entry activates.
 * getProblems merges both results into one status.
 */
package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public final class M3Synchronization {

    private Project             m_project;

    private MovexSystem         m_activeSystem;

    /**
     * Component and classpath mismatches; addProjectProblem adds to it, so it must be created
     * before any add.
     */
    private MultiStatus         m_outOfSyncProblems;

    /**
     * Missing recommended fixes in the active system, filled by checkM3Problems through
     * addM3Problem.
     */
    private MultiStatus         m_m3Problems;

    /**
     * Both checks run here, so the getters return complete results right after construction.
     */
    public M3Synchronization(Project aProject, MovexSystem activeSystem, IProgressMonitor monitor) {

        m_project = aProject;
        m_activeSystem = activeSystem;

        checkOutOfSyncProblems();
        checkM3Problems();
    }

    private void checkOutOfSyncProblems() {

        // Starts with OK severity; each added WARNING child raises the overall severity to
        // WARNING.
        m_outOfSyncProblems = new MultiStatus(MAKCorePlugin
                .getDefault()
                .getPluginName(), IStatus.OK,
                "Mismatch between current MAK project and the corresponding M3 system", null);

        checkForComponentMismatch(m_project.getMovexSystem().listComponents(), m_activeSystem.listComponents());
        checkForClasspathMismatch(m_project.getMovexSystem().getClasspath(), m_activeSystem.getClasspath());

    }

    /**
     * Two passes find the entries that exist on only one side. An entry that is repeated and
     * unmatched gives one warning per occurrence.
     */
    private void checkForClasspathMismatch(M3ClassPathEntry[] currentClassPath, M3ClassPathEntry[] activeClassPath) {

        for (int i = 0; i < activeClassPath.length; i++) {
            if (!contains(currentClassPath, activeClassPath[i].getOriginalPath())) {
                addProjectProblem(IStatus.WARNING, activeClassPath[i].getOriginalPath()
                        + " is missing in the classpath of current project but "
                        + "exists in the corresponding M3 configuration");
            }
        }

        for (int i = 0; i < currentClassPath.length; i++) {
            if (!contains(activeClassPath, currentClassPath[i].getOriginalPath())) {
                addProjectProblem(IStatus.WARNING, currentClassPath[i].getOriginalPath()
                        + " exists in the classpath of current project but does not "
                        + "exist in the corresponding M3 configuration");
            }
        }

    }

    /**
     * Works like the classpath check but on component names: active names missing from the
     * project, then project names missing from active.
     */
    private void checkForComponentMismatch(String[] current, String[] active) {

        for (int i = 0; i < active.length; i++) {
            if (!contains(current, active[i])) {
                addProjectProblem(IStatus.WARNING, "Component " + active[i]
                        + " is missing in current project but exists in the corresponding M3 configuration");
            }
        }
        for (int i = 0; i < current.length; i++) {
            if (!contains(active, current[i])) {
                addProjectProblem(IStatus.WARNING, "Component " + current[i]
                        + " exists in current project but does not "
                        + "exist in the corresponding M3 configuration");
            }
        }
    }

    /**
     * Compares the toString forms, so array elements and value may be of different types, such as
     * classpath entries against an IPath. A null element or value throws.
     */
    private boolean contains(Object[] array, Object value) {

        for (int i = 0; i < array.length; i++) {
            if (array[i].toString().equals(value.toString()))
                return true;
        }
        return false;
    }

    private void addProjectProblem(int severity, String msg) {

        getOutOfSyncProblems().add(
                new Status(severity, MAKCorePlugin
                        .getDefault()
                        .getPluginName(), IStatus.OK, msg, null));

    }

    private void addM3Problem(int severity, String msg) {

        getM3Problems().add(
                new Status(severity, MAKCorePlugin
                        .getDefault()
                        .getPluginName(), IStatus.OK, msg, null));
    }

    public MultiStatus getOutOfSyncProblems() {
        return m_outOfSyncProblems;
    }

    public MultiStatus getM3Problems() {
        return m_m3Problems;
    }

    private void checkM3Problems() {

        m_m3Problems = new MultiStatus(MAKCorePlugin
                .getDefault()
                .getPluginName(), IStatus.OK, "Problems found in the corresponding M3 configuration settings", null);
        String components[] = m_activeSystem.listComponents();
        for (int i = 0; i < components.length; i++) {
            checkM3Component(components[i]);
        }
    }

    private void checkM3Component(String component) {

        // Each fix is checked for every component, but isFixRecommendedForComponent never
        // recommends TFix, so it never produces a warning.
        String fixes[] = {
            "HFix", "VFix", "TFix"
        };

        for (int i = 0; i < fixes.length; i++) {
            checkComponentFix(fixes[i], component);
        }
    }

    private void checkComponentFix(String fix, String component) {

        boolean isFixActivated = isFixActivatedForComponent(fix, component);
        // The active-check runs first; a warning is added only when the fix is both inactive and
        // recommended.
        if (!isFixActivated && isFixRecommendedForComponent(fix, component)) {
            addM3Problem(IStatus.WARNING,
                    fix + " has not been activated for component \"" + component + "\" in configuration \""
                            + m_activeSystem.getConfigurationProperties().getName()
                            + "\". It is recommended that this fix is enabled when working with MAK.");
        }

    }

    /**
     * A fix counts as active when a single classpath entry has both the component name and the fix
     * name as whole path segments. For example, a path like x/MMS/HFix/y activates HFix for
     * component MMS.
     */
    private boolean isFixActivatedForComponent(String fix, String component) {

        M3ClassPathEntry[] classPath = m_activeSystem.getClasspath();
        for (int i = 0; i < classPath.length; i++) {
            if (containsSegment(component, classPath[i].getOriginalPath()) &&
                    containsSegment(fix, classPath[i].getOriginalPath()))
                return true;
        }
        return false;
    }

    private boolean containsSegment(String segment, IPath path) {

        String[] segments = path.segments();
        for (int i = 0; i < segments.length; i++) {
            // Requires an exact segment match; a segment that only contains the name does not
            // count.
            if (segment.equals(segments[i]))
                return true;
        }
        return false;
    }

    /**
     * HFix is recommended for every component, and VFix only for components that isCusComponent
     * accepts.
     */
    private boolean isFixRecommendedForComponent(String fix, String component) {

        if (fix.equals("HFix"))
            return true;
        else if (fix.equals("VFix") && isCusComponent(component))
            return true;

        return false;
    }

    private boolean isCusComponent(String component) {
        // A name is rejected when it is exactly three characters and starts with M, or when it
        // equals HUM. For example, MMS gives false, ABC gives true, and M123 gives true.
        return (!component.startsWith("M") || component.length() != 3) && !component.equals("HUM");
    }

    public IStatus getProblems() {

        // merge adds the children of each status and takes on the higher severity, so the result
        // is WARNING if either check found something.
        MultiStatus status = new MultiStatus(MAKCorePlugin.getDefault().getPluginName(), IStatus.OK, "Problems found in project "
                + m_project.getName() + " and its corresponding M3 BE configuration", null);
        status.merge(getOutOfSyncProblems());
        status.merge(getM3Problems());
        return status;
    }
}

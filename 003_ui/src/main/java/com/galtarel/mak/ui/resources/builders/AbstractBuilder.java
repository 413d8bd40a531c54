package com.galtarel.mak.ui.resources.builders;

import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;

/**
 * Base of the builders that generate Java sources with an M3 generator
 * ({@link DSPBuilder}, {@link OutBuilder}). The build itself is done by
 * {@link BuilderUtil#build}.
 */
public abstract class AbstractBuilder extends IncrementalProjectBuilder {

    /**
     * Only static helpers use this; no instance is ever created.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractBuilder.class);

    /**
     * Runs the generator command line and waits until it has ended.
     * 
     * @param command the generator and its arguments on one line
     * @throws MAKException if the generator could not be started or ended with an error
     */
    protected final void runGenerator(StringBuffer command) throws MAKException {
        ExternalProgram generator = new ExternalProgram(command.toString());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Running " + generator);
        }
        // Only a non-zero exit code counts as failure. The message carries both output streams,
        // and BuilderUtil shows it in the file's problem marker.
        int exitCode = generator.execute();
        if (exitCode != 0) {
            throw new MAKException("The generator failed (exit code " + exitCode + "): " + generator
                    + "\nStdErr: " + generator.getErrContent() + "\nStdOut: " + generator.getOutContent());
        }
    }

    /**
     * @return the changes of this builder's project since its last build, <code>null</code> if they are not known
     */
    final IResourceDelta getProjectDelta() {
        // getDelta is protected in IncrementalProjectBuilder. This wrapper lets BuilderUtil, in
        // the same package, reach it.
        return getDelta(getProject());
    }
}

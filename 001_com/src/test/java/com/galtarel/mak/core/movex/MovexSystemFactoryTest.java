/*
 * Creates a temporary M3 root holding base folders for two versions and one fix folder. The tests
 * check that MovexSystemFactory picks the MovexSystem subclass from the version folder named in
 * the configuration's class path, and that a root lacking that folder is refused.
 */
package com.galtarel.mak.core.movex;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MovexSystemFactory on an M3 root holding versions 12.5.0 and 13.1.0.
 */
public class MovexSystemFactoryTest {

    @Rule
    public TemporaryFolder m_root = new TemporaryFolder();

    private EnvironmentProperties m_ep;

    @Before
    public void setUp() {
        // Both version folders exist at once, so only the class path can decide between
        // MovexSystem1310 and MovexSystem1250.
        for (String folder : new String[] { "MVX/1250/base/bindbg", "MVX/1310/base/bindbg", "env/DEV/Fix/MVX/HFix/bindbg" }) {
            new File(m_root.getRoot(), folder).mkdirs();
        }
        m_ep = new EnvironmentProperties();
        m_ep.setRootPath(m_root.getRoot().getAbsolutePath());
    }

    @Test
    public void choosesTheVersionTheClassPathNames() throws Exception {
        assertTrue(MovexSystemFactory.newMovexSystem(m_ep, configuration("1310"), null) instanceof MovexSystem1310);
        assertTrue(MovexSystemFactory.newMovexSystem(m_ep, configuration("1250"), null) instanceof MovexSystem1250);
    }

    @Test(expected = UnsupportedMovexSystemException.class)
    public void refusesARootWithoutSupportedVersion() throws Exception {
        // The root is swapped for a new empty folder, so MVX/1310 no longer exists there even
        // though the class path still names it.
        m_ep.setRootPath(m_root.newFolder("empty").getAbsolutePath());
        MovexSystemFactory.newMovexSystem(m_ep, configuration("1310"), null);
    }

    private static ConfigurationProperties configuration(String version) {
        ConfigurationProperties cp = new ConfigurationProperties();
        // The entries are relative and joined with the platform path separator, with the fix
        // folder first; for "1310" this gives env/DEV/Fix/MVX/HFix/bindbg, then the separator,
        // then MVX/1310/base/bindbg.
        cp.setClassPath("env/DEV/Fix/MVX/HFix/bindbg" + File.pathSeparator + "MVX/" + version + "/base/bindbg");
        return cp;
    }
}

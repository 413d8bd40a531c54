/*
 * Finds and loads language files for a system's master UI site and translates keys through them.
 * Discovery scans the site's language deploy path and then its language path for eight-character
 * .lng names, merging them by lower-cased name so a deploy-path file shadows a same-named
 * source-path file. Loading goes through getMvxLanguage under a shared lock, called by
 * getTranslation on each lookup and by background jobs. Background loads share one job family, and
 * each launcher thread waits for earlier jobs of that family before scheduling its own.
 */
package com.galtarel.mak.core.util.language;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

public final class LangUtils {

    /**
     * Suffixes tried in order for keys of five characters or fewer; the trailing empty string
     * makes the bare key the last attempt.
     */
    public static final String[] POSTFIX_SEARCH_ORDER = { "CO", "AA", "07", "03", "" };

    private static final Logger LOGGER = Logger.getLogger(LangUtils.class);

    /**
     * Shared monitor so only one thread at a time builds a language in getMvxLanguage.
     */
    private static final Object LOCK = new Object();

    private LangUtils() {
    }

    public static String[] getLangFilesString(MovexSystem aSystem) {
        return getLangFilesString(aSystem, false);
    }

    /**
     * Returns file names without extension, sorted, so MVXCONGB.lng yields MVXCONGB; a
     * MAKException gives an empty array instead of an error.
     */
    public static String[] getLangFilesString(MovexSystem aSystem, boolean includeMessageFiles) {
        try {
            final File[] availableLangFiles = getLangFiles(aSystem, includeMessageFiles);
            final String[] names = new String[availableLangFiles.length];
            for (int i = 0; i < availableLangFiles.length; i++) {
                final File langFile = availableLangFiles[i];
                final IPath path = Path.fromOSString(langFile.toString());
                names[i] = path.removeFileExtension().lastSegment();
            }
            Arrays.sort(names);
            return names;
        } catch (MAKException e) {
            return new String[0];
        }
    }

    public static String getFileByName(String name, MovexSystem aSystem) {
        return getFileByName(name, aSystem, false);
    }

    /**
     * Matches case-insensitively on the path ending with name plus .lng and returns the full path
     * of the first hit, or null when nothing matches or listing fails; with several hits the pick
     * follows HashMap order.
     */
    public static String getFileByName(String name, MovexSystem aSystem, boolean includeMsgFiles) {
        try {
            final File[] availableLangFiles = getLangFiles(aSystem, includeMsgFiles);
            for (int i = 0; i < availableLangFiles.length; i++) {
                final File langFile = availableLangFiles[i];
                if (langFile.toString().toLowerCase().endsWith((name + ".lng").toLowerCase())) {
                    return langFile.toString();
                }
            }
        } catch (MAKException e) {
        }
        return null;
    }

    private static File[] getLangFiles(final MovexSystem aMovexSystem) throws MAKException {
        return getLangFiles(aMovexSystem, false);
    }

    /**
     * Deploy-path files are added first and add keeps the first entry per lower-cased name, so a
     * MVXCONGB.lng in both folders resolves to the deploy copy.
     */
    private static File[] getLangFiles(final MovexSystem aMovexSystem, boolean includeMessageFiles) throws MAKException {
        final Map tmp = new HashMap();
        final MovexUISite site = aMovexSystem.getMovexUISites().getMasterSite();
        add(tmp, getLangFiles(site.getLanguageDeployPath(aMovexSystem), includeMessageFiles));
        add(tmp, getLangFiles(site.getLanguagePath(), includeMessageFiles));
        return (File[]) tmp.values().toArray(new File[tmp.size()]);
    }

    private static void add(final Map aMap, File[] someLangFiles) {
        for (int i = 0; i < someLangFiles.length; i++) {
            if (!aMap.containsKey(someLangFiles[i].getName().toLowerCase())) {
                aMap.put(someLangFiles[i].getName().toLowerCase(), someLangFiles[i]);
            }
        }
    }

    /**
     * Candidates come from the config project's lower-cased preferred language and custom prefix.
     * With language SE and prefix ABC the order is abcconse, mseconse, mvxconse, then mvxcongb;
     * without a preferred language only mvxcongb is tried. Returns the first candidate with a
     * file, or null.
     */
    public static String getFirstAvailableInSearchOrder(IProject configProject, MovexSystem aSystem) {
        final Project configurationProject = getMAKConfigProject(configProject);
        String customLangPrefix = null;
        String preferredLanguageCode = null;
        if (configurationProject != null) {
            customLangPrefix = getCustomLangPrefix(configurationProject);
            preferredLanguageCode = getPrefferedLanguage(configurationProject);
        }
        File[] availableFiles;
        try {
            availableFiles = getLangFiles(aSystem);
        } catch (MAKException e) {
            availableFiles = new File[0];
        }

        final List searchOrderLangNames = new ArrayList();
        if (preferredLanguageCode != null && preferredLanguageCode.length() > 0) {
            if (customLangPrefix != null && customLangPrefix.length() > 0) {
                searchOrderLangNames.add(customLangPrefix + "con" + preferredLanguageCode);
            }
            searchOrderLangNames.add("m" + preferredLanguageCode + "con" + preferredLanguageCode);
            searchOrderLangNames.add("mvxcon" + preferredLanguageCode);
        }
        searchOrderLangNames.add("mvxcongb");
        return getFirstAvailable(searchOrderLangNames, availableFiles);
    }

    private static String getFirstAvailable(List aSearchOrder, File[] someAvailable) {
        for (Iterator iter = aSearchOrder.iterator(); iter.hasNext();) {
            final String langName = (String) iter.next();
            if (isAvailable(langName, someAvailable)) {
                return langName;
            }
        }
        return null;
    }

    /**
     * Only the file path is lower-cased, so this relies on candidate names already being lower
     * case, as they are built above.
     */
    private static boolean isAvailable(final String aLangName, final File[] someAvailable) {
        for (int i = 0; i < someAvailable.length; i++) {
            final File f = someAvailable[i];
            if (f.toString().toLowerCase().endsWith(aLangName + ".lng")) {
                return true;
            }
        }
        return false;
    }

    private static File[] getLangFiles(final IPath aLanguageDeployPath, final boolean includeMessageFiles) {
        File[] languageFiles = new File[0];
        if (!aLanguageDeployPath.isEmpty()) {
            final File dir = aLanguageDeployPath.toFile();
            final FileFilter lngFileFilter = new FileFilter() {

                public boolean accept(File f) {
                    // Accepts readable regular files whose twelve-character name ends in .lng;
                    // unless message files are wanted, names whose fourth to sixth characters read
                    // msg are dropped, so MVXMSGGB.lng is excluded and MVXCONGB.lng passes.
                    if (f.isFile() && f.canRead() && f.getName().toLowerCase().endsWith(".lng") && //$NON-NLS-1$
                            f.getName().length() == 12 && (includeMessageFiles || !(f.getName().toLowerCase().substring(3, 6).equals("msg")))) { //$NON-NLS-1$
                        return true;
                    }
                    return false;
                }

            };

            if (dir.canRead() && dir.isDirectory()) {
                languageFiles = dir.listFiles(lngFileFilter);
            }
        }
        return languageFiles;
    }

    /**
     * The job discards the loaded language and always reports OK; scheduling is handed to a
     * launcher thread so the caller never blocks on earlier loads.
     */
    public static void backgroundLoad(final IProject aProject, final MovexSystem aSystem, IJobChangeListener anExtendedJobListener) {
        Job job = new Job("Loading languages") {

            protected IStatus run(IProgressMonitor monitor) {
                getMvxLanguage(aProject, aSystem);
                return Status.OK_STATUS;
            }

            public boolean belongsTo(Object family) {
                return "Loading languages".equals(family);
            }
        };
        if (anExtendedJobListener != null) {
            job.addJobChangeListener(anExtendedJobListener);
        }
        job.setPriority(Job.LONG);
        new LangLoadJobLauncher(job).start();
    }

    public static class LangLoadJobLauncher extends Thread {

        private Job m_job;

        public LangLoadJobLauncher(Job aJob) {
            m_job = aJob;
        }

        public final void run() {
            try {
                // Waits until the family's current jobs end; this job is not yet scheduled, so it
                // cannot wait on itself. An interrupt abandons the wait but the job is still
                // scheduled.
                Job.getJobManager().join("Loading languages", null);
            } catch (InterruptedException e) {
            }
            m_job.schedule();
        }

    }

    /**
     * Loads the language on every call. For a short key such as CUNO it tries CUNOCO, CUNOAA,
     * CUNO07, CUNO03, then CUNO, stopping at the first non-null; longer keys are looked up
     * unchanged. A non-empty result gets its first letter upper-cased; otherwise the key itself is
     * returned.
     */
    public static synchronized String getTranslation(String key, final IProject configProject, final MovexSystem aMovexSystem) {
        final MvxLanguage lang = getMvxLanguage(configProject, aMovexSystem);
        if (lang != null) {
            String translation = null;
            for (int i = 0; i < POSTFIX_SEARCH_ORDER.length; i++) {
                String fullKey = key;
                if (key.length() <= 5) {
                    fullKey = key + POSTFIX_SEARCH_ORDER[i];
                }
                translation = lang.get(fullKey);
                if (translation != null) {
                    break;
                }
            }
            if (translation != null && translation.length() > 0) {
                translation = translation.substring(0, 1).toUpperCase() + translation.substring(1);
                return translation;
            }
            return key;
        }
        return key;
    }

    /**
     * Returns null when the master site has no language path or on MAKException. The deploy path
     * goes ahead of the source path and only if it exists on disk. A caught MvxLanguageException
     * is only logged, and lang is still null then because its assignment is the try block's last
     * step.
     */
    protected static MvxLanguage getMvxLanguage(final IProject aConfigProject, final MovexSystem aSystem) {
        MvxLanguage lang = null;
        synchronized (LOCK) {
            try {
                final Project configurationProject = getMAKConfigProject(aConfigProject);
                String customLangPrefix = null;
                String prefferedLang = null;
                if (configurationProject != null) {
                    customLangPrefix = getCustomLangPrefix(configurationProject);
                    prefferedLang = getPrefferedLanguage(configurationProject);
                }
                final MovexUISite sourceSite = aSystem.getMovexUISites().getMasterSite();
                final IPath sourcePath = sourceSite.getLanguagePath();
                final IPath deployPath = sourceSite.getLanguageDeployPath(aSystem);
                if (sourcePath == null || sourcePath.isEmpty()) {
                    LOGGER.warn("No language source path specified. Unable to translate field hedings.");
                    return null;
                }
                final List paths = new ArrayList();
                if (deployPath != null && !deployPath.isEmpty() && deployPath.toFile().exists()) {
                    paths.add(deployPath.toFile());
                }
                paths.add(sourcePath.toFile());
                lang = MvxLanguageManager.load((File[]) paths.toArray(new File[paths.size()]), customLangPrefix, prefferedLang);
            } catch (MAKException e) {
                LOGGER.warn("Unable to translate field hedings", e);
                return null;
            } catch (MvxLanguageException e) {
                LOGGER.warn("Unable to translate field hedings", e);
            }
            return lang;
        }
    }

    /**
     * Returns null, after logging a warning, when Projects.getProject throws MAKException.
     */
    public static Project getMAKConfigProject(IProject configProject) {
        Project configurationProject = null;
        try {
            configurationProject = Projects.getProject(configProject);
        } catch (MAKException e) {
            LOGGER.warn("Could not get MAK project matching project " + configProject, e);
        }
        return configurationProject;
    }

    private static String getPrefferedLanguage(Project configurationProject) {
        final String preferedLang = configurationProject.getProperties().getPreferredLanguage();
        if (preferedLang != null) {
            return preferedLang.toLowerCase();
        }
        return null;
    }

    private static String getCustomLangPrefix(Project configurationProject) {
        final String customFilePrefix = configurationProject.getProperties().getCustomLanguagePrefix();
        if (customFilePrefix != null) {
            return customFilePrefix.toLowerCase();
        }
        return null;
    }

    /**
     * Merges ISO country codes with upper-cased ISO language codes, so a code that is both, such
     * as DE, appears once, then adds CT and sorts; the list is rebuilt on every call.
     */
    public static String[] listAllLanguageCodes() {
        final Set set = new HashSet();
        set.addAll(Arrays.asList(Locale.getISOCountries()));
        String[] langCodes = Locale.getISOLanguages();
        for (int i = 0; i < langCodes.length; i++) {
            set.add(langCodes[i].toUpperCase());
        }
        if (!set.isEmpty()) {
            // extra code that is not part of the ISO lists
            set.add("CT");
        }
        final String[] allLangCodes = (String[]) set.toArray(new String[set.size()]);
        Arrays.sort(allLangCodes);
        return allLangCodes;
    }

    /**
     * Compares case-sensitively against the upper-case list, so SV is valid but sv is not, and
     * null yields false.
     */
    public static boolean isValidLanguageCode(String langCode) {
        final String[] codes = listAllLanguageCodes();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(langCode)) {
                return true;
            }
        }
        return false;
    }
}

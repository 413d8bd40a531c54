/*
 * Represents one Java program source file in a component and manages its deployment, deletion and
 * locking. Deploying to a non-sandbox Java project first rewrites the source with the action
 * number header and action markings, rebuilding the project. Only after that does it check that
 * the class file is not older than the source and hand off to deployJavaFiles. When
 * LPD.isEnabled() is true the entity also keeps a hidden backup copy of the source at a path from
 * LPD.getBackupFilePath. That copy is created on construction if absent, refreshed after
 * replaceLocal and before marking a program not yet on the server, and removed on delete.
 */
package com.galtarel.mak.core.model.program;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.AbstractJavaEntity;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Lockable;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.IDSTool;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.util.MAKException;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ProgramEntity extends AbstractJavaEntity implements Lockable {

	private static final Logger LOGGER = Logger.getLogger( ProgramEntity.class );

	/**
	 * Cached answer of the market modification query; null until first asked.
	 */
	private Boolean m_marketModifications;

	public ProgramEntity( EntityContainer parent, IFile file ) throws MAKException  {
		super( parent, file );

		try {
			// An existing backup is left untouched, so construction never overwrites it; a copy
			// failure makes construction itself fail.
			if ( LPD.isEnabled() && !getOriginalFilePath(file).toFile().exists() ){
				createActionMarkingCopy(file);
			}
		} catch (MAKException e) {
			LOGGER.error("Failed to create A/N marking copy for " + file, e );
			throw new MAKException("Failed to create A/N marking copy for " + file, e );
		}
	}

	private void createActionMarkingCopy(IFile file) throws MAKException {
		try {
			IPath originalFilePath = getOriginalFilePath(file);
			FileUtils.copyFile( file.getLocation().toFile() , originalFilePath.toFile()  );
			LOGGER.info( "Created hidden backup: " + originalFilePath.toOSString() );
		} catch (IllegalStateException e) {
			LOGGER.error("Failed to create A/N marking copy for " + file, e );
			throw new MAKException("Failed to create A/N marking copy for " + file, e );
		} catch (IOException e) {
			LOGGER.error("Failed to create A/N marking copy for " + file, e );
			throw new MAKException("Failed to create A/N marking copy for " + file, e );
		} catch (MAKException e) {
			LOGGER.error("Failed to create A/N marking copy for " + file, e );
			throw new MAKException("Failed to create A/N marking copy for " + file, e );
		}
	}

	/**
	 * The backup location depends on the environment project name, the component name and the
	 * file, so the same file in another component or environment gets a separate backup.
	 */
	private IPath getOriginalFilePath(IFile file) throws MAKException {
		if ( file == null ) {
			throw new MAKException("Can not get the last saved copy since the main file resource is null" );
		}
		
		Component cmp = getComponent();
		String envName = cmp.getProject().getEnvironmentProject().getName();
		
		return LPD.getBackupFilePath(envName, cmp.getName(), file);
	}

	@Override
	public String getDisplayName() {
		try {
			// Turns the container relative path into a dotted name, e.g. com/x/Foo.java becomes
			// com.x.Foo; on error it falls back to the plain file name from toString().
			return getEntityContainer().getContainerRelativePath(getFileResource()).removeFileExtension().toString().replaceAll("/", ".");
		} catch (MAKException e) {
			LOGGER.error( "Error getting the display name for " + this, e );
			return toString();
		}
	}

	@Override
	public String getPackage() throws MAKException{
		// Drops the file name segment, e.g. com/x/Foo.java gives com/x and then com.x.
		String pack = this.getContainerRelativeJavaPath().removeLastSegments( 1 ).toPortableString();
		return pack.replace("/", ".");
	}

	@Override
	public String getLocation() throws MAKException {
		return getRemoteSourceLocation( "base" );
	}


	@Override
	public String toString() {
		return getFileResource().getName();
	}


	@Override
	public boolean isSandboxDeployable() {
		return true;
	}


	/**
	 * The toSandbox argument does not change the result; both the deployable binary check and the
	 * timestamp check must pass.
	 */
	@Override
	public boolean isDeployable(boolean toSandbox) {
		if ( !isDeployableJavaSourceBinary() ) {
			return false;
		}
		
		if ( !checkTimeStamp() ) {
			return false;
		}
		
		return true;
	}


	/**
	 * Compares modification times of the source and of the class file with the same relative path
	 * under the binary folder, e.g. com/x/Foo.java against com/x/Foo.class. Equal times pass,
	 * while a missing class or source file or an error counts as failure.
	 */
	private boolean checkTimeStamp() {
		try {
			IPath srcRelPath = getContainerRelativePath();
			IPath binRelPath = changeExtension(srcRelPath,"class");
			
			IFolder binFolder = getBinaryFolder();
			IResource binFileResource = binFolder.findMember(binRelPath);
			if ( binFileResource == null ) return false;
			
			IFolder srcFolder = (IFolder)getEntityContainer().getActualResource();
			IResource srcFileResource = srcFolder.findMember(srcRelPath);
			if ( srcFileResource == null ) {
				String msg = "Could not find local source for " + srcRelPath;
				LOGGER.error( msg );
				return false;
			}
			 
			if ( binFileResource.getLocation().toFile().lastModified()>=srcFileResource.getLocation().toFile().lastModified() ) {
				return true;
			} else {
				LOGGER.warn( "Java file " + srcFileResource.getName() + getFileDateString(srcFileResource) + " is newer than class file " + binFileResource.getName() + getFileDateString(binFileResource) + "." );
				return false;
			}
			
		} catch (MAKException e) {
			LOGGER.error( "Error checking timestamp for " + this, e );
			return false;
		}
		
	}


	@Override
	public void deployEntity(String comment, boolean toSandbox, boolean releaseLock, IProgressMonitor monitor, ConsoleWriter console) throws MAKException {
		
		// Progress totals three units of 1000: one after the timestamp check, one consumed by
		// deployJavaFiles through the sub monitor, and one after the optional unlock.
		final int scale = 1000;
		monitor.beginTask("",3*scale);

			// Header and markings may rewrite the source and rebuild, so they run before the
			// timestamp check, which then compares against the freshly built class file. The
			// header is added only when LPD is disabled.
			if (!toSandbox && isJavaProject() ) { 
				if ( !LPD.isEnabled() ) {
					setActionHeader();
				} 

				monitor.subTask( "Updating A/N marks in program source" );
				setActionMarkings(); 
			} 
			
			// A stale class file aborts deployment with an exception before deployJavaFiles is
			// reached.
			if ( !checkTimeStamp() ) {
				throw new MAKException( "The source file is newer than the class file for " + this );
			}
			
			monitor.worked(scale);
			deployJavaFiles( comment, toSandbox, new SubProgressMonitor( monitor, scale ), console );

			if ( releaseLock ) {
				monitor.subTask("Unlocking");
				unlock();
			}
			monitor.worked(scale);
			
		}

	/*
	 * If the program has a valid A/N, adds it together with the action log
	 * description to the customer area of the program source.
	 */
	private void setActionHeader() throws MAKException {
		try {
			MovexSystem system = getMovexSystem();
			ActionID actionNumber = getActionNumber();

			IFile file = getFileResource();
			// An invalid action number leaves the source untouched and triggers no rebuild.
			if ( !actionNumber.isValid() ) {
				return;
			}
			
			String comment = ActionLogManager.getActionLog(system,actionNumber.toString()).getDescription();
			String fileContent = ResourceUtil.getContentsAsString(file);
			
			ProgramSource pgmSrc = new ProgramSource(fileContent,MAKPreferences.getUser());
			// The file is rewritten and rebuilt only when ProgramSource reports it changed the
			// customer area; otherwise a warning is logged and deployment goes on.
			if ( pgmSrc.addActionInfoToCustomerArea(actionNumber.toString(), comment) ) {
				ResourceUtil.setResourceContent( file, pgmSrc.toString(), new NullProgressMonitor() );
				buildProject();
			} else {
				LOGGER.warn( "Failed to set A/N in program header in " + file );
			}
		} catch (CoreException e) {
			throw new MAKException("Failed to set A/N in program header", e );
		}
	}


	/**
	 * Incremental build of the component project, run after each source rewrite so the class file
	 * timestamp follows the new source.
	 */
	private void buildProject() throws MAKException {
		try {
			getComponent().getComponentProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor() );
		} catch (CoreException e) {
			throw new MAKException( "Failed to launch incremental builder for " + this, e );
		}
		
	}


	private boolean isJavaProject() {
		return getProject().getProjectType().equals(Projects.JAVA);
	}



	@Override
	public FileObject getFileObject() throws MAKException {
		return new JavaFileObject( this.getComponent().getName(), getContainerRelativePath(), getFileResource().getFullPath() );
	}



	@Override
	public void delete(IProgressMonitor monitor, ConsoleWriter console, boolean releaseLock) throws MAKException {
		try {
			// Steps run in order: local resources, then the sandbox copy, then the optional
			// unlock, then the backup; a failure in any of the first three stops the later ones
			// and is rethrown wrapped.
			this.deleteLocalJavaResources(monitor, console);

			LOGGER.info( "Removed from workspace: " + getQualifiedName() );
			removeFromSandbox(console);

			if ( releaseLock ) {
				if ( !LPD.isEnabled() || !hasBeenDeployed() ) { // Only unlock if LPD is disabled or the program has never been deployed
					unlock();				
				}
			}

			if ( LPD.isEnabled() ) {
				deleteLocalOriginalCopy();
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to delete " + this,e );
		}
	}

	/**
	 * Failures are only logged, so delete() still succeeds when the backup path cannot be
	 * resolved.
	 */
	private void deleteLocalOriginalCopy() {
		try {
			IPath file = getOriginalFilePath(getFileResource());
			if ( file != null ) {
				file.toFile().delete();
				LOGGER.info( "Removed hidden backup: " + file.toOSString() );
			}
		} catch (MAKException e) {
			LOGGER.warn( "Failed to delete file copy used by the A/N marking functionality", e );
		}
	}


	protected void removeFromSandbox(ConsoleWriter console) throws MAKException {
		removeJavaResourcesFromSandbox(getContainerRelativePath(),getUserName( true ),console);
	}


	@Override
	protected IPath getContainerRelativeJavaPath() throws MAKException {
		return this.getContainerRelativePath();
	}


	/**
	 * The path argument is not used; the entity's own file is returned.
	 */
	@Override
	protected IFile getLocalJavaSourceFile(
			IPath relativeSourceFilePath) throws MAKException {
		return getFileResource();
	}

	@Override
	protected void replaceLocal(IPath replacement, IProgressMonitor monitor)
			throws MAKException {
		replaceFile(getFileResource(), replacement, monitor);
		// After the local file is replaced the backup is copied again, so it matches the
		// replacement.
		if ( LPD.isEnabled() ){
			createActionMarkingCopy(getFileResource());
		}
	}

	@Override
	public void lock() throws MAKException {
		lockEntity();
	}

	@Override
	public void unlock() throws MAKException {
		unlockEntity();
	}

	public void setActionMarkings() throws MAKException {
		// For a program not yet found on the server the backup is overwritten with the current
		// file before markings are applied.
		if (LPD.isEnabled() && !existsInServer()) {
			createActionMarkingCopy(getFileResource());
		}
		// Markings and the rebuild happen only when an action number is present.
		if ( hasActionNumber() ) {
			IDSTool.setActionMarkings(getFileResource());
			buildProject();
		}
	}

	/**
	 * Lists programs by resource name and requires a match on both the container relative path and
	 * the component name; a null list counts as not found.
	 */
	private boolean existsInServer() throws MAKException {
		FileObject[] fileObject = getMovexSystem().listPrograms(getResourceName(), new NullProgressMonitor());
		for ( int i=0; fileObject!=null && i<fileObject.length;i++) {
			if (this.getContainerRelativePath().equals(fileObject[i].getRelativePath()) && this.getComponent().toString().equals(fileObject[i].getComponent())){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasMarketModifications() {
		try {
			// Only the component named MVX can have market modifications; any other component
			// returns false without a query.
			if ( !"MVX".equals(getEntityContainer().getComponent().getName()) ) {
				return false;
			}

			// A null or false value is queried again on each call, while a true answer is cached,
			// so only a positive result saves later queries.
			if ( m_marketModifications==null || !m_marketModifications ) {
				MovexSystem system = getMovexSystem();
				m_marketModifications = system.hasProgramMarketModifications(getContainerRelativePath());
			}

			return m_marketModifications;
		} catch (MAKException e) {
			LOGGER.error( "Failed to list market modifications for " + this, e );
			return false;
		}
	}
	
	/**
	 * Requests the TFix report with the delta flag false; on error an empty Path is returned
	 * rather than null.
	 */
	public IPath getAnnotationAllReport() {
		try {
			return this.getMovexSystem().getJavaAnnotationReport( this.getComponent().getName(), getContainerRelativeJavaPath(), "TFix", false);
		} catch (MAKException me) {
			LOGGER.error( "Failed to get path to annotation all report for entity " + this.getRemoteSourceName()); 
		}
		
		return new Path("");
	}
	
	/**
	 * Same request as getAnnotationAllReport but with the delta flag true, giving the delta
	 * report.
	 */
	public IPath getAnnotationDeltaReport() {
		try {
			return this.getMovexSystem().getJavaAnnotationReport( this.getComponent().getName(), getContainerRelativeJavaPath(), "TFix", true);
		} catch (MAKException me) {
			LOGGER.error( "Failed to get path to annotation delta report for entity " + this.getRemoteSourceName()); 
		}
		
		return new Path("");
	}
}

/*
 * Validates a program name against its component and package when it is constructed. Once the
 * syntax gate passes, the name rules (chosen by package), the package rules (chosen by the
 * component's class via MAKUtil) and the component rules all run, so several messages can appear
 * together. The server lookup runs only when none were recorded. It compares the expected source
 * path built from package and name with remote sources in the same component.
 */
package com.galtarel.mak.ui.wizards.create.validators;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public final class ProgramValidator extends AbstractEntityValidator
{
	private final static Logger LOGGER = Logger.getLogger(ProgramValidator.class);
	private final static String PKG_STANDARD = "standard";
	private final static String PKG_MARKET = "market";
	private final static String PKG_CUSTOMER = "customer";	
	private final static String PKG_PLIST = "plist";
	private final static String PKG_UTIL = "util";
	
	private String m_package;
	
	public ProgramValidator(String name, String component, String pkg,Project p, boolean newEntity)
	{
		super(name, component,p,newEntity);
		m_package = pkg;		
		// Marks the validator valid before validate runs; validate then replaces the result.
		setErrors(new String[0]);
		validate();				
	}

	
	protected void validate()
	{
		List<String> errors = new ArrayList<String>();

		if (isProperNameSyntax(m_name, errors))
		{
			checkName(errors);
			checkPackage(errors);
			checkComponent(errors);
			
			if(errors.size() == 0)
			{
				existsOnServer(errors);
			}
		}
		
		setErrors((String[]) errors.toArray(new String[errors.size()]));		
	}

	/**
	 * The syntax gate has already ensured a non-empty name, so the first character exists.
	 * Standard and market packages get the strict rules, plist gets the "cP" rules, and any other
	 * package only has to avoid a leading digit and be 6 to 50 characters long.
	 */
	protected void checkName(List<String> errors)
	{
		// standard and market names are checked strictly, plist names must start with "cP"
		CharSequence firstChar = m_name.subSequence(0,1);
		if(m_package.equalsIgnoreCase(PKG_STANDARD) || m_package.equalsIgnoreCase(PKG_MARKET))
			checkStdName(errors);
		else if(m_package.equalsIgnoreCase(PKG_PLIST))
			checkPListName(errors);
		else {
			// firstChar has one character, so this matches exactly when the name starts with a
			// digit.
			if(Pattern.matches("[0-9]{1,10}", firstChar)) 
				errors.add("Program name must start with a letter");
			else if(m_name.length() < 6 || m_name.length() > 50)
				errors.add("Valid name length is 6 to 50 characters");
		} 	
	}
	
	private void checkPListName(List<String> errors) {
		if (!m_name.startsWith("cP")) {
			errors.add("Since the 'plist' package is chosen the new name must start with 'cP'");
		} else if (m_name.length() < 6) {
			errors.add("Valid name length is 6 to 50 characters");
		}
	}

	private void checkStdName(List<String> errors) {
		// For example, "ABCDEF" passes, "ABCDEFGHIJK" fails on length, and "Abcdef" fails on case.
		if(m_name.length() < 6 || m_name.length() > 10) {
			errors.add("Valid name length is 6 to 10 characters");
		} else if(!Pattern.matches("[A-Z_0-9]{1,10}", m_name)) {
			errors.add("Program name must be upper case or number character");			
		}
	}

	protected void existsOnServer(List<String> errors)
	{
		try
		{
			if (m_project != null)
			{
				FileObject[] fileObjectList = m_project.listRemoteSources("Program", m_name, new NullProgressMonitor());				
				// A remote source counts as taken only when its relative path equals the expected
				// one and its component matches without regard to case.
				IPath newNameRelPath = getRelativePath();
				for (int i = 0; i < fileObjectList.length; i++)
				{
					IPath relPath = fileObjectList[i].getRelativePath();
					String component = fileObjectList[i].getComponent();
					if ((relPath.equals(newNameRelPath)) && m_component.equalsIgnoreCase(component))
					{
						errors.add("Selected new program name already exist. \n" + "Please enter a new name.");
						break;
					}
				}
			}
		} catch (MAKException e)
		{
			LOGGER.error("Could not retrieve list of sources on server for " + m_name);
		}
	}
	
	private IPath getRelativePath()
	{
		// For name "ABCDEF", "util" gives mvx/app/util/ABCDEF.java, "customer" gives
		// mvx/app/pgm/customer/ABCDEF.java, and "standard" gives mvx/app/pgm/ABCDEF.java.
		IPath newNameRelPath = new Path("mvx").append("app");
		if(m_package.equalsIgnoreCase(PKG_UTIL) || m_package.equalsIgnoreCase(PKG_PLIST)) {
			newNameRelPath = newNameRelPath.append(m_package);			
		} else {
			newNameRelPath = newNameRelPath.append("pgm");
			if(m_package.equalsIgnoreCase(PKG_CUSTOMER) || m_package.equalsIgnoreCase(PKG_MARKET))
				newNameRelPath = newNameRelPath.append(m_package);
		}
		newNameRelPath = newNameRelPath.append(m_name).addFileExtension("java");		
		return newNameRelPath;
	}

	protected void checkComponent(List<String> errors)
	{
		if (m_component == null || m_component.length() <= 0)
		{
			errors.add("Program must be connected to a component");
		} else {
			// The MVX component, matched without regard to case, rejects the customer and market
			// packages.
			if (m_component.equalsIgnoreCase("MVX")
					&& (m_package.equalsIgnoreCase(PKG_CUSTOMER) || m_package.equalsIgnoreCase(PKG_MARKET)))
				errors.add("Package customer or market are not allowed for MVX component");
		}
	}

	protected void checkPackage(List<String> errors) {
		if (m_package.length() <= 0)
			errors.add("Program must be connected to a package");
		else {
			// Standard components reject market and customer. Market and industry components
			// accept market, plist or util. Customer components accept customer, plist or util. A
			// component in none of these classes gets no package rule.
			if (MAKUtil.isStandardComponent(m_component))
				checkStdPackage(errors);
			else if(MAKUtil.isMarketComponent(m_component) || MAKUtil.isIndustryComponent(m_component))
				checkMarketPackage(errors);
			else if(MAKUtil.isCustomerComponent(m_component)){
				checkCustomerPackage(errors);
			}
		}
	}

	private void checkCustomerPackage(List<String> errors) {
		// The message names only customer, although plist and util are accepted too.
		if(!m_package.equalsIgnoreCase(PKG_CUSTOMER) && !m_package.equalsIgnoreCase(PKG_PLIST) && !m_package.equalsIgnoreCase(PKG_UTIL)) {
			errors.add("Package must be " + PKG_CUSTOMER);	
		}
	}

	private void checkMarketPackage(List<String> errors) {
		if(!m_package.equalsIgnoreCase(PKG_MARKET) && !m_package.equalsIgnoreCase(PKG_PLIST)  && !m_package.equalsIgnoreCase(PKG_UTIL)) {
			errors.add("Package must be " + PKG_MARKET);	
		}						
	}

	private void checkStdPackage(List<String> errors) {
		if(m_package.equalsIgnoreCase(PKG_MARKET) || m_package.equalsIgnoreCase(PKG_CUSTOMER))
			errors.add("Package customer or market are not allowed for MVX component");				
			
	}
}

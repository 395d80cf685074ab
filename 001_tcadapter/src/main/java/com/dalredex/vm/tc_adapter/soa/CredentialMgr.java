package com.dalredex.vm.tc_adapter.soa;

import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.soa.client.CredentialManager;
import com.teamcenter.soa.exceptions.CanceledOperationException;

/********************************************************************
 * Class to handle login data
 */

public class CredentialMgr implements CredentialManager
{
	//
	// Login values handed over to the server.
	//
	private String name = null;
	/**
	 * Name and password stay null until setUserPassword is called, and getCredentials returns them
	 * that way.
	 */
	private String password = null;
	private String group = "";
	private String role = "";
	private String locale = "";
	private String discriminator = "SoaAppX";

	@Override
	public int getCredentialType()
	{
		return 2;
	}

	public String[] getCredentials()
	{
		// The order is name, password, group, role, locale, discriminator, which a login call
		// reads by position.
		return new String[] { name, password, group, role, locale, discriminator };
	}

	@Override
	public String[] getCredentials(InvalidCredentialsException e) throws CanceledOperationException
	{
		// Invalid credentials cancel the login instead of sending the same values again.
		throw new CanceledOperationException("Login failed");
	}

	@Override
	public String[] getCredentials(InvalidUserException e) throws CanceledOperationException
	{
		// For an invalid user the stored values are returned unchanged.
		return getCredentials();
	}

	/*****************************************************************
	 * Set the group for which the login shall be performed.
	 * By default the group "" is used.
	 *
	 * @param group Name of the group
	 * @param role Role within this group
	 */

	public void setGroupRole(String group, String role)
	{
		this.group = group;
		this.role = role;
	}


	/*****************************************************************
	 * Set the user name and password.
	 *
	 * @param name Name of the user
	 * @param password User password
	 * @param discriminator Session discriminator
	 */
	public void setUserPassword(String name, String password, String discriminator)
	{
		this.name = name;
		this.password = password;
		this.discriminator = discriminator;
	}
}

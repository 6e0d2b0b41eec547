/*
 * Plain holder for a user's type, names and avatar; the constructor sets 0 and empty strings.
 */
package com.dalrotro.thirdpartylogin;

public class TPUserInfo 
{
	public int UserType;
	public String UserName;
	public String NickName;
	public String Avatar;
	
	public TPUserInfo() 
	{
		UserType = 0;
		UserName = "";
		NickName = "";
		Avatar = "";
	}
}

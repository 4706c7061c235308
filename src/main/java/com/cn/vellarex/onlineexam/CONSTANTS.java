/*
 * Static shared slots for login user, password, server and database, filled by the login thread
 * before it logs in.
 */
package com.cn.vellarex.onlineexam;

public class CONSTANTS 
{
	public static String user="";
	public static String runid="";
	public static String passwd="";
	public static String server="";
	public static String database="";
	public static int width = 0;
	public static int height = 0;
	
	public CONSTANTS() 
	{
	}
}

/*
 * Runs one login attempt in the background. It posts code 1 to show progress and checks the
 * network. It then copies the credentials into the CONSTANTS static fields and calls
 * HandlerNet.login, posting 2 on success, 4 on failure, or 3 when there is no network.
 */
package com.cn.vellarex.onlineexam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cn.vellarex.onlineexam.net.HandlerNet;

public class LoginThread extends Thread 
{
	
	private Context context;
	private Handler handler;
	/**
	 * Volatile because the back button writes it on the UI thread while run reads it on this
	 * thread.
	 */
	private volatile boolean isCancel = false;
	//用户名变量
	private String user;
	private String passwd;
	//服务器变量
	private String server;
	//数据库变量
	private String database;
	
	public LoginThread(Context context, Handler handler, String user, String passwd, String serverValue, String databaseValue) 
	{
		this.context = context;
		this.user = user;
		this.passwd = passwd;
		this.server = serverValue;
		this.database = databaseValue;
		this.handler = handler;
	}
	
	@Override
	public void run() 
	{
		// Gives this thread a Looper, which is quit after the result has been sent, so loop() returns.
		Looper.prepare();
		handler.sendEmptyMessage(1);
		if (HandlerNet.CheckNet(context)) 
		{
			// 网络连接成功且请求网络登陆
			CONSTANTS.user = user;
			CONSTANTS.passwd = passwd;
			CONSTANTS.database = database;
			CONSTANTS.server = server;
			// The flag is checked before and after the login call, so a cancel during the call
			// still suppresses the result; the no-network branch ignores the flag.
			if(!isCancel && HandlerNet.login(context))
			{
				if(isCancel)
				{
					return;
				}
				handler.sendEmptyMessage(2);
			}
			else
			{
				if(isCancel)
				{
					return;
				}
				handler.sendEmptyMessage(4);
			}
		}
		else
		{
			handler.sendEmptyMessage(3);
		}
		Looper.myLooper().quit();
		Looper.loop();
	}

	public boolean isCancel() 
	{
		return isCancel;
	}

	public void setCancel(boolean isCancel) 
	{
		this.isCancel = isCancel;
	}
	
}

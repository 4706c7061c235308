/*
 * Login screen that fills the user, password, server and database fields from the "userInfo"
 * preferences, checks on each tap that none is empty, then starts a LoginThread with these values.
 * The thread reports back through the handler with integer codes, and the handler shows or hides
 * the progress panel, shows error toasts or opens MainActivity. The back button flags the running
 * thread as cancelled and hides the panel.
 */
package com.cn.vellarex.onlineexam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 登录主类
 */
public class LoginActivity extends Activity {

	private Button btn_login;
	private Button btn_back;
	private LinearLayout id_logo;
	private SharedPreferences sp;
	private Context context;
	private LoginThread loginThread;
	//用户名变量和输入框
	private String userNameValue;
	private EditText userName;
	//密码变量和输入框
	private String passwordValue;
	private EditText password;
	//服务器变量和输入框
	private String serverValue;
	private EditText server;
	//数据库变量和输入框
	private String databaseValue;
	private EditText database;
	/**
	 * Created during field initialisation on the UI thread, so it is bound to the main Looper;
	 * LoginThread posts its codes here, and the views are changed only on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Code 5 hides the progress panel; it comes from the back button, and also 500 ms
			// after a successful login through case 2.
			case 5:
				id_logo.setVisibility(View.GONE);
				break;
			case 1:
				id_logo.setVisibility(View.VISIBLE);
				break;
			// Login succeeded: open MainActivity and hide the panel 500 ms later instead of at
			// once.
			case 2:
				Intent intent = new Intent(context, MainActivity.class);
				LoginActivity.this.startActivity(intent);
				sendEmptyMessageDelayed(5, 500);
				break;
			// Code 3 means the network check failed, and code 4 means the login call returned
			// false; both hide the panel after the toast.
			case 3:
				Toast.makeText(context, "请检查网络连接", Toast.LENGTH_LONG).show();
				id_logo.setVisibility(View.GONE);
				break;
			case 4:
				Toast.makeText(context, "登陆失败，请检查用户密码", Toast.LENGTH_LONG).show();
				id_logo.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.login);
		
		context = LoginActivity.this;
		initParam();
	}

	private void initParam() {
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		//提示面板
		id_logo = (LinearLayout) findViewById(R.id.id_logo);
		// 用户名控件
		userName = (EditText) findViewById(R.id.username_edit);
		// 密码输入控件
		password = (EditText) findViewById(R.id.password_edit);
		// 主机控件
		server = (EditText) findViewById(R.id.server_edit);
		// 数据库控件
		database = (EditText) findViewById(R.id.database_edit);
		// 登陆按钮控件
		btn_login = (Button) findViewById(R.id.signin_button);
		// 返回按钮，取消登陆
		btn_back = (Button) findViewById(R.id.btn_back);
		userName.setText(sp.getString("user", ""));
		password.setText(sp.getString("passwd", ""));
		server.setText(sp.getString("server", ""));
		database.setText(sp.getString("database", ""));
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// loginThread stays null until the first login tap. Cancelling only sets a flag,
				// and the thread checks it only around HandlerNet.login, so a cancelled attempt
				// posts neither code 2 nor code 4.
				if (loginThread != null) {
					loginThread.setCancel(true);
				}
				handler.sendEmptyMessage(5);
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断各输入项是否为空
				userNameValue = userName.getText().toString();
				passwordValue = password.getText().toString();
				// Fields are checked in order: user, password, server, database. The first empty
				// one shows its toast and stops the tap, and server and database are read only
				// after the earlier fields pass.
				if (userNameValue == null || userNameValue.equals("")) {
					Toast.makeText(context, "用户名不能为空", Toast.LENGTH_LONG).show();
					return;
				} else if (passwordValue == null || passwordValue.equals("")) {
					Toast.makeText(context, "密码不能为空", Toast.LENGTH_LONG).show();
					return;
				} else {
					serverValue = server.getText().toString();
					if (serverValue == null || serverValue.equals("")) {
						Toast.makeText(context, "主机名不能为空", Toast.LENGTH_LONG).show();
						return;
					} else {
						databaseValue = database.getText().toString();
						if (databaseValue == null ||  databaseValue.equals("")) {
							Toast.makeText(context, "库名不能为空", Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				//线程，请求网络登陆
				loginThread = new LoginThread(context, handler,  userNameValue, passwordValue, serverValue, databaseValue);
				loginThread.start();
			}
		});
	}

}

/*
 * Runs one exam session in two WebViews. On creation a worker thread fetches the paper script, the
 * paper location and the list of question pages from the exam server, then messages the handler,
 * which loads a local template page into the main WebView. That page's script calls back through
 * the object registered as "paper" to get the current question's HTML, its saved answer and the
 * script text, and to save answers into one file per question. The navigation buttons change
 * currentIndex and reload the template. Questions carrying a drawing-pad marker get a draggable
 * FingerView overlay through handler messages 200 and 201. Submitting asks the page to store its
 * answer, then retries the upload until it succeeds and closes the activity.
 */
package com.cn.vellarex.onlineexam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.onlineexam.net.HandlerNet;
import com.cn.vellarex.onlineexam.utils.Utils;
import com.cn.vellarex.onlineexam.widget.FingerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
	private Context context;
	private WebView web;
	private WebView webmsg;
	/**
	 * Request URL for the paper's location, built in onCreate from the server, user and run id and
	 * passed to getPaperUrl.
	 */
	private String paper = "";
	private String jsurl = "";
	/**
	 * Script body fetched by the worker thread and later wrapped in a script tag by getJS.
	 */
	private String js = "";
	/**
	 * Every question change reloads this asset, and its script then pulls the content through the
	 * bridge rather than the activity pushing it.
	 */
	private String templetUrl = "file:///android_asset/templet.html";
	private TextView title;
	private TextView number_edit;
	private FingerView fingerView;
	/**
	 * lastAnswer and lastIndex record the last text written, so storeAnswer skips rewriting
	 * identical text for the same question.
	 */
	private String lastAnswer = "";
	private int lastIndex;
	private String imageBase64 = "";
	/**
	 * One-based question number; getPaper reads contents.get(currentIndex - 1), so question 1 is
	 * element 0.
	 */
	private int currentIndex = 1;
	/**
	 * Stays null until the worker thread fills it, and stays null if the server gave no url, which
	 * makes getPaper show failure text and blocks the Next button.
	 */
	private ArrayList<String> contents;
	RelativeLayout topLayout = null;
	RelativeLayout finger = null;
	private Button undo;
	private Button button_erase;
	private Button button_pen;
	/**
	 * Before teardown, asks the page to save its current answer through the bridge and to stop its
	 * MyInterval timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (web != null) {
			web.loadUrl("javascript:storeAnswer();clearInterval(MyInterval);");
		}
	}

	/**
	 * Created as a field on the main thread, so it runs there. Codes: 1 and 3 show progress
	 * dialogs, 2 ends loading and shows the template, 4 finishes submission, 5 reports a network
	 * failure, 200 adds the drawing overlay and 201 removes it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Utils.showProgressDialog(context, "正在准备试卷，请耐心等待", false);
				break;
			case 2:
				Utils.closeProgressDialog();
				// obj is null when getPaperUrl returned null or had no "sid", and the title is
				// then left unchanged.
				String sid = (String) msg.obj;
				if (sid != null)
					title.setText(sid);
				// The template loads even after a failed fetch; getPaper then returns the failure
				// text.
				web.loadUrl(templetUrl);
				break;
			case 3:
				Utils.showProgressDialog(context, "正在提交试卷,不要做任何操作，请耐心等待",
						false);
				break;
			case 4:
				Utils.closeProgressDialog();
				Toast.makeText(context, "交卷已完成，可离开本考试系统", Toast.LENGTH_LONG)
						.show();
				Utils.deleteFolder(context);
				finish();
				break;
			case 5:
				Utils.closeProgressDialog();
				Toast.makeText(context, "网络有问题，请检查网络环境",
						Toast.LENGTH_LONG).show();
				break;
			case 200:
				addFingerView((String) msg.obj);
				break;
			case 201:
				// 删除除WebView的所有view
				int count = topLayout.getChildCount();
				// A single child is taken to be the WebView alone, so the scan is skipped.
				if (count > 1) {
					// Children are collected first and removed afterwards, because removing while
					// indexing with getChildAt would shift the later children and skip some.
					ArrayList<View> childs = new ArrayList<View>();
					for (int i = 0; i < count; i++) {
						View child = topLayout.getChildAt(i);
						if (!(child instanceof WebView)) {
							childs.add(child);
						}
					}
					for (View v : childs) {
						topLayout.removeView(v);
					}
				}
				// With fingerView null, storeAnswer falls back to saving text and the undo button
				// does nothing.
				fingerView = null;
				undo.setVisibility(View.GONE);
				button_erase.setVisibility(View.GONE);
				button_pen.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Sizes the overlay to four fifths of topLayout's width and its full height and pins it to the
	 * right edge: with a width of 1000 the overlay is 800 wide with leftMargin 200.
	 */
	private void addFingerView(String answer) {
		int width = topLayout.getWidth() * 4 / 5;
		int height = topLayout.getHeight();
		System.out.println(width+"="+height);
		layoutParam1 = new RelativeLayout.LayoutParams(width, height);
		finger = (RelativeLayout) (LayoutInflater.from(context).inflate(
				R.layout.finger, null));
		fingerView = (FingerView) finger.findViewById(R.id.fingerView);
		// Hands the question's saved answer to the pad together with its size.
		fingerView.initParam(answer, width, height);
		// The finger_move view is the drag handle; FingerMove moves the whole overlay by changing
		// its margins.
		finger.findViewById(R.id.finger_move).setOnTouchListener(
				new FingerMove());
		layoutParam1.leftMargin = topLayout.getWidth() - width;
		layoutParam1.rightMargin = -250;
		layoutParam1.bottomMargin = -250;
		System.out.println(topLayout.getWidth() - width);
		layoutParam1.topMargin = 50;
		finger.setLayoutParams(layoutParam1);
		topLayout.addView(finger);
		undo.setVisibility(View.VISIBLE);
		button_erase.setVisibility(View.VISIBLE);
		button_pen.setVisibility(View.VISIBLE);
		// The pad starts in pen mode, so only the erase button is active, matching the toggling in
		// clickNum cases 4 and 5.
		button_pen.setEnabled(false);
		button_erase.setEnabled(true);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.main);
		context = this;

		title = (TextView) findViewById(R.id.title);
		number_edit = (TextView) findViewById(R.id.number_input);
		topLayout = (RelativeLayout)findViewById(R.id.topLayout);
		undo = (Button)findViewById(R.id.draw_undo);
		button_erase = (Button)findViewById(R.id.draw_erase);
		button_pen = (Button)findViewById(R.id.draw_pen);
		initWebView();
		initMsgView();
		paper = "http://" + CONSTANTS.server
				+ "/cgi-bin/loadhtml?exam/txtexampaper" + "+" + CONSTANTS.user
				+ "+" + CONSTANTS.runid + "+loadparam:";
		jsurl = "http://" + CONSTANTS.server + "/exam/js/exampaper.js";
		// The usermsg view may be absent from the layout, in which case initMsgView left webmsg
		// null.
		if (webmsg != null){
			webmsg.loadUrl("http://" + CONSTANTS.server + "/cgi-bin/loadhtml?exam/txtusermsg"
					+ "+" + CONSTANTS.user
					+ "+" + CONSTANTS.runid + "+loadparam:");	
		}
		// The network calls run off the main thread, and all UI work goes back through handler.
		// Message 2 is sent only after contents is filled, so the template load that follows can
		// see the questions.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				handler.sendEmptyMessage(1);
				String jsContent = HandlerNet.getPaperJS(context, jsurl);
				js = jsContent;
				HashMap<String, String> result = HandlerNet.getPaperUrl(
						context, paper);
				// With no result, message 2 carries no sid, so the dialog closes and the template
				// shows the failure text.
				if (result == null) {
					handler.sendEmptyMessage(2);
					return;
				}
				// Without a url the question list is not fetched, but message 2 is still sent
				// below.
				if (result.get("url") != null) {
					String url = "http://" + CONSTANTS.server
							+ result.get("url");
					contents = HandlerNet.getPaperContent(context, url);
				}
				Message msg = new Message();
				msg.what = 2;
				msg.obj = result.get("sid");
				handler.sendMessage(msg);
				// quit is queued before loop starts, so loop returns at once and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		web = (WebView) findViewById(R.id.web);
		final WebSettings settings = web.getSettings();
		web.clearCache(true);
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		settings.setPluginsEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		settings.setDefaultTextEncodingName("gb2312");
		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		web.addJavascriptInterface(new JsToJava(), "paper");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initMsgView() {
		webmsg = (WebView) findViewById(R.id.usermsg);
		if(webmsg !=null){
			final WebSettings settings = webmsg.getSettings();
			webmsg.clearCache(true);
			settings.setJavaScriptEnabled(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			settings.setPluginsEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setDatabaseEnabled(true);
			settings.setDefaultTextEncodingName("gb2312");
			settings.setSaveFormData(true);
			settings.setSavePassword(true);			
		}
	}

	/**
	 * Each button's tag is a numeric string: 0 previous, 1 next, 2 submit, 3 undo, 4 eraser, 5
	 * pen. A non-numeric tag makes parseInt throw NumberFormatException.
	 */
	public void clickNum(View view) {
		if (view instanceof Button) {
			String tag = (String) view.getTag();
			int index = Integer.parseInt(tag);
			switch (index) {
			case 0:
				if (currentIndex == 1) {
					Toast.makeText(context, "已经是第一题了", Toast.LENGTH_LONG)
							.show();
					break;
				}
				currentIndex--;
				number_edit.setText(currentIndex + "");
				// The overlay is removed before the reload; getPaper adds it again if the new
				// question is a drawing pad.
				handler.sendEmptyMessage(201);
				web.loadUrl(templetUrl);
				break;
			case 1:
				// With 10 questions, Next is refused at currentIndex 10, and it is always refused
				// while contents is null.
				if (contents == null || currentIndex == contents.size()) {
					Toast.makeText(context, "已经是最后一题了", Toast.LENGTH_LONG)
							.show();
					break;
				}
				currentIndex++;
				number_edit.setText(currentIndex + "");
				handler.sendEmptyMessage(201);
				web.loadUrl(templetUrl);
				break;
			case 2:
				// Uploading starts only after the user confirms.
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定交卷？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										uploadAnswer();
									}
								}).setNegativeButton("取消", null).create().show();

				break;
			case 3:
				if (fingerView != null)
					fingerView.undo();
				break;
			case 4:
				// Eraser and pen toggle each other, so only the button for the other mode stays
				// enabled.
				fingerView.erase();
				button_pen.setEnabled(true);
				button_erase.setEnabled(false);
				break;
			case 5:
				fingerView.pen();
				button_pen.setEnabled(false);
				button_erase.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks the page to save its current answer and stop its timer, then submits on a worker thread
	 * with progress shown through handler.
	 */
	private void uploadAnswer() {
		if (web != null) {
			web.loadUrl("javascript:storeAnswer();clearInterval(MyInterval);");
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				handler.sendEmptyMessage(3);
				// The network is checked only once. On failure, message 5 closes the dialog and
				// the user can submit again.
				if (HandlerNet.CheckNet(context)) {
					// retry every second until the paper has been posted
					while (true) {
						boolean isSuccess = HandlerNet.postPaper(context);
						if (!isSuccess) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						} else {
							break;
						}
					}
					// Only after a successful post does message 4 delete the answer folder and
					// finish the activity.
					handler.sendEmptyMessage(4);
					Looper.myLooper().quit();
					Looper.loop();
				} else {
					handler.sendEmptyMessage(5);
				}
			}
		}.start();
	}

	/**
	 * Only link handling and certificate errors change the default behavior; the other overrides
	 * defer to the superclass.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the exam server's pages open in this view, which holds the paper bridge.
			if (url.startsWith("http://" + CONSTANTS.server + "/"))
				view.loadUrl(url);
			// Returning true for every URL stops the WebView from navigating by itself, so links
			// off the server are dropped, not opened elsewhere.
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any page with a certificate error stops loading.
			handler.cancel();
		}
	}

	/**
	 * Replaces the page's JavaScript dialogs with native dialogs. Each one consumes every key,
	 * including Back, and is not cancelable, so only its buttons close it.
	 */
	class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		/**
		 * result.confirm() runs right after show, so the page script continues without waiting for
		 * the user to press the button.
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("对话框").setMessage(message)
					.setPositiveButton("确定", null);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsAlert", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			result.confirm();
			return true;
		}

		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		/**
		 * The page's confirm call is resolved only when a button is pressed: positive confirms,
		 * neutral cancels.
		 */
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("对话框")
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}

							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();

				}
			});

			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});

			dialog.show();
			return true;
		}

		/**
		 * On the positive button, the edited text is returned to the page as the prompt's value.
		 */
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("对话框").setMessage(message);

			final EditText et = new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);

			builder.setView(et)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm(et.getText().toString());
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});

			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsPrompt", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});

			dialog.show();
			return true;
		}

	}

	/**
	 * Reached by the page script as the "paper" object. WebView calls these methods off the main
	 * thread, which is why getPaper asks handler to change the overlay instead of changing it
	 * itself.
	 */
	class JsToJava {
		public String getJS() {
			return "<script type=\"text/javascript\">" + js + "</script>";
		}

		/**
		 * Returns the current question's HTML and, as a side effect, asks handler to add or remove
		 * the drawing overlay.
		 */
		public String getPaper() {
			String content;
			if (contents != null && contents.size() != 0) {
				content = contents.get(currentIndex - 1);
				String answer = getAnswer();
				boolean isDraw = false;
				// For a drawing-pad question the saved answer goes to the overlay through message
				// 200 and is not inserted into the HTML.
				if (content.contains("<!--DrawPad-->")) {
					Message msg = Message.obtain();
					msg.obj = answer;
					msg.what = 200;
					handler.sendMessage(msg);
					isDraw = true;
				} else {
					handler.sendEmptyMessage(201);
				}
				// Text answers are inserted right after the marker: "<textarea
				// id=answer></textarea>" with answer "abc\n" becomes "<textarea
				// id=answer>abc\n</textarea>".
				if (!isDraw && answer != null && !answer.equals(""))
					content = content.replace("id=answer>", "id=answer>"
							+ answer);
			} else {
				content = "获取试卷失败";
			}

			return content;
		}

		/**
		 * While the overlay is showing, the question is saved as a bitmap and the text argument is
		 * ignored. Otherwise empty text, or the same text for the same index, is skipped.
		 */
		public void storeAnswer(String answer, int index) {
			if(fingerView!=null && fingerView.getVisibility() == View.VISIBLE){
				fingerView.storeBitmap(Utils.genrateFile(context, index));
				return;
			}
			if (answer == null || answer.equals("")
					|| (answer.equals(lastAnswer) && index == lastIndex))
				return;
			else {
				try {
					File file = Utils.genrateFile(context, index);
					if (!file.exists())
						file.createNewFile();

					// FileWriter without append overwrites the whole file, so each save replaces
					// the previous answer.
					BufferedWriter br = new BufferedWriter(new FileWriter(file));
					br.write(answer);
					br.flush();
					br.close();
					// These are updated only after a successful write, so a failed write is
					// attempted again on the next call.
					lastAnswer = answer;
					lastIndex = index;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		

		/**
		 * Lets the page script tag the answers it sends to storeAnswer with the question number.
		 */
		public int getIndexPage() {
			return currentIndex;
		}

		/**
		 * Reads the current question's file line by line, adding "\n" after each line, so a stored
		 * "a\nb" comes back as "a\nb\n". A missing file or a read error yields "".
		 */
		public String getAnswer() {
			String s = "";
			try {
				File file = Utils.genrateFile(context, currentIndex);
				if (file.exists()) {
					FileInputStream fr = new FileInputStream(file);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(fr));
					StringBuilder result = new StringBuilder();
					String line = br.readLine();
					while (line != null) {
						result.append(line + "\n");
						line = br.readLine();
					}
					fr.close();
					br.close();
					return result.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return s;
		}
	}

	/**
	 * Offset from the touch point to the overlay's top-left corner, taken at touch-down so the
	 * grabbed point stays under the finger: a touch at raw x 500 with leftMargin 200 gives 300,
	 * and moving to 650 sets leftMargin to 350.
	 */
	private int _xDelta;
	private int _yDelta;
	RelativeLayout.LayoutParams layoutParam1;
	// 监听动作
	class FingerMove implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int x = (int) event.getRawX();
			final int y = (int) event.getRawY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) finger
						.getLayoutParams();
				_xDelta = x - lParams.leftMargin;
				_yDelta = y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) finger
						.getLayoutParams();
				// The margins are clamped at zero only, so the overlay cannot be dragged past the
				// left or top edge.
				int left = Math.max(x - _xDelta, 0);
				int top = Math.max(y - _yDelta, 0);
				System.out.println(l.leftMargin);
				l.leftMargin = left;
				l.topMargin = top;
				finger.setLayoutParams(l);
				finger.invalidate();
				topLayout.invalidate();
				break;
			default:
				break;
			}
			// Consuming every event keeps the handle's touches from reaching the views beneath it.
			return true;
		}
	}
}

/*
 * Robolectric tests that drive the app end to end. An ExamServer process, started once for the
 * class, serves sign-in, the paper and submission on a local port. Each test types into
 * LoginActivity, follows the Intent it starts into MainActivity, and then works the exam screen
 * through its tagged buttons, the page's paper object, the drawing pad and dialogs. Server replies
 * arrive on other threads, so waitFor idles the main looper and polls a condition. Answers the
 * server accepts are written under kept, where the submit test reads them back.
 */
package com.cn.vellarex.onlineexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.vellarex.onlineexam.widget.FingerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every job of the app, from LoginActivity, against the exam server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
	/**
	 * Shared by every test: the server process, its host:port taken from its first output line,
	 * and the folder it writes submitted answers into.
	 */
	private static Process server;
	private static String address;
	private static File kept;

	@BeforeClass
	public static void startServer() throws Exception {
		kept = Files.createTempDirectory("kept").toFile();
		// Starts the source file directly with the running JVM's java. Port 0 lets the system pick
		// a free port, and the relative path means the tests must run from the project folder.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ExamServer.java", "0", kept.getPath()).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, so no test starts before it is listening.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		address = line.replaceAll(".*(127\\.0\\.0\\.1:\\d+).*", "$1");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Up to 500 rounds of 20 ms, about 10 seconds. Idling first lets UI work posted by background
	 * replies run before each check.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Fills all four fields, with the server field pointed at the local server, and clicks sign
	 * in. It returns at once, without waiting for the reply.
	 */
	private LoginActivity typeAndSignIn(String passwd) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username_edit)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password_edit)).setText(passwd);
		((EditText) login.findViewById(R.id.server_edit)).setText(address);
		((EditText) login.findViewById(R.id.database_edit)).setText("exam2026");
		login.findViewById(R.id.signin_button).performClick();
		return login;
	}

	/** The activity that LoginActivity starts once the sign-in has gone through. */
	private static Intent startedBy(final LoginActivity login) throws Exception {
		// A one-element array lets the lambda hand back the Intent it found.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Signs in and opens the exam screen that LoginActivity starts, with the paper loaded. */
	private MainActivity openExam() throws Exception {
		Intent started = startedBy(typeAndSignIn("123456"));
		// Robolectric does not launch started activities itself, so the exam screen is built here
		// from the Intent that LoginActivity started.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		final TextView title = (TextView) main.findViewById(R.id.title);
		// The server's paper page carries "exam2026 期末考试", so seeing it in the title means the
		// paper has loaded.
		waitFor(() -> title.getText().toString().equals("exam2026 期末考试"));
		return main;
	}

	private static WebView web(MainActivity main) {
		return (WebView) main.findViewById(R.id.web);
	}

	/** The page's `paper` object. */
	private static MainActivity.JsToJava paper(MainActivity main) {
		// The object the activity registered under the name paper, the same one the page's script
		// calls.
		return (MainActivity.JsToJava) shadowOf(web(main)).getJavascriptInterface("paper");
	}

	/** Taps a button of the exam screen by its tag, then asks for the question as the reloaded template does. */
	private static String tap(MainActivity main, String tag) {
		// In these tests, tag 0 steps back, tag 1 goes on and tag 2 submits.
		main.getWindow().getDecorView().findViewWithTag(tag).performClick();
		// getPaper is called before idling, the way the reloaded page asks. Idling afterwards runs
		// whatever the click posted.
		String question = paper(main).getPaper();
		shadowOf(Looper.getMainLooper()).idle();
		return question;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0, and the coordinates are in the view's
		// own frame.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps 交卷 and confirms it. */
	private static void submit(MainActivity main) {
		main.getWindow().getDecorView().findViewWithTag("2").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a button of the latest dialog. */
	private static void press(int which) {
		// Only the dialog shown last can be reached, so a press must follow right after the dialog
		// it is meant for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInSavesTheValuesAndOpensTheExam() throws Exception {
		// Cleared first, so the non-empty check below proves that this sign-in set a run id.
		CONSTANTS.runid = "";
		final LoginActivity login = typeAndSignIn("123456");
		waitFor(() -> login.findViewById(R.id.id_logo).getVisibility() == View.VISIBLE);
		assertEquals(MainActivity.class.getName(), startedBy(login).getComponent().getClassName());
		assertFalse(CONSTANTS.runid.isEmpty());
		assertEquals(address, login.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("server", ""));
		// Waits for every LoginThread to end, so its late work cannot spill into the next test.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LoginThread));
	}

	@Test
	public void examLoadsItsTitleTemplateUserPageAndFirstQuestion() throws Exception {
		MainActivity main = openExam();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("file:///android_asset/templet.html", shadowOf(web(main)).getLastLoadedUrl());
		assertTrue(new BufferedReader(new InputStreamReader(main.getAssets().open("templet.html")))
				.lines().anyMatch(line -> line.contains("MyInterval")));
		// The user page's address joins the user name and run id with +, the form that the
		// server's loadhtml splits.
		assertEquals("http://" + address + "/cgi-bin/loadhtml?exam/txtusermsg+zhangsan+"
				+ CONSTANTS.runid + "+loadparam:",
				shadowOf((WebView) main.findViewById(R.id.usermsg)).getLastLoadedUrl());
		assertTrue(paper(main).getPaper().contains("一、简述TCP"));
		assertTrue(paper(main).getJS().contains("function clearAnswer()"));
	}

	@Test
	public void storedAnswerComesBackInItsQuestion() throws Exception {
		MainActivity main = openExam();
		// storeAnswer takes a text and a question number, here the current one from getIndexPage.
		paper(main).storeAnswer("三次握手", paper(main).getIndexPage());
		assertTrue(tap(main, "1").contains("二、"));
		assertTrue(tap(main, "1").contains("三、"));
		assertEquals("3", ((TextView) main.findViewById(R.id.number_input)).getText().toString());
		paper(main).storeAnswer("三次握手", 3);
		// The answer comes back with a line end added.
		assertEquals("三次握手\n", paper(main).getAnswer());
		// Two steps back from question 3 reach question 1, whose answer was stored first, and its
		// text shows inside the template's textarea.
		tap(main, "0");
		assertTrue(tap(main, "0").contains("id=answer>三次握手\n</textarea>"));
		assertEquals("1", ((TextView) main.findViewById(R.id.number_input)).getText().toString());
	}

	@Test
	public void drawingPadKeepsItsDrawingAndGoesOnPlainQuestions() throws Exception {
		MainActivity main = openExam();
		RelativeLayout topLayout = (RelativeLayout) main.findViewById(R.id.topLayout);
		// Question 2 is the drawing question. Reaching it adds the pad's overlay as a second child
		// of topLayout and shows the drawing tools.
		tap(main, "1");
		assertEquals(2, topLayout.getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.draw_pen).getVisibility());
		FingerView pad = (FingerView) main.findViewById(R.id.fingerView);
		// Integer arithmetic, so a width of 1000 gives 800.
		assertEquals(topLayout.getWidth() * 4 / 5, pad.getWidth());
		touch(pad, MotionEvent.ACTION_DOWN, 10, 40);
		touch(pad, MotionEvent.ACTION_MOVE, 100, 40);
		touch(pad, MotionEvent.ACTION_UP, 100, 40);
		// For question 2 an empty text still leads to the drawing being kept, as the checks below
		// and the submit test show.
		paper(main).storeAnswer("", 2);

		View handle = main.findViewById(R.id.finger_move);
		RelativeLayout.LayoutParams overlay = (RelativeLayout.LayoutParams) ((View) pad.getParent())
				.getLayoutParams();
		int left = overlay.leftMargin;
		// A drag from x 50 to 30 is -20, so the left margin drops by 20 but never below 0. For
		// example, 100 becomes 80 and 10 becomes 0.
		touch(handle, MotionEvent.ACTION_DOWN, 50, 60);
		touch(handle, MotionEvent.ACTION_MOVE, 30, 90);
		assertEquals(Math.max(left - 20, 0), overlay.leftMargin);

		// Going on to question 3 removes the overlay again and hides the tools.
		tap(main, "1");
		assertEquals(1, topLayout.getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.draw_undo).getVisibility());
		tap(main, "0");
		// Back on question 2, a fresh pad is looked up, loaded from the stored drawing.
		pad = (FingerView) main.findViewById(R.id.fingerView);
		Bitmap shown = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
		pad.draw(new Canvas(shown));
		// Alpha is the top byte of the ARGB pixel. (50,40) lies on the stroke from (10,40) to
		// (100,40), while (50,80) was never touched.
		assertNotEquals(0, shown.getPixel(50, 40) >>> 24);
		assertEquals(0, shown.getPixel(50, 80) >>> 24);
	}

	@Test
	public void submitSendsEveryAnswerAndClosesTheExam() throws Exception {
		final MainActivity main = openExam();
		paper(main).storeAnswer("三次握手", 1);
		tap(main, "1");
		touch(main.findViewById(R.id.fingerView), MotionEvent.ACTION_DOWN, 10, 40);
		touch(main.findViewById(R.id.fingerView), MotionEvent.ACTION_UP, 100, 40);
		paper(main).storeAnswer("", 2);
		submit(main);
		// The activity finishes only after the server's reply, so this waits out the round trip.
		waitFor(() -> main.isFinishing());
		assertEquals("交卷已完成，可离开本考试系统", ShadowToast.getTextOfLatestToast());
		// The local answer folder is removed once the submission succeeds.
		assertFalse(new File(main.getFilesDir(), "answer").exists());
		File mine = new File(kept, "zhangsan");
		// The server writes what it received in UTF-8, including the line end the app added.
		assertEquals("三次握手\n", new String(Files.readAllBytes(new File(mine, "1.txt").toPath()), "UTF-8"));
		// The drawing arrives as Base64 text, so only its length is checked.
		assertTrue(new File(mine, "2.txt").length() > 100);
	}

	@Test
	public void pageDialogsAnswerThePage() throws Exception {
		MainActivity main = openExam();
		WebView web = web(main);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final boolean[] done = new boolean[1];
		// Any result counts as done. The flag only shows that a button reached the receiver.
		JsResult.ResultReceiver receiver = result -> done[0] = true;

		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(web, "", "确定清空本题答案？", confirm);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(done[0] && confirm.getResult());

		JsResult cancelled = new JsResult(receiver);
		chrome.onJsConfirm(web, "", "确定清空本题答案？", cancelled);
		// In this dialog the neutral button is the cancel choice, and it answers false.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(cancelled.getResult());

		JsPromptResult prompt = new JsPromptResult(receiver);
		chrome.onJsPrompt(web, "", "请输入要补充的内容", "", prompt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("补充");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("补充", prompt.getStringResult());

		// Links to the exam server load in the same WebView. Any other host is swallowed without
		// loading, so the last address stays the server's.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + address + "/x"));
		assertEquals("http://" + address + "/x", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/x"));
		assertEquals("http://" + address + "/x", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void refusedOrOfflineStepsToastAndGoNoFurther() throws Exception {
		// The server has no user line with this password, so it replies with its refusal page.
		final LoginActivity wrong = typeAndSignIn("000000");
		waitFor(() -> "登陆失败，请检查用户密码".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, wrong.findViewById(R.id.id_logo).getVisibility());
		assertNull(shadowOf(wrong).getNextStartedActivity());

		MainActivity main = openExam();
		paper(main).storeAnswer("三次握手", 1);
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, submit stops at a toast, and the exam stays open with its
		// answers.
		shadowOf(net).setActiveNetworkInfo(null);
		submit(main);
		waitFor(() -> "网络有问题，请检查网络环境".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.isFinishing());
		assertEquals("三次握手\n", paper(main).getAnswer());

		// Sign-in checks the network as well before it sends anything.
		typeAndSignIn("123456");
		waitFor(() -> "请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firstAndLastQuestionStayWithAToast() throws Exception {
		MainActivity main = openExam();
		// A MainActivity opened with no run id gets no paper.
		CONSTANTS.runid = "";
		MainActivity lost = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> "file:///android_asset/templet.html".equals(shadowOf(web(lost)).getLastLoadedUrl()));
		// getPaper then returns the failure text, and going on is refused with the last-question
		// toast.
		assertEquals("获取试卷失败", tap(lost, "1"));
		assertEquals("已经是最后一题了", ShadowToast.getTextOfLatestToast());
		tap(main, "0");
		assertEquals("已经是第一题了", ShadowToast.getTextOfLatestToast());
		tap(main, "1");
		tap(main, "1");
		// The paper has three questions: the third tap still shows question 3, and the toast says
		// it is the last.
		assertTrue(tap(main, "1").contains("三、"));
		assertEquals("已经是最后一题了", ShadowToast.getTextOfLatestToast());
	}
}

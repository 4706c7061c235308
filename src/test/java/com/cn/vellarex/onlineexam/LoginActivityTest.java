/*
 * Checks that LoginActivity fills its four fields from the userInfo preferences, and that sign-in
 * is refused with a toast naming the field while any field is empty.
 */
package com.cn.vellarex.onlineexam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void fieldsComePrefilledAndEachEmptyOneHasItsToast() {
		// commit writes synchronously, so the values are in place before setupActivity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.edit().putString("user", "zhangsan").putString("passwd", "123456")
				.putString("server", "127.0.0.1:8080").putString("database", "exam2026").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		int[] fields = { R.id.username_edit, R.id.password_edit, R.id.server_edit, R.id.database_edit };
		String[] values = { "zhangsan", "123456", "127.0.0.1:8080", "exam2026" };
		String[] toasts = { "用户名不能为空", "密码不能为空", "主机名不能为空", "库名不能为空" };
		// The fields are read in layout order against the stored values.
		for (int i = 0; i < fields.length; i++) {
			assertEquals(values[i], ((EditText) activity.findViewById(fields[i])).getText().toString());
		}
		for (int i = fields.length - 1; i >= 0; i--) {
			// Emptied from the last field back, so the one just emptied is the first empty one.
			((EditText) activity.findViewById(fields[i])).setText("");
			activity.findViewById(R.id.signin_button).performClick();
			// Each toast names only the first empty field, so the same index i selects the
			// expected text.
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// No attempt got far enough to show the logo that a successful sign-in reveals.
		assertEquals(View.GONE, activity.findViewById(R.id.id_logo).getVisibility());
	}
}

/*
 * Keeps one shared loading dialog that showProgressDialog opens and closeProgressDialog closes. It
 * also maps question numbers to answer files in an "answer" folder under the app's files folder,
 * and deleteFolder clears that folder away.
 */
package com.cn.vellarex.onlineexam.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.vellarex.onlineexam.R;

import java.io.File;

public class Utils {
	/**
	 * The one reference both methods share. A second show overwrites it, and closeProgressDialog
	 * then reaches only the newest dialog.
	 */
	private static Dialog progressDialog;

	/**
	 * Shows the one progress dialog: layout loading_dialog, its image turning and the message
	 * under it.
	 */
	public static void showProgressDialog(Context context, String msg,
			boolean cancelable) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.loading_dialog, null);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		img.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.load_animation));
		tipTextView.setText(msg);
		progressDialog = new Dialog(context, R.style.loading_dialog);
		progressDialog.setCancelable(cancelable);
		progressDialog.setContentView(view);
		progressDialog.show();
	}

	public static void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared after dismissing, so a second close does nothing.
			progressDialog = null;
		}
	}

	/**
	 * The answer file "index.txt" of a question, in the answer folder, which is made when missing;
	 * index -1 gives the folder itself.
	 */
	public static File genrateFile(Context context, int index) {
		File dir = new File(context.getFilesDir(), "answer");
		if (!dir.exists())
			dir.mkdirs();
		if (index == -1)
			return dir;
		// For example, index 3 gives files/answer/3.txt.
		return new File(dir, index + ".txt");
	}

	public static void deleteFolder(Context context) {
		File dir = genrateFile(context, -1);
		// Deletes only the entries directly inside the folder. The folder itself goes last,
		// because File.delete does not remove a folder that still holds anything.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}

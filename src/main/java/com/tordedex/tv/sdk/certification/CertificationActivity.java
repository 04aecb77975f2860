/*
 * Builds a full-screen landscape form in code where the user enters a real name and an ID number.
 * Every view is placed on a 1280x720 design grid that is scaled to the display. The OK button
 * passes both trimmed fields to CertificationUtils.certificationResult. On success the activity
 * closes; on failure the error image is shown. Back opens an exit confirmation. Confirming it ends
 * the blocking wait in showCertificationPage and closes the page.
 */
package com.tordedex.tv.sdk.certification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class CertificationActivity extends Activity {
	ImageView errTip;
	EditText realNameText,idNoText;
	RelativeLayout layout;
	/**
	 * Both scale factors stay 1 until onCreate measures the display, so setPosition must only run
	 * after that point.
	 */
	float scaleX = 1f;
	float scaleY = 1f;
	
	/**
	 * Needs layout to exist already, because the field is added to it here with scaled bounds.
	 */
	public EditText createEditText(int w, int h, int x, int y){
		EditText edt = new EditText(this);
		layout.addView(edt, setPosition(x, y, w, h));
		// A click both focuses the field and asks for the soft keyboard, instead of relying on
		// focus alone.
		edt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm != null) {
	                v.requestFocus();
	                imm.showSoftInput(v, 0);
	            }
			}});
		return edt;
	}
	/**
	 * Scales design-grid coordinates to pixels, truncating each value. For example, on a 1920x1080
	 * display both factors are 1.5, so x 476 becomes leftMargin 714 and w 429 becomes 643.
	 */
	private RelativeLayout.LayoutParams setPosition(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (w * scaleX), (int) (h * scaleY));
		lp.leftMargin = (int) (x * scaleX);
		lp.topMargin = (int) (y * scaleY);
		return lp;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Window features must be requested before setContentView, which is the last step of
		 // onCreate.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	         //设置横屏
	        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	       
	        DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// The factors are derived from the actual pixel size, so the form stretches to fill
			// any aspect ratio.
			scaleX = width / 1280f;
			scaleY = height / 720f;
			layout = new RelativeLayout(this);
			ImageView bg = new ImageView(this);
			layout.addView(bg);
			bg.setLayoutParams(setPosition(286, 103, 709, 406));
			bg.setBackground(getImg("tordedexTvsdk/renzheng/bg.png"));
			
			realNameText = createEditText(429, 60, 476, 345);
			realNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			realNameText.setBackgroundColor(0);
			realNameText.setTextColor(0xffffffff);
			realNameText.setHint("请输入真实姓名");
			// The name field starts with focus, so typing can begin without moving first.
			realNameText.requestFocus();
			
			idNoText = createEditText(429, 60, 476, 396);
			idNoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			idNoText.setBackgroundColor(0);
			idNoText.setTextColor(0xffffffff);
			idNoText.setHint("请输入身份证号");
			
			ImageButton btn = new ImageButton(this);
			btn.setBackground(getImg("tordedexTvsdk/renzheng/btnOk.png"));
			// The image asset is decoded again on every focus change, both when gaining and losing
			// focus.
			btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						view.setBackground(getImg("tordedexTvsdk/renzheng/btnOk1.png"));
					} else {
						view.setBackground(getImg("tordedexTvsdk/renzheng/btnOk.png"));
					}
				}
			});
			
			layout.addView(btn, setPosition(531, 540, 218, 98));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String idNo = idNoText.getText().toString().trim();
					String realName = realNameText.getText().toString().trim();
					// intoGame is false, so a failed check leaves the waiting caller blocked and
					// the user can try again.
					boolean result = CertificationUtils.certificationResult(idNo, realName, false);
					if(result){
						CertificationActivity.this.finish();
						errTip.setVisibility(View.INVISIBLE);
						System.out.println("成功。。。。。。。。。。");
					}else{
						errTip.setVisibility(View.VISIBLE);
						System.out.println("失败。。。。。。。。。。");
					}
				}
			});
			
			// errTip is created after the button listener is attached; the listener reads the
			// field only when clicked, by which point it is set.
			errTip = new ImageView(this);
			errTip.setBackground(getImg("tordedexTvsdk/renzheng/errTip.png"));
			errTip.setLayoutParams(setPosition(490, 470, 421, 29));
			errTip.setVisibility(View.INVISIBLE);
			layout.addView(errTip);
			setContentView(layout);
	}
	/**
	 * If the asset cannot be opened or decoded, the stack trace is printed and the returned
	 * drawable wraps a null bitmap.
	 */
	private Drawable getImg(String path) {
		AssetManager am = getResources().getAssets();
		Bitmap bitmap = null;
		try {
			InputStream is = am.open(path);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bitmap);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation and is consumed, so the page stays until the user answers.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("是否退出游戏");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Empty credentials with intoGame true end the wait in showCertificationPage
					// even though the check fails; the page then closes.
					CertificationUtils.certificationResult("", "", true);
					CertificationActivity.this.finish();
				}
			});
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
}

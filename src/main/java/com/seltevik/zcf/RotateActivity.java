/*
 * Previews a picture and returns the user's choice to the caller. With an empty "tid" extra, it
 * reads the image from the intent's data Uri and writes it as a JPEG to a file under zcf/ on
 * external storage. getimage then re-decodes that file at a smaller size and overwrites it. The
 * user may rotate the picture before addimg returns the file key with result code 3. With a
 * non-empty tid, the image is shown through ImageLoader and delimg returns tid with result code 4.
 * imgFile is set only in the first mode, and picRotate and getimage both work on it.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seltevik.utils.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RotateActivity extends Activity {

	ImageView img;
	File imgFile;
	String fileurl, filename, tid = "";
	ImageLoader imageLoader;
	LinearLayout add_img_del, add_img_op;
	private Uri photoUri;
	ImageButton main_rotate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rotate);
		img = (ImageView) findViewById(R.id.previewPic);
		tid = getIntent().getStringExtra("tid");

		main_rotate = (ImageButton) findViewById(R.id.main_rotate);
		add_img_del = (LinearLayout) findViewById(R.id.add_img_del);
		add_img_op = (LinearLayout) findViewById(R.id.add_img_op);

		if (tid.equals("")) {
			photoUri = getIntent().getData();
			// fileurl is "T" followed by the millisecond clock, and the file name is that string's
			// hashCode, so the file on disk is named by an int derived from the key returned
			// later.
			fileurl = "T" + Fanhui();
			filename = String.valueOf(fileurl.hashCode());
			imgFile = new File(Environment.getExternalStorageDirectory(), "zcf/"
					+ filename);
			// imgFile must be assigned before this call, because readImage writes to it.
			readImage(photoUri);
			add_img_del.setVisibility(View.GONE);
			add_img_op.setVisibility(View.VISIBLE);
		} else {
			imageLoader = new ImageLoader(RotateActivity.this);
			imageLoader.DisplayImage(tid, img);

			add_img_del.setVisibility(View.VISIBLE);
			add_img_op.setVisibility(View.GONE);
			main_rotate.setVisibility(View.GONE);
		}

	}

	/* 依Uri读取图片并保存到文件 */
	private void readImage(Uri uri) {
		if (uri != null) {
			Log.d("lzc", "uri=========================>" + uri.toString());
			Bitmap photo = getBitmap(uri);// 依Uri取得图片
			try (FileOutputStream out = new FileOutputStream(imgFile)) {
				if (photo.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
				}
			} catch (Exception e) {
				Log.i("city", "" + e.toString());
			}
			try {
				getimage();// 压缩文件大小
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/* 依Uri来取得图片 */
	private Bitmap getBitmap(Uri uri) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = getInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);// 读取图片
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 关闭输入流
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * "file" Uris are opened directly from their path, and any other scheme goes through the
	 * ContentResolver. A FileNotFoundException is swallowed, so the caller gets null instead of an
	 * exception.
	 */
	private InputStream getInputStream(Uri mUri) throws IOException {// 定义一个获取由Uri对象产生的输入流的函数
		InputStream stream = null;// 创建一个输入流对象
		try {
			stream = mUri.getScheme().equals("file") ? new FileInputStream(
					mUri.getPath()) : getContentResolver().openInputStream(
					mUri);// 依情况取得输入流
		} catch (FileNotFoundException e) {
			;// do nothing
		}
		return stream;
	}

	/**
	 * Re-reads the saved file, rotates it 90 degrees clockwise, shows it and overwrites the file
	 * as a JPEG at quality 90. Taps therefore add up: four taps return to the starting
	 * orientation, with a recompression each time. Any failure, such as a null bitmap, is only
	 * logged.
	 */
	public void picRotate(View v) {
		try {
			Bitmap bitmap = getBitmap(Uri.fromFile(imgFile));// 依Uri取得图片
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			Bitmap resizebmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx,
					true);
			img.setImageBitmap(resizebmp);
			try (FileOutputStream fileout = new FileOutputStream(imgFile)) {
				resizebmp.compress(Bitmap.CompressFormat.JPEG, 90, fileout);
			} catch (Exception e) {
				Log.v("图片保存错误", "" + e.toString());
			}
		} catch (Exception e) {
			Log.v("图片旋转", "" + e.toString());
		}
	}

	/**
	 * The first decode reads only the size. inSampleSize is the height divided by 300, truncated:
	 * a 1200-pixel-tall image gives 4, about a quarter per side, while a 299-pixel one gives 0,
	 * raised to 1. The decoder may round the value to a power of two.
	 */
	public void getimage() throws FileNotFoundException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getPath(), options);

		options.inJustDecodeBounds = false;
		int be = (int) (options.outHeight / (float) 300);// 计算图片分辨率
		if (be <= 0)
			be = 1;
		options.inSampleSize = be;
		// RGB_565 stores two bytes per pixel and has no alpha, which halves memory compared with
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap1 = BitmapFactory.decodeFile(imgFile.getPath(), options);
		if (bitmap1 == null)
			return;// 图片无法读取
		int w = bitmap1.getWidth(); // 得到图片的宽，高
		int h = bitmap1.getHeight();
		System.out.println(w + " " + h);

		img.setImageBitmap(bitmap1);
		try (FileOutputStream out = new FileOutputStream(imgFile)) {
			// The file has no extension and now holds PNG data; PNG is lossless, so the 90 is
			// ignored.
			if (bitmap1.compress(Bitmap.CompressFormat.PNG, 90, out)) {
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	private long Fanhui() {
		return System.currentTimeMillis();
	}

	public void getback(View v) {
		finish();
	}

	/**
	 * Returns fileurl rather than the path, giving the caller the key whose hash named the file.
	 */
	public void addimg(View v) {
		Intent intent = new Intent();
		intent.putExtra("result", fileurl);
		setResult(3, intent);
		finish();
	}

	public void delimg(View v) {
		Intent intent = new Intent();
		intent.putExtra("result", tid);
		setResult(4, intent);
		finish();
	}
}

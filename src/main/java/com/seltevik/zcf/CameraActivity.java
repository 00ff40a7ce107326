/*
 * Takes a photo with the system camera into a fixed file on external storage, shrinks and rewrites
 * that file, shows it, and uploads it as a multipart POST on a background thread. onCreate starts
 * the capture unless saved state already holds a path. onActivityResult loads the auth token and
 * compresses the photo. The save button starts get_uploadimg, whose thread runs uploadimg.
 * uploadimg reports through `handler` messages 0, 1, 2 and -1, which drive the progress dialog
 * and, on success, return `info` as the "img" extra. strPath, m_auth, info and progress are the
 * state shared along this path.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.seltevik.utils.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CameraActivity extends Activity{
	Handler handlers;
	ImageView img;
	private Button savePictureButton;
	private Button returnButton;
	private Uri photoUri;
	String strPath;
	String m_auth,info,username;
	/**
	 * File size in bytes at upload start; it is the divisor for the progress percentage.
	 */
	long totalSize;
	/**
	 * Written by the upload thread and read by the handler's case 1, so the dialog shows whatever
	 * value is current when the message is handled.
	 */
	int progress;
	Context context = this;
	private ProgressDialog mpDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		img=(ImageView) findViewById(R.id.previewPic);
		savePictureButton=(Button)this.findViewById(R.id.savePicture);
		savePictureButton.setOnClickListener(savePicture);
		returnButton = (Button)this.findViewById(R.id.returnShoot);
		returnButton.setOnClickListener(returnClick);
		
		Intent intent=getIntent();
		info=intent.getStringExtra("info");

		
		// A saved path means a capture already happened before recreation, so a new camera launch
		// is skipped.
		if (savedInstanceState == null || savedInstanceState.getString("strPath") == null) {
			opencamera();
		} else {  // recreated (e.g. turned) with the camera already opened: its photo stays, no new capture
			strPath = savedInstanceState.getString("strPath");
			m_auth = savedInstanceState.getString("m_auth");
			photoUri = Uri.fromFile(new File(strPath));
			img.setImageURI(photoUri);
		}
		
		
		// The dialog is only built here; it appears when the upload thread sends message 0.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setTitle("图片上传");
		mpDialog.setCancelable(false);
		mpDialog.setMessage("图片正在上传中，请稍后...");
		mpDialog.setIndeterminate(false);
		// This later call sets the final value, so the back key can dismiss the dialog.
		mpDialog.setCancelable(true);// 返回按钮监控
		mpDialog.setProgress(0);
		mpDialog.incrementProgressBy(1);// 设置一个进度叠加
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeping the path lets onCreate restore the preview instead of reopening the camera.
		outState.putString("strPath", strPath);
		outState.putString("m_auth", m_auth);
	}

	/**
	 * EXTRA_OUTPUT makes the camera write the full image to strPath, and each capture overwrites
	 * the same ranger.jpg. Request code 1 is not checked in onActivityResult.
	 */
	public void opencamera(){
		File destDir = new  File("/sdcard/ranger");
		if(existSDcard()){
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
				
			Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			strPath=Environment.getExternalStorageDirectory()+"/ranger/ranger.jpg";   //此处strPath为拍照出来的路径 ，可对图片进行缩放，方向调整等等处理
			File myCaptureFile = new File(strPath);   	//把照出来的图片放在strPath中
			photoUri = Uri.fromFile(myCaptureFile);
			Log.v("photoUris", photoUri+"");
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(cameraIntent, 1);
		}else{
			// Without mounted storage the dialog's button closes the activity.
			showDialog("内存卡不存在，无法拍照");
		}
					
	}	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences preferences=getSharedPreferences("user", Activity.MODE_PRIVATE);  
		// The token defaults to "NO" when nothing is stored and is URL-encoded because uploadimg
		// puts it in the query string.
		m_auth=preferences.getString("auth", "NO");
		username=preferences.getString("auth", "NO");
		m_auth=URLEncoder.encode(m_auth);
		// On cancel nothing is loaded and the preview stays empty.
		if (resultCode == RESULT_OK) {
			File f = new File(strPath);
			if (!f.exists()) {
				showDialog("文件不存在");
			} else {
				Toast.makeText(CameraActivity.this,"图片压缩保存中...",2000).show();
				// getimage overwrites the file in place, so the URI below now shows the reduced
				// image.
				getimage(strPath);//做了一次压缩然后保存起来
				img.setImageURI(photoUri);   //显示压缩后的照片
			}
		}
	}		


	/**
	 * Every message shown here ends the activity when its button is pressed, so each error path
	 * closes the screen.
	 */
	private void showDialog(String mess) {
		new AlertDialog.Builder(CameraActivity.this).setTitle("提示").setMessage(mess)
		.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CameraActivity.this.finish();
				}
		}).show();
	}	
	
	public boolean existSDcard(){
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		}else{
			return false;
		}
	}

	
	/**
	 * Decodes the file at full size, rotates it 90 degrees and both shows it and writes it back,
	 * so repeated calls add 90 degrees each. PNG output ignores the quality value.
	 */
	public void picRotate(View v) { //旋转图片函数
		
		try {
			
			Bitmap bitmap = BitmapFactory.decodeFile(strPath);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			Bitmap resizebmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx,
					true);
			img.setImageBitmap(resizebmp);

			
			File file2=new File(strPath);
			try {
				
				FileOutputStream fileout = new FileOutputStream(file2);
				resizebmp.compress(Bitmap.CompressFormat.PNG, 90, fileout);
				fileout.close();
				
			} catch (Exception e) {
				Log.v("图片保存错误", "" + e.toString());
			}
			
			
		} catch (Exception e) {
			Log.v("图片旋转", "" + e.toString());
		}
	}

	/**
	 * Two-pass decode: the first pass reads only the size, so no pixel memory is used. The second
	 * pass decodes with a sample size chosen from that height.
	 */
	public void getimage(String srcPath) { //压缩图片函数
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		// Example: a height of 2448 gives 2448 / 200 = 12.24, truncated to 12. Heights under 200
		// give 0, which the next line turns into 1, meaning no downsampling.
		int be = (int) (newOpts.outHeight / (float) 200);// 不影响质量的情况下 缩小到200
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 設置了新的縮放比例
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565; // 降低圖片從ARGB888到RGB565	
		Bitmap bitmap1 = BitmapFactory.decodeFile(srcPath, newOpts);
		int w = bitmap1.getWidth();
		int h = bitmap1.getHeight();
		
		System.out.println(w + " " + h);
		File file2=new File(srcPath);
		try {
			FileOutputStream out = new FileOutputStream(file2);
			// The stream is flushed and closed only when compress reports success. Exceptions
			// while writing are ignored, leaving the file as far as it got.
			if (bitmap1.compress(Bitmap.CompressFormat.PNG, 50, out)) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
		}

	}
	
	
	private View.OnClickListener savePicture = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// The file disappears after a successful upload, so a second save shows the "file
			// missing" dialog.
			File f = new File(strPath);
			if (!f.exists()) {
				showDialog("文件不存在");
			} else {
				get_uploadimg(strPath);
			}
		}
	};
	
	public void get_uploadimg(final String filename){
		 // The thread keeps the blocking network call off the main thread; message 0 shows the
		 // dialog first.
		 new Thread() { //此处必须有个线程，才能保证进度条的实现
             @Override
             public void run() {
            handler.sendEmptyMessage(0);
            uploadimg(filename);
       }
    }.start();
	}
	
	public void uploadimg(String filename){
     	// `info` goes into the URL as it stands, and m_auth was encoded in onActivityResult.
     	String urlServer = Config.upload+"?info="+info+"&m_auth="+m_auth;     	
        String lineEnd = "\r\n";  
        String twoHyphens = "--";
        String boundary =  "*****"; 
        long length=0;
        
        int bytesRead, bytesAvailable, bufferSize;   
        byte[] buffer;   
        int maxBufferSize = 1024*256;
        
		File file = new File(filename);
		totalSize = file.length();
		Log.v("上传图片地址", Config.upload+"?info="+info);

        try {  
        	FileInputStream fileInputStream = new FileInputStream(new File(filename));

            URL url = new URL(urlServer);  
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();   
            // Chunked mode streams the body without a known length, so the whole file is never
            // buffered in memory.
            conn.setChunkedStreamingMode(256*1024); // 256K
            
        
            conn.setDoInput(true);  
            conn.setDoOutput(true);     
            conn.setUseCaches(false);  
        
            conn.setRequestMethod("POST");  
            conn.setRequestProperty("Connection", "Keep-Alive");  
            conn.setRequestProperty("Charset", "UTF-8");  
            conn.setRequestProperty("Content-Type",  "multipart/form-data;boundary="+boundary);  
        
        
            DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream());   
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);   
            // The part's field name is "uploadedfile", and its filename is the full local path.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filename +"\"" + lineEnd);  
            outputStream.writeBytes(lineEnd);   
        
            // For a local file, available() serves as the remaining byte count. Each chunk is at
            // most 256 KB.
            bytesAvailable = fileInputStream.available();   
            bufferSize = Math.min(bytesAvailable, maxBufferSize);   
            buffer = new byte[bufferSize];   
        
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
            // Example, a 614400-byte file: chunks of 262144, 262144 and 90112 bytes give progress
            // 42, 85 and 100. Then available() is 0, read returns 0 and the loop ends. An empty
            // file never enters the loop, so there is no division by zero.
            while (bytesRead > 0)   
            {  
                outputStream.write(buffer, 0, bufferSize);   
                
                length+=bufferSize;
                progress = (int)((length*100)/totalSize);  
                handler.sendEmptyMessage(1);    	  
                bytesAvailable = fileInputStream.available();   
                bufferSize = Math.min(bytesAvailable, maxBufferSize);   
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
            }   
        
            outputStream.writeBytes(lineEnd);   
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        
            // Reading the status code completes the request. Success needs status 200 and a first
            // response line that starts with "OK". A missing line throws and is reported as
            // failure by the catch.
            int serverResponseCode = conn.getResponseCode();  
			if (serverResponseCode == 200) {
				// read server response
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String myString = reader.readLine();

				if (myString.indexOf("OK") == 0) {

					File f = new File(filename);
					if (f.exists()) {
						// Deleting the uploaded file means a retry needs a new capture.
						f.delete();
					}

					handler.sendEmptyMessage(2);

				} else {
					handler.sendEmptyMessage(-1);
				}
				conn.disconnect();

			} else {
				handler.sendEmptyMessage(-1);
			} 
        
            fileInputStream.close();   
            outputStream.flush();   
            outputStream.close();   


        } catch (Exception ex){
     	   // Any exception, including a bad URL, I/O failure or a null response line, ends in
     	   // message -1.
     	   Log.v("上传失败", ex+"");
        	
     	   handler.sendEmptyMessage(-1);
           
        }
	}	

	/**
	 * Bound to the main looper so the upload thread's messages touch the dialog and finish the
	 * activity on the UI thread. Codes: 0 shows the dialog, 1 updates progress, 2 reports success
	 * and -1 reports failure.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {  
	  @Override  
	  public void handleMessage(Message msg) {  
	     if (!Thread.currentThread().isInterrupted()) {  
	        switch (msg.what) {  
	           case 0:  
	              mpDialog.show();
	              break;  
	           case 1:  
	              // 设置进度条
	        	   mpDialog.setProgress(progress);  
	              break;  
	           case 2:
	           	  mpDialog.setMessage("图片上传成功");
	              mpDialog.dismiss();
				  // The caller gets RESULT_OK with the original `info` under "img".
				  Intent intent = new Intent();
				  intent.putExtra("img", info);
				  setResult(RESULT_OK, intent);
	              finish();
	              break;  
	           case -1:  
	              // 上传失败
	        	  showDialog("图片上传失败");
	              mpDialog.dismiss();
	              break;  
	        }  
	     }  
	     super.handleMessage(msg);  
	  }  
	};  
	
	/**
	 * Confirms abandoning the upload; confirming finishes without setting a result, and cancel
	 * only closes the dialog.
	 */
	private View.OnClickListener returnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			//创建退出对话框
			new AlertDialog.Builder(CameraActivity.this).setTitle("提示")
			.setMessage("确定放弃上传?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();

		}
	};
	
	/**
	 * Takes a View so it can serve as a click handler; it closes without setting a result.
	 */
	public void backmain(View v){
		finish();
	}
}

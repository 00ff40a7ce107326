/*
 * Shows the signed-in user's own listings in a pull-to-refresh list and lets the user act on each
 * one from a bottom popup menu. Every network call runs on a new background thread. That thread
 * posts a numeric code to myhandler, which then changes views and lists on the UI thread. List
 * requests go to Config.getusermsg, and getjson parses each reply into add_list; the handler then
 * copies add_list into msg_list, the list the adapter shows. Per-item actions post to
 * Config.sendmsginfo with t set to "sx", "yq" or "del", and a successful action triggers onRefresh
 * to reload the list.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.utils.UsermsgAdapter;
import com.seltevik.widget.PullDownView;
import com.seltevik.widget.PullDownView.OnPullDownListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsermsgActivity extends Activity implements OnPullDownListener, OnItemClickListener{
    private PullDownView mPullDownView;
    private ListView mListView;
    private RelativeLayout nonet;
    private RelativeLayout load;
    private Vibrator mVibrator01; 
    /**
     * Backing list of mAdapter. Only myhandler changes it, so the adapter is always notified on
     * the UI thread.
     */
    List<Map<String, String>> msg_list = new ArrayList<Map<String,String>>();
    /**
     * Worker threads clear and fill this list, and the handler copies it into msg_list. The
     * synchronized wrapper makes each single call thread-safe, because both threads touch the
     * list.
     */
    List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String,String>>());
    UsermsgAdapter mAdapter;
    ImageLoader imageLoader;
    String u_point,u_username,u_uid,u_img;
    String cityname,cityid,imei;
    /**
     * Paging offset sent as "num" by onMore. It starts at 0, is set to 30 after a full load or
     * refresh, and grows by 30 after each non-empty page.
     */
    int num;
	ConfigCache txtfileCache ;
    /**
     * Kept in a field so that each menu button's listener can dismiss the popup that opened it.
     */
    private PopupWindow popupWindow;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermsg);
        nonet = (RelativeLayout)findViewById(R.id.msgnonet);
        load = (RelativeLayout)findViewById(R.id.msgloading);
        imageLoader = new ImageLoader(this);
        SharedPreferences userpreferences = getSharedPreferences("user", MODE_PRIVATE);
        // If nothing is stored, " " is the default, and every request then sends that value as
        // uid.
        u_uid = userpreferences.getString("uid", " ");
        u_username = userpreferences.getString("username", " ");
        u_img = userpreferences.getString("img", " ");
        
		mPullDownView = (PullDownView) findViewById(R.id.msg_pull_down_view);
		// The activity is both the refresh and the load-more listener, so pulling calls onRefresh
		// and reaching the end calls onMore.
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
        mListView.setOnItemClickListener(this);
		// The adapter keeps msg_list itself, which is why the handler changes that list in place
		// and never replaces it.
		mAdapter = new UsermsgAdapter(this, msg_list);
		mListView.setAdapter(mAdapter);
		
		// 设置是否自动加载
		mPullDownView.enableAutoFetchMore(true, 1);
		// Must exist before getmsginfo starts, because loadData writes a successful reply into
		// this cache.
		txtfileCache = new ConfigCache(this);
		getmsginfo();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row layout must carry the item id in a TextView with id mid. The popup actions all
        // key on that text.
        TextView m = (TextView)view.findViewById(R.id.mid);
        String mid = m.getText().toString();
        popmenu(view,mid);
    }

	public void getrefrsh(View v)
    {
		    // Takes a View, the signature Android needs for a layout click handler. It repeats the
		    // first full load.
		    getmsginfo();  
    }
	
	
	
    /**获取内容*/
    private Handler myhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	if(Thread.currentThread().isInterrupted())
        		return;
    		 // Codes 0 to 6 report success or state changes, and negative codes report failures. A
    		 // label such as 0-2 is just the constant -2.
    		 switch (msg.what) {
    		 // Result of the first full load: both overlays are hidden and the list is replaced by
    		 // the new page.
    		 case 0:
    			nonet.setVisibility(View.GONE);
                load.setVisibility(View.GONE);
                msg_list.clear();
                msg_list.addAll(add_list);
                mAdapter.notifyDataSetChanged();
                mPullDownView.notifyDidLoad();
                // The next onMore asks for items from offset 30.
                num = 30;
    			break;
    		// Result of a pull-down refresh: the whole list is replaced, then the pull-down header
    		// is released with notifyDidRefresh.
    		case 1:
    			if(add_list == null){
    				 Toast.makeText(UsermsgActivity.this, "没有最新信息", Toast.LENGTH_SHORT).show();
    			}else{
    				msg_list.clear();
    				msg_list.addAll(0, add_list);
    			}
                mAdapter.notifyDataSetChanged();
                mPullDownView.notifyDidRefresh();
   			 	num = 30;
    			break;
    		case 2:
    			 // Appends the page fetched by onMore. An empty page leaves num alone, so the same
    			 // offset is asked for again next time.
    			 msg_list.addAll(add_list);
    			 mAdapter.notifyDataSetChanged();
            if(add_list.isEmpty()){
                Toast.makeText(UsermsgActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
            }else
   			 	num += 30;
            mPullDownView.notifyDidMore();
    			break;
    		// The "sx" action succeeded: the list is reloaded in the background and a notification
    		// sound plays.
    		case 3:
            	onRefresh();
            	playmsgmusic();
            Toast.makeText(UsermsgActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
            break;
    		// Shows the loading overlay and hides the no-network one.
    		case 4:
    			nonet.setVisibility(View.GONE);
                load.setVisibility(View.VISIBLE);
    			break;
    		case 5:
                onRefresh();
    			 Toast.makeText(UsermsgActivity.this, "延期成功", Toast.LENGTH_SHORT).show();
    			break;
    		case 6:
    			onRefresh();
    			 Toast.makeText(UsermsgActivity.this, "删除信息成功", Toast.LENGTH_SHORT).show();
    			break;
    		// Network failure on the first load: the no-network overlay replaces the loading
    		// overlay.
    		case 0-2:
                nonet.setVisibility(View.VISIBLE);
                load.setVisibility(View.GONE);
            	Toast.makeText(UsermsgActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
            	 mPullDownView.notifyDidLoad();
        		break;
            // An empty or unparsable reply on the first load, with the loading overlay hidden.
            case 0-1:
                load.setVisibility(View.GONE);
                Toast.makeText(UsermsgActivity.this, "无数据", Toast.LENGTH_SHORT).show();
                 mPullDownView.notifyDidLoad();
        		break;
    		case 0-3:
    			Toast.makeText(UsermsgActivity.this, "刷新数据失败", Toast.LENGTH_SHORT).show();
    			mPullDownView.notifyDidRefresh();
        		break;
    		case 0-4:
    			Toast.makeText(UsermsgActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
    			 mPullDownView.notifyDidRefresh();
            	break;
    		case 0-5:
            	Toast.makeText(UsermsgActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
            	mPullDownView.notifyDidMore();
            	break;
    		case 0-6:
            	Toast.makeText(UsermsgActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
            	mPullDownView.notifyDidMore();
            	break;
            case 0-7:
            	Toast.makeText(UsermsgActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
            	break;
    		// Posted when an "sx" reply starts with "ad". The toast text reports a time limit on
    		// refreshing.
    		case 0-9:
    			Toast.makeText(UsermsgActivity.this, "12小时只能刷新一次", Toast.LENGTH_SHORT).show();
    			 break;
    		case 0-8:
    			Toast.makeText(UsermsgActivity.this, "延期失败", Toast.LENGTH_SHORT).show();
    			break;
    		case 0-10:
    			Toast.makeText(UsermsgActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
    			break;
    		}
    		 
            super.handleMessage(msg);
        }
    };
    /**
     * Blocking first load, called only from getmsginfo's worker thread. It ends by posting 0, -1
     * or -2.
     */
    private void loadData()
    {
	      	Map<String,String> map = new HashMap<String,String>();
			map.put("m_auth", "zlp");
			map.put("t", "user");
			map.put("uid", u_uid);
			// Cleared before the request so that getjson appends only this reply's items.
			add_list.clear();
			try {
				String data = HttpUtil.postUrl(Config.getusermsg, map);
				Log.i("usermas",""+data);
				if (data != null) {
					if(getjson(data)){
						// Only a reply that parses is cached, keyed by uid, for example
						// "user_msg_42".
						txtfileCache.setUrlCache("user_msg_"+u_uid,data);
						myhandler.sendEmptyMessage(0);
					}else{
						myhandler.sendEmptyMessage(0-1);
					}
				}else{
					myhandler.sendEmptyMessage(0-1);
				}
			} catch (ClientProtocolException e) {
				 myhandler.sendEmptyMessage(0-2);
				   Log.i("indexlist",""+e.toString());
			} catch (IOException e) {
				 myhandler.sendEmptyMessage(0-2);
				   Log.i("indexlist",""+e.toString());
			}
    }
	
	
	
        @Override
        public void onRefresh() {
	    new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// A one-second pause before the request. If interrupted, the stack trace is
				// printed and the request still goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Map<String,String> map = new HashMap<String,String>();
			map.put("m_auth", "zlp");
			map.put("t", "user");
			map.put("uid", u_uid);
			add_list.clear();
			try {
                String data = HttpUtil.postUrl(Config.getusermsg, map);
                if (data != null) {
                    if(getjson(data)){
                        txtfileCache.setUrlCache("user_msg_"+u_uid,data);
                        myhandler.sendEmptyMessage(1);
                              
                    }else{
                    	myhandler.sendEmptyMessage(0-3);
                    }
                }else{
                	myhandler.sendEmptyMessage(0-3);
                }
            } catch (ClientProtocolException e) {
                myhandler.sendEmptyMessage(0-4);
                   Log.i("indexlist",""+e.toString());
            } catch (IOException e) {
                myhandler.sendEmptyMessage(0-4);
                   Log.i("indexlist",""+e.toString());
            }
		}
	    }).start();
        }

        @Override
        public void onMore() {
	    new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
           	Map<String,String> map = new HashMap<String,String>();
		    	 map.put("m_auth", "zlp");
                 map.put("t", "user");
                 map.put("uid", u_uid);
		    	 // Sends the current offset, for example "30" after the first load.
		    	 map.put("num", num+"");
		    	 add_list.clear();
		    	 try {
					String data = HttpUtil.postUrl(Config.getusermsg, map);
                    Log.i("pl",""+data);
                    if (data != null) {
						if(getjson(data)){
                            myhandler.sendEmptyMessage(2);
                        }else{
                        	 myhandler.sendEmptyMessage(0-5);
                        }
                    }else{
                   	 	myhandler.sendEmptyMessage(0-5);
                    }
		    	 } catch (ClientProtocolException e) {
                    myhandler.sendEmptyMessage(0-6);
                    Log.i("getpl",""+e.toString());
		    	 } catch (IOException e) {
                     myhandler.sendEmptyMessage(0-6);
                    Log.i("getpl",""+e.toString());
		    	 }
		     }
	    }).start();

         }
        

		/**
		 * 获取网络信息的方法
		 */
		public void getmsginfo()
		{
			 // Runs loadData off the UI thread, because the HTTP call blocks.
			 new Thread(){
			    	public void run(){
			    		loadData();
			    		}
		    }.start();
		}
		
 	    /**
 	     * Parses a JSON array reply and appends one map per object to add_list, then returns true.
 	     * An empty array also returns true and adds nothing.
 	     */
 	    public boolean getjson(String data){
			JSONArray listarray;
			try {
				listarray = new JSONArray(data);
				for(int t =0;t<listarray.length();t++)
				{	
					JSONObject items = listarray.getJSONObject(t);
						Map<String, String> mp = new HashMap<String,String>();
						// Each object must have all seven keys. If one is missing, the
						// JSONException makes the method return false, but items parsed before it
						// stay in add_list.
						mp.put("subject", items.getString("subject"));
						mp.put("classname", items.getString("classname"));
						mp.put("mid",items.getString("mid"));
						mp.put("sh", items.getString("sh"));
						mp.put("cityname", items.getString("cityname"));
						mp.put("time", items.getString("time"));
						mp.put("viewnum",items.getString("viewnum"));
						add_list.add(mp);
				}	
				return true;
			} catch (JSONException e) {
				Log.i("getmsg",""+e.toString()); 
			}
			return false; 
 	    }
 	   
 	     /**
 	      * Blocking "sx" request for one item, run by getsxmsg. A reply starting "ok" posts 3, a
 	      * reply starting "ad" posts -9, and anything else posts -7.
 	      */
 	     public void sxmsg(String cid){         	
 	    		  try{
 	    			 Map<String,String> map = new HashMap<String,String>();
 	    				map.put("m_auth", "zlp");
 	    				map.put("t", "sx");
 	    				map.put("uid", u_uid);
 	    				map.put("mid", cid);
									String data = HttpUtil.postUrl(Config.sendmsginfo,map);                  	
      	         Log.i("delpl",data);
      	         // indexOf equal to 0 means the reply begins with "ok". A null reply throws inside
      	         // this try and is reported as -7 by the catch.
      	         if(data.indexOf("ok")==0){
 	                 Log.i("zlpfs",data);
      	        	 myhandler.sendEmptyMessage(3);
 	                      }else if(data.indexOf("ad")==0){
                         myhandler.sendEmptyMessage(0-9);
                       }else{
 	                 myhandler.sendEmptyMessage(0-7);
 					   }	              	
 					  }catch(Exception e){
 	                Log.i("delpl",""+e);
 	                myhandler.sendEmptyMessage(0-7);
 					  }
 					
 			}	
 	       
 	    /**
 	     * Runs sxmsg on a new thread, because sxdialog calls it from the UI thread.
 	     */
 	    public void getsxmsg(String cid){
         	new Thread(){
 		    	public void run(){ 		    	
 		    		sxmsg(cid);
 		    		}
 	    }.start();       	  
 		     }	
 	     
 	     /**
 	      * Blocking "yq" request: a reply starting "ok" posts 5, which reloads the list, and
 	      * everything else, including exceptions, posts -8.
 	      */
 	     public void yqmsg(String cid){         	
 	    		  try{
 	    			 Map<String,String> map = new HashMap<String,String>();
 	    				map.put("m_auth", "zlp");
 	    				map.put("t", "yq");
 	    				map.put("uid", u_uid);
 	    				map.put("mid", cid);
									String data = HttpUtil.postUrl(Config.sendmsginfo,map);                  	
      	         Log.i("delpl",data);
      	         if(data.indexOf("ok")==0){
 	                 Log.i("zlpfs",data);
      	        	 myhandler.sendEmptyMessage(5);
 	                      }else{
 	                 myhandler.sendEmptyMessage(0-8);
 					   }	              	
 					  }catch(Exception e){
 	                Log.i("delpl",""+e);
 	                myhandler.sendEmptyMessage(0-8);
 					  }
 					
 			}	
 	   
 	    /**
 	     * Runs yqmsg off the UI thread. The popup's yq button calls it directly, with no
 	     * confirmation step.
 	     */
 	    public void getyqmsg(String cid){
         	new Thread(){
 		    	public void run(){ 		    	
 		    		yqmsg(cid);
 		    		}
 	    }.start();       	  
 		     }	
	    
	     /**
	      * Blocking "del" request: a reply starting "ok" posts 6, which reloads the list, and
	      * everything else posts -10.
	      */
	     public void delmsg(String cid){         	
	    		  try{
	    			 Map<String,String> map = new HashMap<String,String>();
	    				map.put("m_auth", "zlp");
	    				map.put("t", "del");
	    				map.put("uid", u_uid);
	    				map.put("mid", cid);
									String data = HttpUtil.postUrl(Config.sendmsginfo,map);                  	
     	         Log.i("delpl",data);
     	         if(data.indexOf("ok")==0){
	                 Log.i("zlpfs",data);
     	        	 myhandler.sendEmptyMessage(6);
	                      }else{
	                 myhandler.sendEmptyMessage(0-10);
					   }	              	
					  }catch(Exception e){
	                Log.i("delpl",""+e);
	                myhandler.sendEmptyMessage(0-10);
					  }
					
			}	
	       
	    /**
	     * Runs delmsg off the UI thread once the delete dialog has been confirmed.
	     */
	    public void getdelmsg(String cid){
        	new Thread(){
		    	public void run(){ 		    	
		    		delmsg(cid);
		    		}
	    }.start();       	  
		     }	
	    
		/**
		 * Confirmation before deletion. Only the positive button sends the request, and cancelling
		 * just closes the dialog.
		 */
		protected void dialog(String cid) {
			final String cids = cid;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认要删除该信息吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getdelmsg(cids);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
		
		/**
		 * Confirmation before the "sx" request. Its text warns that refreshing is allowed twice a
		 * day. The server's "ad" reply is handled separately as -9.
		 */
		protected void sxdialog(String cid) {
			final String cids = cid;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("刷新一天只能刷新2次,确认要刷新该信息吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getsxmsg(cids);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
    
	    /**   * 创建PopupWindow    */    
	     public void popmenu(View v,final String mid) {
	    	// 一个自定义的布局，作为显示的内容    
	    	 View views = ((LayoutInflater) getSystemService(  
	         Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_menu_msg, null);
	         WindowManager windowManager = (WindowManager) getSystemService(  
	                 Context.WINDOW_SERVICE);  
	         // The screen width is only used in the constructor below. The setWidth call that
	         // follows replaces it with FILL_PARENT.
	         int screenWidth = windowManager.getDefaultDisplay().getWidth(); 
	         Button ck = (Button) views.findViewById(R.id.btn_ck);
	         Button sx = (Button) views.findViewById(R.id.btn_sx);
	         Button yq = (Button) views.findViewById(R.id.btn_yq);
	         Button edit = (Button) views.findViewById(R.id.btn_edit);
	         Button del = (Button) views.findViewById(R.id.btn_del);
	         popupWindow = new PopupWindow(views, screenWidth,   
	                 400);         		
	         popupWindow.setWidth(LayoutParams.FILL_PARENT);  
	         popupWindow.setHeight(LayoutParams.WRAP_CONTENT); 
	         //获取焦点
	         popupWindow.setFocusable(true); 
	         //点击外部关闭
	         popupWindow.setOutsideTouchable(true);
	         // 这个是为了点击“返回Back”也能使其消失    
	         // 设置好参数之后再show    
	         popupWindow.setBackgroundDrawable(getResources()  
	                .getDrawable(R.drawable.pop_menu_bg));  
	         popupWindow.setAnimationStyle(R.style.AnimBottom);
	         // Anchored to the bottom centre of the window. The clicked row is used only to get a
	         // window token.
	         popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	    	 // Every button dismisses the popup first, so no menu stays open behind a dialog or a
	    	 // new activity.
	    	 del.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					dialog(mid);
				}
	        	 
	         });
	    	 ck.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
                            // Opens the item view and passes the id as the "cid" extra, prefixed
                            // with "" so that it is always a String.
                            Intent mainIntent = new Intent(UsermsgActivity.this, ShowActivity.class);  
                            mainIntent.putExtra("cid", ""+mid); 
                            UsermsgActivity.this.startActivity(mainIntent);
					}
		        	 
		         });
		    	 yq.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							getyqmsg(mid);
							
						}
			        	 
			         });
		    	 
		    	 edit.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							// The edit screen gets the same "cid" extra as the view screen.
							Intent mainIntent = new Intent(UsermsgActivity.this, EditActivity.class);  
                            mainIntent.putExtra("cid", ""+mid); 
                            UsermsgActivity.this.startActivity(mainIntent);
						}
			        	 
			         });
		    	 
		    	 sx.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							sxdialog(mid);
								
							}
				        	 
				         });
		    	
	     }
	     
		@Override
		protected void onDestroy() {
			super.onDestroy();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.show();
			dialog.dismiss();
		}
		/**
		 * Another handler that takes a View. It only closes this activity.
		 */
		public void getback(View v){
	    	finish();    	
	    }
		private void playmsgmusic() {
            // Creates a new player on each call. The completion listener releases it, so players
            // do not pile up across refreshes.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.msg);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
			}
	
}

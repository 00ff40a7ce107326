/*
 * Shows the comments of one message, given by the "mid" extra, in a pull-down list and lets the
 * user post a new comment. Worker threads do the first load (cache key "comment_"+mid, then
 * Config.comment), the refresh and the fetch-more. Each one parses into the staging list
 * comment_add_list and then signals myhandler. Only the handler, on the UI thread, copies staged
 * rows into comment_list, which backs mAdapter. The paging offset num is reset to 30 after a first
 * load or a refresh and grows by 30 per extra page. A successful post to Config.sendcomment
 * triggers a refresh.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.CommentAdapter;
import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.widget.PullDownView;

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

public class CommentActivity extends Activity implements PullDownView.OnPullDownListener,
        AdapterView.OnItemClickListener {

    ImageLoader imageLoader;
    private PullDownView mPullDownView;
    private ListView mListView;
    CommentAdapter mAdapter;
    private RelativeLayout nonet, load;
    TextView comemptyView;
    EditText pl_keyword;
    /**
     * Offset sent with each onMore request; it stays 0 until a first load or refresh succeeds.
     */
    int num;
    /**
     * User fields come from the "user" preferences and city fields from "city"; a single space is
     * the fallback when a key is absent.
     */
    String u_uid, u_username, u_img, mid, title, cityid, cityname,
            imei, u_point;
    ConfigCache txtfileCache;
    /**
     * Backs mAdapter and is changed only inside myhandler, on the UI thread.
     */
    List<Map<String, String>> comment_list = new ArrayList<Map<String, String>>();
    /**
     * Staging buffer written by worker threads and read by the handler; it is cleared at the start
     * of each fetch, so it holds only the latest response's rows.
     */
    List<Map<String, String>> comment_add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        mid = getIntent().getStringExtra("mid");
        title = getIntent().getStringExtra("title");
        pl_keyword = (EditText) findViewById(R.id.pl_keyword);
        nonet = (RelativeLayout) findViewById(R.id.cnonet);
        load = (RelativeLayout) findViewById(R.id.cloading);
        comemptyView = (TextView) findViewById(R.id.comempty);
        SharedPreferences userpreferences = getSharedPreferences("user", MODE_PRIVATE);
        u_uid = userpreferences.getString("uid", " ");
        u_username = userpreferences.getString("username", " ");
        u_img = userpreferences.getString("img", " ");

        SharedPreferences citypreferences = getSharedPreferences("city", MODE_PRIVATE);
        cityid = citypreferences.getString("cityid", " ");
        cityname = citypreferences.getString("cityname", " ");

        mPullDownView = (PullDownView) findViewById(R.id.comment_pull_down_view);
        mPullDownView.setOnPullDownListener(this);
        mListView = mPullDownView.getListView();
        mAdapter = new CommentAdapter(CommentActivity.this, comment_list);
        mListView.setAdapter(mAdapter);
        mPullDownView.enableAutoFetchMore(true, 1);

        txtfileCache = new ConfigCache(this);

        // 加载消息的详细信息
        getmsginfo();

    }

    public void getmsginfo() {
        new Thread() {

            @Override
            public void run() {
                try {
                    // The cache key includes mid, so each message keeps its own cached copy.
                    String cacheConfigString = txtfileCache.getUrlCache("comment_"
                            + mid, 20);
                    if (cacheConfigString != null) {
                        // Cleared before parsing so rows from an earlier fetch are not merged into
                        // this result.
                        comment_add_list.clear();
                        if (getjson(cacheConfigString)) {
                            myhandler.sendEmptyMessage(0);
                        } else {
                            myhandler.sendEmptyMessage(-1);
                        }
                    } else {
                        // A null from the cache, or any exception while reading it, falls back to
                        // a network load.
                        loadData();
                    }
                } catch (Exception e) {
                    loadData();
                    Log.i("缓存文件", "" + e.toString());
                    e.printStackTrace();
                }

            }

        }.start();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // The text of T3 is compared with "AD". On a match, the text of T2 opens as a URL in
        // WebActivity with type "web"; otherwise T3's text goes to ShowActivity as cid.
        TextView c = (TextView) view.findViewById(R.id.T3);
        String cid = c.getText().toString();

        TextView u = (TextView) view.findViewById(R.id.T2);
        String url = u.getText().toString();

        if (cid.equals("AD")) {
            Intent mainIntent = new Intent(CommentActivity.this,
                    WebActivity.class);
            mainIntent.putExtra("url", "" + url);
            mainIntent.putExtra("type", "web");
            CommentActivity.this.startActivity(mainIntent);

        } else {

            Intent mainIntent = new Intent(CommentActivity.this,
                    ShowActivity.class);
            mainIntent.putExtra("cid", "" + cid);
            CommentActivity.this.startActivity(mainIntent);
        }

    }

    // 首次向网络获取评论信息
    private void loadData() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("m_auth", "zlp");
        map.put("t", "comment");
        map.put("mid", mid);
        // Cleared before the request so only this response's rows end up staged.
        comment_add_list.clear();

        try {
            String data = HttpUtil.postUrl(Config.comment,
                    map);
            if (data != null) {

                if (getjson(data)) {
                    // Only a response that parses is cached, and it is written before the UI is
                    // told to show it.
                    txtfileCache.setUrlCache("comment_" + mid, data);
                    myhandler.sendEmptyMessage(0);
                } else {
                    // An unparsable or null response is reported as -1, which the handler shows as
                    // an empty comment list.
                    myhandler.sendEmptyMessage(-1);
                }
            } else {
                myhandler.sendEmptyMessage(-1);
            }

        } catch (ClientProtocolException e) {
            myhandler.sendEmptyMessage(-2);
            Log.i("indexlist", "" + e.toString());

        } catch (IOException e) {
            myhandler.sendEmptyMessage(-2);
            Log.i("indexlist", "" + e.toString());
        }
    }

    @Override
    public void onRefresh() {
        // 刷新最新评论信息
        new Thread(new Runnable() {

            public void run() {
                try {
                    // The one-second pause runs before the request; an interrupt only cuts it
                    // short, and the fetch still proceeds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("m_auth", "zlp");
                map.put("t", "comment");
                map.put("mid", mid);
                comment_add_list.clear();
                try {
                    String data = HttpUtil.postUrl(Config.comment,
                            map);
                    if (data != null) {

                        if (getjson(data)) {
                            txtfileCache
                                    .setUrlCache("comment_" + mid, data);
                            // Refresh uses its own codes (1, -3, -4) so the handler ends the
                            // refresh indicator rather than the initial-load one.
                            myhandler.sendEmptyMessage(1);

                        } else {
                            myhandler.sendEmptyMessage(-3);
                        }
                    } else {
                        myhandler.sendEmptyMessage(-3);
                    }

                } catch (ClientProtocolException e) {

                    myhandler.sendEmptyMessage(-4);
                    Log.i("indexlist", "" + e.toString());

                } catch (IOException e) {
                    myhandler.sendEmptyMessage(-4);
                    Log.i("indexlist", "" + e.toString());
                }
            }
        }).start();

    }

    @Override
    public void onMore() {
        // 刷新更多
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Map map = new HashMap<String, String>();
                map.put("m_auth", "zlp");
                map.put("t", "comment");
                // num is the offset already shown; for example, after a first load it is 30, so
                // this request sends 30 and, on success, the handler raises it to 60.
                map.put("num", "" + num);
                map.put("mid", mid);

                comment_add_list.clear();

                try {
                    String data = HttpUtil.postUrl(Config.comment,
                            map);
                    Log.i("首页获取更多", "" + data);

                    if (data != null) {

                        // An empty JSON array still parses, so it arrives as code 2 with no rows;
                        // the handler then shows its no-more message.
                        if (getjson(data)) {

                            myhandler.sendEmptyMessage(2);

                        } else {
                            myhandler.sendEmptyMessage(-5);
                        }
                    } else {
                        myhandler.sendEmptyMessage(-5);
                    }

                } catch (ClientProtocolException e) {

                    myhandler.sendEmptyMessage(-6);
                    Log.i("indexlist", "" + e.toString());

                } catch (IOException e) {

                    myhandler.sendEmptyMessage(-6);
                    Log.i("indexlist", "" + e.toString());

                }

            }

        }).start();
    }

    /**
     * Each element needs time, cid, uid, content, author and authorid. A missing key or a
     * non-array response returns false, while elements parsed before it remain staged.
     */
    private boolean getjson(String data) {

        try {
            JSONArray listarray;
            listarray = new JSONArray(data);
            for (int t = 0; t < listarray.length(); t++) {
                JSONObject items = listarray.getJSONObject(t);
                Map<String, String> mp = new HashMap<String, String>();

                mp.put("time", items.getString("time"));
                mp.put("cid", items.getString("cid"));
                mp.put("uid", items.getString("uid"));
                mp.put("content", items.getString("content"));
                mp.put("author", items.getString("author"));
                mp.put("authorid", items.getString("authorid"));

                comment_add_list.add(mp);

            }
            return true;

        } catch (JSONException e) {
            Log.i("缓存文件", "" + e.toString());
            return false;

        }

    }

    /**
     * Created as a field on the UI thread, so all list and view changes below run there. Negative
     * codes are failures, and each one ends the matching PullDownView indicator: load (-1, -2),
     * refresh (-3, -4) and more (-5, -6); -7, a failed post, also calls notifyDidMore.
     */
    private Handler myhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case -7:
                    Toast.makeText(CommentActivity.this, "发送失败", 2000).show();
                    // 通知结束
                    mPullDownView.notifyDidMore();
                    break;
                case -6:
                    Toast.makeText(CommentActivity.this, "网络不给力",
                            2000).show();
                    mPullDownView.notifyDidMore();
                    break;
                case -5:
                    Toast.makeText(CommentActivity.this, "没有更多信息了", 2000).show();
                    mPullDownView.notifyDidMore();
                    break;
                case -4:
                    Toast.makeText(CommentActivity.this, "网络不给力",
                            2000).show();
                    mPullDownView.notifyDidRefresh();
                    break;
                case -3:
                    Toast.makeText(CommentActivity.this, "没有数据", 2000).show();
                    mPullDownView.notifyDidRefresh();
                    break;
                case -2:
                    // 网络不稳定或没网络
                    nonet.setVisibility(View.VISIBLE);
                    load.setVisibility(View.GONE);
                    Toast.makeText(CommentActivity.this, "网络不给力",
                            2000).show();
                    mPullDownView.notifyDidLoad();
                    break;
                case -1:
                    // 评论为空
                    comemptyView.setVisibility(View.VISIBLE);
                    Toast.makeText(CommentActivity.this, "当前没评论", 2000).show();
                    mPullDownView.notifyDidLoad();
                    break;
                case 0:
                    // 首次打开评论界面成功
                    nonet.setVisibility(View.GONE);
                    comemptyView.setVisibility(View.GONE);
                    // Replaces rather than appends, so a retry through getrefrsh never duplicates
                    // rows.
                    comment_list.clear();
                    comment_list.addAll(comment_add_list);
                    mAdapter.notifyDataSetChanged();
                    mPullDownView.notifyDidLoad();
                    // Resets the paging offset so the next onMore asks from the end of this first
                    // page.
                    num = 30;
                    break;
                case 1:
                    // 刷新最新评论信息成功
                    comemptyView.setVisibility(View.GONE);
                    if (comment_add_list == null) {
                        Toast.makeText(CommentActivity.this, "没有最新评论", 2000)
                                .show();
                    } else {

                        comment_list.clear();
                        // Refresh replaces the whole list with the newest rows and drops pages
                        // loaded through onMore, which is why num goes back to 30.
                        comment_list.addAll(0, comment_add_list);
                    }
                    // 更新数据仓库
                    mAdapter.notifyDataSetChanged();
                    mPullDownView.notifyDidRefresh();
                    num = 30;
                    break;
                case 2:
                    comemptyView.setVisibility(View.GONE);
                    // Appends to the end; num still grows by 30 even when the page came back
                    // empty.
                    comment_list.addAll(comment_add_list);
                    // 更新数据仓库
                    mAdapter.notifyDataSetChanged();
                    if (comment_add_list.isEmpty()) {
                        Toast.makeText(CommentActivity.this, "没有更多信息了", 2000)
                                .show();
                    }
                    mPullDownView.notifyDidMore();
                    num += 30;
                    break;
                case 3:
                    // A successful post reloads the list so the new comment appears, then clears
                    // the input and plays the notification sound.
                    onRefresh();
                    pl_keyword.setText("");
                    playmsgmusic();
                    break;
                case 4:

                    // Shows the loading view and hides the no-network and empty views.
                    nonet.setVisibility(View.GONE);
                    load.setVisibility(View.VISIBLE);
                    comemptyView.setVisibility(View.GONE);
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    protected void CloseSoftInput(View view) {
        // 得到InputMethodManager的实例
        if (null != view && null != view.getWindowToken()) {
            // The null checks test the view passed in, but the token used comes from the current
            // focus; send passes getCurrentFocus() as that view, so the two match.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 发送评论
    public void sendcomment(String content) {
        try {

            Map<String, String> map = new HashMap<String, String>();
            map.put("m_auth", "zlp");
            map.put("username", u_username);
            map.put("uid", u_uid);
            map.put("mid", mid);
            map.put("content", content);
            map.put("city", cityid);
            map.put("subject", title);

            // m_auth, the user's name and id, the message id, the text, the city id and the
            // message title are posted together.
            String data = HttpUtil.postUrl(
                    Config.sendcomment, map);
            // Success means the response starts with "ok". A null response throws here and, like
            // any other exception, is reported as -7.
            if (data.indexOf("ok") == 0) {
                Log.i("zlpfs", data);
                myhandler.sendEmptyMessage(3);

            } else {
                myhandler.sendEmptyMessage(-7);
            }

        } catch (Exception e) {
            Log.i("zlfsp", "" + e);
            myhandler.sendEmptyMessage(-7);
        }
    }

    public void send(View v) {
        // Declared final so the worker thread can capture it; the text is read on the UI thread
        // before that thread starts.
        final String pl = pl_keyword.getText().toString();
        // Only the exactly empty string is rejected; input made only of spaces is sent.
        if (!pl.equals("")) {
            CloseSoftInput(getCurrentFocus());
            // 提交评论
            new Thread() {
                public void run() {
                    sendcomment(pl);
                }
            }.start();
        } else {
            Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void playmsgmusic() {
        MediaPlayer mp = MediaPlayer.create(CommentActivity.this, R.raw.msg);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // Releasing on completion frees the player, since this method keeps no reference
                // to it afterwards.
                player.release();
            }
        });
        mp.start();
    }

    public void getback(View v) {

        finish();
    }

    public void getrefrsh(View v) {

        // A retry goes through getmsginfo, so a cache entry it still accepts is used before the
        // network.
        getmsginfo();
    }

}

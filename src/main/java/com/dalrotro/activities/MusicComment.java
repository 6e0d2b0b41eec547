/*
 * Shows the comments posted on one music item for one user, as given by the "userid" and "musicid"
 * intent extras. onCreate binds the views and then starts getComment, which fetches JSON on a
 * background thread. The thread hands the response string to m_Handler as a GET_COMMENT_COMPLETE
 * message. onGetCommentComplete then parses it on the UI thread into a CommentListAdapter, sorts
 * it and sets it on the list.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrotro.adapters.CommentListAdapter;
import com.dalrotro.contexts.CommentContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicComment extends Activity{
    /**
     * Message code sent by the fetch thread and matched in m_Handler.
     */
    public final static int GET_COMMENT_COMPLETE = 1; //获取评论完成

    ListView m_listview = null; //评论列表
    ImageView m_btnBack = null;
	int m_userid; //用户ID
	int m_musicid; //音乐ID

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch views; the fetch thread only posts to it.
	 */
	private Handler m_Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

        	switch(msg.what){
	        	case GET_COMMENT_COMPLETE: //获取音乐评论完成
	        		onGetCommentComplete(msg.obj);
	        		break;
        }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Flash.openActivities.add(this);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.musiccommentactivity);

	    Intent intent = getIntent();
	    // A missing extra gives 0 for either id, and that 0 is sent to the server unchanged.
	    m_userid = intent.getIntExtra("userid", 0);
	    m_musicid = intent.getIntExtra("musicid", 0);

	    // initView must run first, because setListener and the handler callback use the views it
	    // looks up.
	    initView();
	    setListener();
	    setData();
	}

	/**
	 * 获得用户评论完毕
	 * @param obj 服务器返回的参数体
	 */
	protected void onGetCommentComplete(Object obj){
		// obj is the raw, non-empty JSON text from getComment.
		String strResult = (String)obj;
        CommentListAdapter mlAdapter = new CommentListAdapter(this);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");

		JSONObject jsonObj;
        JSONArray jsonObjs;
        try {
            jsonObj = new JSONObject(strResult);
            // Expects an object holding a "usercomment" array whose entries each carry "username",
            // "comment" and "buildtime". A missing key or a bad number jumps to the catch, and the
            // entries already added are kept.
            jsonObjs = jsonObj.getJSONArray("usercomment");
            for (int i = 0; i < jsonObjs.length(); i++)
			{
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				CommentContext context = new CommentContext();
				context.userName = jsonObject.getString("username");
				context.message = jsonObject.getString("comment");
				context.buildtime = jsonObject.getString("buildtime");
				// buildtime arrives as seconds since the epoch; dbuildtime keeps the number.
				// Example: "60" becomes 60000 ms, which formats as "1970/01/01 00:01" in UTC, or
				// shifted by the device time zone. A fractional value passes parseDouble but makes
				// parseLong throw.
				context.dbuildtime = Double.parseDouble(context.buildtime);
				Date dt = new Date();
				dt.setTime(Long.parseLong(context.buildtime) * 1000L);
				context.buildtime = sdf.format(dt);
				
				mlAdapter.addData(context);
			}
         } catch (Exception e) {
             e.printStackTrace();
         }

        // Runs even after a parse failure, so the list always shows whatever was parsed, possibly
        // nothing.
        m_listview.setAdapter(mlAdapter);
        mlAdapter.sortData();

        // Zero rows, whether from an empty array or a failure before the first entry, switches the
        // list to the empty-comment text.
        if(mlAdapter.getCount() == 0){
        	UIUtil.setEmptyView(this, m_listview, R.string.empty_comment_list);
        }
	}

    private void setListener(){
    	m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
    }

	private void setData(){
		getComment();
	}

	private void initView(){
		m_listview = (ListView) findViewById(R.id.musiccomment_list);
		m_btnBack = (ImageView) findViewById(R.id.musiccomment_btnback);
	}

	/**
	 * 获取指定用户对指定音乐的评论
	 */
	private void getComment(){
		// Converted on the UI thread before the thread starts so the Runnable captures fixed
		// strings.
		final String musicid = String.valueOf(m_musicid);
		final String touserid = String.valueOf(m_userid);

		new Thread(new Runnable() {
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "touserid";
				keys[1] = "musicid";
				vals[0] = touserid;
				vals[1] = musicid;

				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/app/web/get_user_comment.php", keys, vals);
				// An empty response posts no message, so the list is left without an adapter or
				// empty view.
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_COMMENT_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
}

/*
 * Searches singers or KTV rooms by a name given in the "where" extra and shows the results page by
 * page in a list. onCreate calls doFindUser, whose worker thread sends the name and m_currentPage
 * to the same username endpoint for both types and returns the JSON reply through m_Handler to the
 * matching completion method on the main thread. Those methods create the FindUserListAdapter on
 * first use, append each page's rows and hide the footer again. onScrollStateChanged fetches the
 * next page when the list settles on its last row, using the footer's visibility as an in-flight
 * guard and m_loadAllComplete to stop once an empty page arrives.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.adapters.FindUserListAdapter;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindUserByNameResult extends Activity implements OnScrollListener
{
    
    /**
     * Values of the "type" extra; both query the same endpoint and differ only in the reply code
     * and the completion method.
     */
    public final static int FIND_USER = 1;
    public final static int FIND_KTV = 2;
    
    public static final int GET_MUSIC_COMPLETE = 100;

    private int m_type;
    /**
     * Search text from the "where" extra, sent unchanged as the "username" parameter on every page
     * request.
     */
    private String m_where;
    
    private ImageView m_btnBack;
    private ListView m_listview;
    private TextView m_tvTitle;
    
    private View m_loadMoreView = null;

    // 分页
    private int m_currentPage = 0;
    
    private ProgressBar m_ProgressBar;
    private Dialog m_Dialog;

    private final static int WEB_FIND_USER_COMPLETE = 10;
    private final static int WEB_FIND_KTV_COMPLETE = 11;

    /**
     * Bound to the main thread's Looper because the activity is built there, so replies from the
     * worker thread are handled where views may be changed; unknown codes are ignored.
     */
    private Handler m_Handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case WEB_FIND_USER_COMPLETE:
                onFindUserComplete((String) msg.obj);
                break;
            case WEB_FIND_KTV_COMPLETE:
                onFindKTVComplete((String) msg.obj);    
                break;
            }
        }
    };


    private FindUserListAdapter m_mlAdapter = null;

    private int m_visibleLastIndex = 0;

    /**
     * Set once a page comes back with no rows; it stops further paging in onScrollStateChanged.
     */
    private boolean m_loadAllComplete = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Flash.openActivities.add(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.finduserresult);
        
        // getStringExtra gives null when the extra is absent; the type defaults to 0, which
        // matches neither search type.
        m_where = getIntent().getStringExtra("where");
        m_type = getIntent().getIntExtra("type", 0);
        
        initView();
        setListener();
        
        setData();
    }

    protected void onFindKTVComplete(String strResult)
    {

        System.out.println(strResult);
        // INVISIBLE is not VISIBLE, so this releases the paging guard in onScrollStateChanged
        // while the footer keeps its space in the list.
        m_loadMoreView.setVisibility(View.INVISIBLE);
        
        // Unlike the user path, no click listener is attached to the adapter here.
        if (m_listview.getAdapter() == null)
        {
            m_mlAdapter = new FindUserListAdapter(this);
            m_listview.setAdapter(m_mlAdapter);
        }
        
        // Parse errors are logged and fall through to the refresh below, so rows added before the
        // failing entry stay.
        try
        {
            JSONObject jsonObj = new JSONObject(strResult);
            JSONArray jsonObjs = jsonObj.getJSONArray("userlist");
            
            // An empty page ends paging; the not-found text appears only if no earlier page added
            // rows, and the method returns without refreshing the adapter.
            if (jsonObjs.length() == 0)
            {
                m_loadAllComplete = true;
                
                if (m_mlAdapter.getCount() == 0)
                {
                    UIUtil.setEmptyView(this, m_listview, R.string.empty_notfoundktv);
                }
                
                return;
            }
            
            for (int i = 0; i < jsonObjs.length(); i++)
            {
                JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
                String username = jsonObject.getString("username");
                int userid = jsonObject.getInt("userid");
                UserContext uc = new UserContext();
                uc.nickname = username;
                uc.userid = userid;
                m_mlAdapter.addData(uc);
            }
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        m_mlAdapter.notifyDataSetChanged();
        
        if (m_mlAdapter.getCount() == 0)
        {
            UIUtil.setEmptyView(this, m_listview, R.string.empty_notfoundktv);
        }
    }

    /**
     * Runs through m_Handler for each page of user results; the click listener is attached only
     * when the adapter is first created.
     */
    protected void onFindUserComplete(String strResult)
    {

        System.out.println(strResult);
        m_loadMoreView.setVisibility(View.INVISIBLE);
        
        if (m_listview.getAdapter() == null)
        {
            m_mlAdapter = new FindUserListAdapter(this);
            m_listview.setAdapter(m_mlAdapter);
            m_mlAdapter.setOnListViewClick(onUserClick);
        }
        
        try
        {
            JSONObject jsonObj = new JSONObject(strResult);
            JSONArray jsonObjs = jsonObj.getJSONArray("userlist");
            
            // An empty page marks the end: with rows already shown a short no-more-data message
            // appears, and with none the not-found text is shown.
            if (jsonObjs.length() == 0)
            {
                m_loadAllComplete = true;
                
                if (m_mlAdapter.getCount() > 0)
                {
                    UIUtil.showMessageDialog(getApplicationContext(),
                            getLayoutInflater(), R.string.not_more_data,
                            Toast.LENGTH_SHORT);
                }
                else
                {
                    UIUtil.setEmptyView(this, m_listview, R.string.empty_notfounduser);
                }
                
                
                // no more data
                
                return;
            }
            
            // Each row keeps only name and id; rows from later pages are appended after earlier
            // ones.
            for (int i = 0; i < jsonObjs.length(); i++)
            {
                JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
                String username = jsonObject.getString("username");
                int userid = jsonObject.getInt("userid");
                UserContext uc = new UserContext();
                uc.nickname = username;
                uc.userid = userid;
                m_mlAdapter.addData(uc);
            }
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        m_mlAdapter.notifyDataSetChanged();
        
        // Also reached when the first page failed to parse and the adapter stayed empty.
        if (m_mlAdapter.getCount() == 0)
        {
            UIUtil.setEmptyView(this, m_listview, R.string.empty_notfounduser);
        }
    }

    
    private void initView()
    {
        m_btnBack = (ImageView) findViewById(R.id.finduser_btnback);
        m_listview = (ListView) findViewById(R.id.finduser_list);
        m_tvTitle = (TextView)findViewById(R.id.finduser_title);

        // The footer is added before any adapter is set, so ListView wraps the adapter and
        // getAdapter().getCount() includes this extra row.
        m_loadMoreView = getLayoutInflater().inflate(R.layout.loadingview, null);
        m_listview.addFooterView(m_loadMoreView);
        m_loadMoreView.setVisibility(View.GONE);
    }

    private void setListener()
    {
        m_listview.setOnScrollListener(this);
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setData()
    {
        setUserData();

        if (m_type == FIND_USER)
            m_tvTitle.setText("周边歌手");
        else if (m_type == FIND_KTV)
            m_tvTitle.setText("周边KTV");
    }

    /** 加载用户列表 */
    private void doFindUser(final int find)
    {
        String url = null;
        int type = 0;
        // Both search types use the same username endpoint; the type only picks the reply code,
        // and any other value leaves url null and the code 0, which the handler ignores.
        if (find == FIND_USER)
        {
            url = "http://203.0.113.1/kcity/web/get_user_by_username.php";
            type = WEB_FIND_USER_COMPLETE;
        } else if (find == FIND_KTV)
        {
            url = "http://203.0.113.1/kcity/web/get_user_by_username.php";
            type = WEB_FIND_KTV_COMPLETE;
        }

        final String queryUrl = url;
        final int what = type;
        // m_currentPage is read when the thread runs, so the request carries the page number
        // current at that moment.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                String keys[] = new String[2];
                String vals[] = new String[2];
                keys[0] = "username";
                keys[1] = "pageid";
                vals[0] = m_where;
                vals[1] = String.valueOf(m_currentPage);

                String jsonString = NetUtil.getJSONStringByParams(queryUrl, keys, vals);
                Message msg = m_Handler.obtainMessage();
                msg.what = what;
                msg.obj = jsonString;

                m_Handler.sendMessage(msg);
            }
        }).start();
    }

    private void setUserData()
    {
        doFindUser(m_type);
    }

    /**
     * Example: first visible row 12 with 9 rows on screen gives 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // 计算末项索引
        m_visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

        // 末项自适应
        int itemsLastIndex = m_listview.getAdapter().getCount() - 1;
        // With 20 rows plus the footer the wrapped count is 21 and the last index 20; when
        // scrolling stops at index 20, paging has not ended and the footer is hidden, the footer
        // is shown, the page goes from 0 to 1 and the next page is requested, and the shown footer
        // blocks repeat requests until a reply hides it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && m_visibleLastIndex == itemsLastIndex && !m_loadAllComplete
                && m_loadMoreView.getVisibility() != View.VISIBLE)
        {
            System.out.println("load more data");
            m_loadMoreView.setVisibility(View.VISIBLE);
            m_currentPage++;
            setUserData();
        }
    }
    
    /**
     * Button and image clicks do the same thing, opening the profile page with the row's
     * UserContext as a Parcelable extra; every click is reported as handled.
     */
    OnListViewClick onUserClick = new OnListViewClick()
    {

        @Override
        public boolean OnListViewItemClick(Object object, int type)
        {
            
            boolean bHandle = false;
            UserContext uc = (UserContext)object;
            if (type == FindUserListAdapter.BUTTON_CLICK)
            {
                Intent intent = new Intent(getApplicationContext(), UserHome.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.dalrotro.activities.UserHome", uc);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
            else if (type == FindUserListAdapter.IMAGE_CLICK)
            {
                Intent intent = new Intent(getApplicationContext(), UserHome.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.dalrotro.activities.UserHome", uc);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
            
            bHandle = true;
            return bHandle;
        }
    };
}

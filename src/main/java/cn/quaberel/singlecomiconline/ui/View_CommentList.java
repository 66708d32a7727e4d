/*
 * Shows one comic's comments inside an activity group, loads them page by page from the server and
 * lets the reader post a new one. onCreate reads the extras and requests page 1.
 * resultStringByHttpTask parses that reply into json_CommentList, and fillListView rebuilds the
 * layout with a send header, an optional "more" footer and the adapter. Scrolling near the end
 * raises page and requests the next page into the footer container, and isLoadNextPage holds back
 * further requests until that append reply arrives. A successful post is shown by inserting a
 * local Comment at the top rather than reloading.
 */
package cn.quaberel.singlecomiconline.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.jsonmodel.Json_CommentList;
import cn.quaberel.singlecomiconline.jsonmodel.Json_Common;
import cn.quaberel.singlecomiconline.model.Comment;
import cn.quaberel.singlecomiconline.util.Adapter_CommentList;
import cn.quaberel.singlecomiconline284.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class View_CommentList extends ActivityGroup_Base {
	
	Adapter_CommentList adapter;
	int comicId;
	int page;
	/**
	 * Page size sent to the server and used by the scroll threshold; a nonzero "pagesize" extra
	 * replaces this default.
	 */
	int pageSize=30;
	int orderBy;
	public Json_CommentList json_CommentList;
	/**
	 * Set when a next-page request is sent and cleared when its reply is appended, so repeated
	 * scroll events send only one request at a time.
	 */
	boolean isLoadNextPage = false;	
	View headerView,footerView;
	ListView listView;
	EditText et_Content;
	TextView tv_Content;

	@Override
    public void onCreate(Bundle savedInstanceState) {	
       super.onCreate(savedInstanceState);
       loadView(this, R.layout.view_commentlist);
       init();       
       getServerData("commentlist",CONTAINER_FILL,null);
    }
	
	public void init(){
		Bundle bundle=this.getIntent().getExtras();
        // getExtras() is dereferenced directly, so the extras must be present; a missing or zero
        // comicid becomes -1.
        comicId=bundle.getInt("comicid")==0 ? -1:bundle.getInt("comicid");
        pageSize=bundle.getInt("pagesize")==0 ? pageSize:bundle.getInt("pagesize");
        // Only the scroll listener raises page after this, and only while page is below totalPage.
        page=1;		
	}
	
	@Override
	public void getServerData(String cmd, int containerId, Object params) {		
		if(cmd=="commentlist"){
			String url="http://api.comic.example/android30.aspx?cmd="+cmd+"&pagesize="+pageSize
					+"&comicid="+comicId+"&page="+page;
			new GetStringByHttpTask(this, cmd, containerId,null, params).execute(url);
		}else if(cmd=="commentadd"){
			String url="http://api.comic.example/android30.aspx?cmd="+cmd+"&comicid="+comicId
					+"&content="+URLEncoder.encode((String)params);
			new GetStringByHttpTask(this, cmd, containerId,"正在发表...", params).execute(url);
		}
	}
	
	@Override
	public void resultStringByHttpTask(String cmd, int containerId,
			String resultString,Object params) {		
		try{
			// containerId tells the replies apart: CONTAINER_FILL is the first load, which builds
			// the whole list; the footer container id is a next-page append; commentadd uses
			// CONTAINER_PROGRESSDIALOG.
			if(cmd == "commentlist" && containerId == CONTAINER_FILL){
				JSONObject jsonObjectAll = new JSONObject(resultString);					
				json_CommentList=new Json_CommentList(jsonObjectAll);					
				fillListView();	
			}else if(cmd=="commentlist" && containerId == R.id.ListViewFooterContainer){
				JSONObject jsonObjectAll = new JSONObject(resultString);	
				Json_CommentList tempJson=new Json_CommentList(jsonObjectAll);
				// The appended page is kept only when a first page already exists to extend.
				if(json_CommentList!=null){
					json_CommentList.arrCommentList.addAll(tempJson.arrCommentList);	
				}
				// The footer is removed and then added back only if more pages remain, e.g. with
				// totalPage 3, the reply for page 3 leaves no footer.
				listView.removeFooterView(footerView);
				adapter.notifyDataSetChanged();	
				addFooterView();
				isLoadNextPage = false;
			}else if(cmd=="commentadd"){
				JSONObject jsonObjectAll = new JSONObject(resultString);
				Json_Common jsonCommon=new Json_Common(jsonObjectAll); 
				if(jsonCommon.status){
					Comment model=new Comment();
					model.userId=0;
					model.userName="游客";
					model.comicId=comicId;
					model.content=(String)params;
					model.datetime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					
					// The new comment is built locally as a guest entry and put at index 0. The
					// send button only exists after fillListView, so json_CommentList is already
					// set when this runs.
					json_CommentList.arrCommentList.add(0, model);	
					adapter.notifyDataSetChanged();					
					et_Content.setText("");
					
				}	
			}
		}catch(JSONException ex){}
	}	
	
	private void setHeaderViewSend(){
		loadXmlToLinearLayout(this,R.id.ListViewHeaderContainer, R.layout.listview_item_commentlist_headerview_send, Gravity.CENTER);
		et_Content=(EditText)findViewById(R.id.et_Content);
		
		Button btn_Send=(Button)findViewById(R.id.btn_Send);
		btn_Send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!et_Content.getText().toString().equals("")){
					getServerData("commentadd",CONTAINER_PROGRESSDIALOG,et_Content.getText().toString());					
				}else{					
					Toast t=Toast.makeText(View_CommentList.this, "请填写评论内容.", Toast.LENGTH_SHORT);
					t.show();
				}
			}			
		});
	}

	private void addFooterView(){
		if(page<json_CommentList.totalPage){
			footerView = View.inflate(this, R.layout.listview_item_commentlist_footerview, null);
			footerView.setOnClickListener(null);					
			listView.addFooterView(footerView,null,true);
		}		
	}
	
	private void fillListView(){	
		// Reloading the layout yields a fresh ListView, so earlier headers, footers and listeners
		// are not carried over.
		loadView(this, R.layout.view_commentlist);				
		listView=(ListView)findViewById(R.id.lv_CommentList);
		
		headerView = View.inflate(this, R.layout.listview_item_commentlist_headerview, null);		
		listView.addHeaderView(headerView);
		setHeaderViewSend();		
			
		// Headers and footers are added before setAdapter, since older ListView versions reject
		// addHeaderView once an adapter is set.
		addFooterView();
		
		if(json_CommentList.arrCommentList.size()==0){
			// With no comments, a placeholder footer with this text is shown below the list.
			listView.addFooterView(getEmptyView(this, "暂无，期待您的评论。"));
		} 
		
		adapter=new Adapter_CommentList(this);	
		listView.setAdapter(adapter);	
				
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when the last visible row passes the count minus half a page, e.g.
				// pageSize 30 and 62 rows (header, 60 comments, footer) trigger above position 47;
				// only scroll-state changes check it.
				if(view.getLastVisiblePosition()>view.getCount()-pageSize /2){
					if(!isLoadNextPage && page<json_CommentList.totalPage){					
						page +=1;	
						isLoadNextPage=true;
						getServerData("commentlist",R.id.ListViewFooterContainer,null);						
					}					
				}						
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}			
		});		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Key events go to the parent activity of the group.
	  return getParent().onKeyDown(keyCode, event);
	}
}

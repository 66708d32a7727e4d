/*
 * Lists the stored volumes of one comic and controls their downloads through
 * Service_DownloadComic. Each onResume registers a receiver for broadcasts whose action is this
 * class name and reloads the list. AsyncTask_LoadData reads the list off the UI thread, and
 * onPostExecute rebuilds the screen and starts the service with that same name as its actionname
 * extra. The service's broadcasts change status and progress of entries in arrLocalVolume in
 * place. Start-all and stop-all send commands the other way on the shared intent, and deletion
 * runs on DeleteThread and finishes on the UI thread through handler.
 */
package cn.quaberel.singlecomiconline.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.util.Adapter_LocalVolume;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.Service_DownloadComic;
import cn.quaberel.singlecomiconline.util.Shared;
import cn.quaberel.singlecomiconline284.R;

import java.util.ArrayList;

public class View_LocalVolume extends ActivityGroup_Base {
	public int comicId;
	/**
	 * When true, opening a finished volume also finishes this activity.
	 */
	boolean isFinish=false;
	DALLocalVolume dalLV;
	public ArrayList<LocalVolume> arrLocalVolume;
	Adapter_LocalVolume adapter;
	DataReceiver dataReceiver;
	ListView listView;
	private Service_DownloadComic myService;
	/**
	 * Reused for every command broadcast to the service; its action is the service class name, and
	 * each send overwrites the extras it sets.
	 */
	Intent intent;
	LinearLayout ll_StartAll,ll_StopAll;
	ImageView iv_StartAll,iv_StopAll;
	/**
	 * Shared between the DeleteThread constructor, which shows it, and handler, which dismisses
	 * it.
	 */
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView(this, R.layout.view_localvolume);
		Bundle bundle = this.getIntent().getExtras();
		// The extras must be present, since getExtras() is dereferenced without a check.
		comicId = bundle.getInt("comicid");
		isFinish=bundle.getBoolean("isfinish",false);
		dalLV=new DALLocalVolume(this,Config.db);
		intent=new Intent();	
		intent.setAction(Service_DownloadComic.class.getName());
		init();
	}
	
	@Override
	protected void onResume() {
		//注册广播接收
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(View_LocalVolume.class.getName());
		registerReceiver(dataReceiver, filter);
		// A containerId of -1 skips the loading indicator in onPreExecute.
		getServerData(null, -1, null);
		super.onResume();
	}

	@Override	
	public void onPause() {
		unregisterReceiver(dataReceiver);
		super.onPause();	
	}	

	public void init(){
		
	}
	
	@Override
	public void getServerData(String cmd, int containerId, Object params) {
		// cmd and params are ignored; every call reloads the whole list from the database.
		AsyncTask_LoadData asyncTask=new AsyncTask_LoadData(View_LocalVolume.this,containerId);
		asyncTask.execute();
	}
	
	public class AsyncTask_LoadData extends AsyncTask<String,Integer,String>{
		private int containerId;
		private Context context;
		private ArrayList<LocalVolume> loaded;
		
		public AsyncTask_LoadData(Context context,int containerId){
			this.context=context;
			this.containerId=containerId;
		}
		
		@Override
		protected String doInBackground(String... params) {			
			// Runs off the UI thread, so the list the adapter reads is swapped in onPostExecute.
			// A null result from the DAL becomes an empty list, so later size() calls need no null
			// check.
			loaded=dalLV.getModelList(comicId,Config.volumeListOrderBy);
			if(loaded==null){
				loaded=new ArrayList<LocalVolume>();
			}			
			return "";
		}

		@Override
		protected void onPreExecute() {
			// Both calls in this class pass -1, so neither shows this indicator.
			if(containerId>0){
				loadLoading(context, containerId,null,0);
			}			
		}
		
		@Override
		protected void onPostExecute(String result){
			arrLocalVolume=loaded;
			fillListView();
			
			//启动下载服务
			Intent iService=new Intent(getApplication(),Service_DownloadComic.class);
			iService.putExtra("actionname",View_LocalVolume.class.getName());
			getApplicationContext().startService(iService);
		}
	}
	
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				int cmd_Receive = intent.getIntExtra("cmd", -1);
				int mComicId = intent.getIntExtra("comicid", -1);
				// A missing volumeid array makes mVids[0] throw, and the catch below drops that
				// broadcast.
				int[] mVids=intent.getIntArrayExtra("volumeid");	
				int mProgress=intent.getIntExtra("progress", -1);	
				
				// Only the first id in volumeid is matched. CMD_OVERDOWN also stores the final
				// progress, and CMD_ERROR marks only a volume that is downloading.
				if(cmd_Receive==Service_DownloadComic.CMD_UPDATEPROGRESS){
					for(int i=0;i<arrLocalVolume.size();i++){
						if(arrLocalVolume.get(i).volumeId==mVids[0]){
							arrLocalVolume.get(i).progress=mProgress;
							break;
						}
					}	
				}else if(cmd_Receive==Service_DownloadComic.CMD_STARTDOWN){
					for(int i=0;i<arrLocalVolume.size();i++){
						if(arrLocalVolume.get(i).volumeId==mVids[0]){
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_START;
							break;
						}
					}	
				}else if(cmd_Receive==Service_DownloadComic.CMD_WAITDOWN){
					for(int i=0;i<arrLocalVolume.size();i++){
						if(arrLocalVolume.get(i).volumeId==mVids[0]){
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_WAIT;
							break;
						}
					}
				}else if(cmd_Receive==Service_DownloadComic.CMD_OVERDOWN){
					for(int i=0;i<arrLocalVolume.size();i++){
						if(arrLocalVolume.get(i).volumeId==mVids[0]){
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_OVER;
							arrLocalVolume.get(i).progress=mProgress;
							break;
						}
					}
				}else if(cmd_Receive==Service_DownloadComic.CMD_ERROR){
					for(int i=0;i<arrLocalVolume.size();i++){
						if(arrLocalVolume.get(i).volumeId==mVids[0] && arrLocalVolume.get(i).downStatus==Service_DownloadComic.STATUS_START){
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_ERROR;
							break;
						}
					}
				}
				// The refresh runs for any command, including values not handled above.
				adapter.notifyDataSetChanged();	
				
			}catch(Exception ex){
				
			}
		}
	}
	
	private void addHeaderTitleView(){
		// The "downloading" figure is the difference of the two database counts, e.g. 10 and 4
		// show 6 in progress and 4 finished.
		int t1=dalLV.getCount(comicId,-1);
		int t2=dalLV.getCount(comicId,Service_DownloadComic.STATUS_OVER);
		// 增加headerView
		View headerView = View.inflate(this,R.layout.listview_item_localvolume_title, null);
		headerView.setOnClickListener(null);
		TextView tv_DowningCount=(TextView) headerView.findViewById(R.id.tv_DowningCount);
		TextView tv_OverDownCount=(TextView) headerView.findViewById(R.id.tv_OverDownCount);
		tv_DowningCount.setText("下载中: "+(t1-t2));
		tv_OverDownCount.setText("已完成: "+t2);	
		Button btn_Sort=(Button)headerView.findViewById(R.id.btn_Sort);
		if(Config.volumeListOrderBy==0){
			btn_Sort.setBackgroundResource(R.drawable.btn_title_sort_down_normal);
		}else{
			btn_Sort.setBackgroundResource(R.drawable.btn_title_sort_up_normal);
		}		
		LinearLayout ll_Sort=(LinearLayout)headerView.findViewById(R.id.ll_Sort);		
		ll_Sort.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The toggled order is stored under "volumelistorderby" and the reload then
				// rebuilds the list, headers included, in the new order.
				Shared s=new Shared(View_LocalVolume.this);
				if(Config.volumeListOrderBy==0){
					Config.volumeListOrderBy=1;
					s.Save("volumelistorderby", 1);
				}else{
					Config.volumeListOrderBy=0;
					s.Save("volumelistorderby", 0);
				}				
				getServerData(null, -1,null);
			}
		});				
		listView.addHeaderView(headerView);
	}
	
	private void addHeaderStartAllView(){
		// 增加headerView
		View headerView = View.inflate(this,R.layout.listview_item_localvolume_startall, null);
		headerView.setOnClickListener(null);
		ll_StartAll=(LinearLayout) headerView.findViewById(R.id.ll_StartAll);
		ll_StopAll=(LinearLayout) headerView.findViewById(R.id.ll_StopAll);
		iv_StartAll=(ImageView) headerView.findViewById(R.id.iv_StartAll);
		iv_StopAll=(ImageView) headerView.findViewById(R.id.iv_StopAll);
		ll_StartAll.setOnClickListener(new ButtonListener());
		ll_StopAll.setOnClickListener(new ButtonListener());
		
		// When the database holds no stopped volume for this comic, both start-all and stop-all
		// are disabled together.
		if(dalLV.getCount(comicId,Service_DownloadComic.STATUS_STOP)==0){
			ll_StartAll.setEnabled(false);
			ll_StopAll.setEnabled(false);
			iv_StartAll.setEnabled(false);
			iv_StopAll.setEnabled(false);
		}
		
		listView.addHeaderView(headerView);
	}
	
	private void fillListView() {
		loadView(this, R.layout.view_localvolume);		
		listView = (ListView) findViewById(R.id.lv_VolumeList);
		
		addHeaderTitleView();
		
		addHeaderStartAllView();
		
		if (arrLocalVolume.size() == 0) {
			listView.addFooterView(getEmptyView(this, "暂无，请在漫画目录页添加"));
		}

		adapter = new Adapter_LocalVolume(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					// The row view's tag is unboxed as the list index; a null tag throws, and the
					// catch ignores that click.
					LocalVolume model=arrLocalVolume.get((Integer) view.getTag());
					// Only fully downloaded volumes open the reader, in local mode at page 1.
					if(model.downStatus==Service_DownloadComic.STATUS_OVER){
						Bundle bundle=new Bundle();
						bundle.putString("activitytitle", model.volumeTitle);
						bundle.putBoolean("islocal", true);
						bundle.putInt("comicid", model.comicId);
						bundle.putInt("volumeid", model.volumeId);
						bundle.putInt("page", 1);
						startActivity(new Intent(View_LocalVolume.this,Activity_Preview.class).putExtras(bundle));
						if(isFinish){
							finish();
						}
					}
				}catch(Exception ex){
					
				}										
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// two header views precede the list items; they and the empty-list footer get no
				// menu
				int position = info.position - 2;
				if (position < 0 || position >= arrLocalVolume.size()) {
					return;
				}
				menu.setHeaderTitle(arrLocalVolume.get(position).volumeTitle);
				menu.add(0, 0, 0, "删除");
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Uses the same two-header offset as the menu builder.
		int position = menuInfo.position - 2;
		switch (item.getItemId()) {
			case 0:
				// Volumes that are downloading or queued must be paused before they can be
				// deleted.
				if(arrLocalVolume.get(position).downStatus==Service_DownloadComic.STATUS_START || arrLocalVolume.get(position).downStatus==Service_DownloadComic.STATUS_WAIT){
					Toast t = Toast.makeText(this, "请先暂停下载", Toast.LENGTH_SHORT);
					t.show();
				}else{
					new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("将同时删除已下载的卷、本地书签、阅读历史,确认吗？")
					.setPositiveButton("是",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
		
									new DeleteThread(View_LocalVolume.this,position).start();
								}
							}).setNegativeButton("否",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).show();	
				}
				break;

			}
		return super.onContextItemSelected(item);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the position, and the entry is removed only after the database delete
			// has run.
			arrLocalVolume.remove(msg.arg1);
			pd.dismiss();
			adapter.notifyDataSetChanged();
		}
	};
	
	class DeleteThread extends Thread{
		int position;
		
		DeleteThread(Context context,int position){
			this.position=position;
			// Showing the dialog here means the thread must be constructed on the UI thread.
			pd = ProgressDialog.show(context, "", "正在删除...", true, true);
		}
		
		public void run(){
			dalLV.deleteByVolumeId(arrLocalVolume.get(position).comicId, arrLocalVolume.get(position).volumeId);			
			// The handler was created on the UI thread, so the list removal, the dismiss and the
			// refresh run there.
			handler.obtainMessage(0, position, 0).sendToTarget();
		}
	}
	
	class ButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.ll_StartAll){
				if(arrLocalVolume!=null){
					// One slot per list entry; a 0 marks a volume that is not being queued.
					int[] ints=new int[arrLocalVolume.size()];
					for(int i=0;i<arrLocalVolume.size();i++){
						// Stopped or failed volumes are marked waiting before the service replies,
						// e.g. entries [STOP 5, START 6, ERROR 7] send {5, 0, 7}.
						if(arrLocalVolume.get(i).downStatus==Service_DownloadComic.STATUS_STOP || arrLocalVolume.get(i).downStatus==Service_DownloadComic.STATUS_ERROR){
							ints[i]=arrLocalVolume.get(i).volumeId;
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_WAIT;
						}else{
							ints[i]=0;
						}
					}
					//通知开始下载	
					intent.putExtra("cmd", Service_DownloadComic.CMD_ADDDOWN);
					intent.putExtra("comicid", comicId);
					intent.putExtra("volumeid", ints);
					sendBroadcast(intent);
				}				
			}else if(v.getId()==R.id.ll_StopAll){
				if(arrLocalVolume!=null){
					//暂停和下载中的全部暂停
					int[] ints=new int[arrLocalVolume.size()];
					for(int i=0;i<arrLocalVolume.size();i++){
						// Downloading and queued volumes are marked stopped locally, and their ids
						// are sent in matching slots.
						if(arrLocalVolume.get(i).downStatus==Service_DownloadComic.STATUS_START || arrLocalVolume.get(i).downStatus==Service_DownloadComic.STATUS_WAIT){
							ints[i]=arrLocalVolume.get(i).volumeId;
							arrLocalVolume.get(i).downStatus=Service_DownloadComic.STATUS_STOP;
						}else{
							ints[i]=0;
						}
					}
					//通知取消下载
					intent.putExtra("cmd", Service_DownloadComic.CMD_STOPDOWN);
					intent.putExtra("volumeid", ints);
					sendBroadcast(intent);
					intent.putExtra("cmd", Service_DownloadComic.CMD_STOPDOWN);
					intent.putExtra("volumeid", new int[]{0});
					sendBroadcast(intent);//停止所有下载
		
					//刷新当前页面
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Key events go to the parent activity of the group.
	  return getParent().onKeyDown(keyCode, event);
	}
}

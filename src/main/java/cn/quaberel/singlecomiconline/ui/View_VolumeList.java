/*
 * Lists a comic's volumes, fetched page by page from the comic API, and lets the user open one
 * volume or queue every volume for download. onCreate reads comicid, pagesize, isshowtopnum and
 * isfinish and requests page 1. resultStringByHttpTask parses each reply into Json_VolumeList and
 * branches on the same cmd and tag that getServerData used: it rebuilds the list, appends a
 * further page, or starts DownAllThread with the full list. When isShowTopNum is false the list
 * gets a title header with a sort toggle, a download-all header, a footer while pages remain and
 * scroll-triggered paging; when it is true none of these are added. The scroll listener and the
 * result callback share page, isLoadingNextPage and json_VolumeList.
 */
package cn.quaberel.singlecomiconline.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.jsonmodel.Json_VolumeList;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.model.Volume;
import cn.quaberel.singlecomiconline.util.Adapter_VolumeList;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.Service_DownloadComic;
import cn.quaberel.singlecomiconline.util.Shared;
import cn.quaberel.singlecomiconline284.R;

import org.json.JSONException;
import org.json.JSONObject;

public class View_VolumeList extends ActivityGroup_Base {
	Adapter_VolumeList adapter;// listview适配器
	View footerView;// ListView的底部布局
	View headerView;// ListView的头部布局
	View titleView;// 头部标题布局

	boolean isFinish = false;// 是否关闭之前的Activity
	boolean isLoadingNextPage = false;// 是否正在加载下一页listview数据
	boolean isShowTopNum = true;// 漫画详情只显示前多少页
	/**
	 * Also sets the prefetch threshold in the scroll listener: loading starts within half a page
	 * of the end.
	 */
	int pageSize = 30;// 每页显示数据多少个
	/**
	 * One-based number of the last page requested; the footer and paging logic compare it with
	 * totalPage.
	 */
	int page;// 第几页
	int orderBy;// 排序规则
	public int comicId;// 漫画Id

	DALLocalVolume dalDVL;
	public Json_VolumeList json_VolumeList;// 漫画列表单卷数据(集合)

	ListView listView;// 列表
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loadView(this, R.layout.view_volumelist);
		dalDVL = new DALLocalVolume(this.getParent(), Config.db);

		Bundle b = getIntent().getExtras();
		// A missing isshowtopnum reads as false, which turns on the headers, footer and paging.
		isShowTopNum = b.getBoolean("isshowtopnum");
		pageSize = b.getInt("pagesize");
		comicId = b.getInt("comicid");
		isFinish = b.getBoolean("isfinish", false);
		// getInt returns 0 for a missing pagesize, so both a missing value and an explicit 0 end
		// up as 30.
		if (pageSize == 0)
			pageSize = 30;
		init();
		getServerData("volumelist", CONTAINER_FILL, null);
	}

	@Override
	protected void onResume() {
		try {
			// Before the first reply arrives, adapter is still null and the exception is
			// swallowed; afterwards, returning to this view redraws the rows.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		super.onResume();
	}

	public void init() {

	}

	@Override
	public void getServerData(String cmd, int tag, Object obj) {
		String url = "";
		// The tag picks the request. CONTAINER_FILL fetches page 1 and resets page. The footer id
		// fetches the current page, which the caller has already advanced.
		// CONTAINER_PROGRESSDIALOG fetches every volume with pagesize=-1 for "download all".
		if (cmd == "volumelist" && tag == CONTAINER_FILL) {
			page = 1;
			url = "http://comic.api.example/android30.aspx?cmd=" + cmd + "&pagesize=" + pageSize + "&comicid="
					+ comicId + "&orderby=" + Config.volumeListOrderBy;
		} else if (cmd == "volumelist"
				&& tag == R.id.ListViewFooterContainer)// 列表加载下一页有新数据时
			url = "http://comic.api.example/android30.aspx?cmd=" + cmd + "&pagesize=" + pageSize + "&comicid="
					+ comicId + "&page=" + page + "&orderby="
					+ Config.volumeListOrderBy;
		else if (cmd == "volumelist" && tag == CONTAINER_PROGRESSDIALOG)
			url = "http://comic.api.example/android30.aspx?cmd=" + cmd + "&pagesize=-1" + "&comicid=" + comicId;
		// 实例化内部类GetStringByHttpTask并执行所重写的方法
		new GetStringByHttpTask(this, cmd, tag, null, null).execute(url);
	}

	@Override
	public void resultStringByHttpTask(String cmd, int tag, String result,
			Object extData) {
		try {
			// A first load and a sort toggle both replace the whole data set and rebuild the view
			// from page 1.
			if (cmd == "volumelist" && tag == CONTAINER_FILL) {
				JSONObject json = new JSONObject(result);
				json_VolumeList = new Json_VolumeList(json);// 解析json数据
				fillVolumeList();
			} else if (cmd == "volumelist" && tag == R.id.ListViewFooterContainer)// 获取下一页数据之后
			{
				JSONObject json = new JSONObject(result);
				Json_VolumeList j = new Json_VolumeList(json);// 解析json数据
				// The new page is appended to the existing volumes. The footer is removed and
				// re-added through addFooterView, so it disappears once the last page is in.
				// isLoadingNextPage is cleared last so the scroll listener can ask for the next
				// page.
				if (json_VolumeList != null)
					this.json_VolumeList.arrVolumeList
							.addAll(j.arrVolumeList);
				listView.removeFooterView(footerView);
				adapter.notifyDataSetChanged();
				addFooterView();
				isLoadingNextPage = false;
			} else if (cmd == "volumelist" && tag == CONTAINER_PROGRESSDIALOG)// DownAll
			{
				JSONObject json = new JSONObject(result);
				Json_VolumeList j = new Json_VolumeList(json);// 解析json数据
				// The full list fetched with pagesize=-1 is queued in the background.
				try {
					(new DownAllThread(this, j)).start();
					loadXmlToLinearLayout(this, tag,
							R.layout.listview_item_volumelist_headerview_downall,
							Gravity.CENTER);
				} catch (Exception e) {
				}
			}
		} catch (JSONException e) {

		}
	}

	/**
	 * 添加ListView头部布局
	 */
	private void addHeaderView() {
		// The title row shows the server's volume count. Its sort toggle works like the bookmark
		// list's toggle, but it asks the server for page 1 again instead of querying locally.
		titleView = View.inflate(this,
				R.layout.listview_item_volumelist_headerview_title, null);
		titleView.setOnClickListener(null);
		((TextView) titleView.findViewById(R.id.tv_Content)).setText("当前共有 "
				+ this.json_VolumeList.volumeCount + " 卷");
		Button b = (Button) titleView.findViewById(R.id.btn_Sort);
		if (Config.volumeListOrderBy == 0)
			b.setBackgroundResource(R.drawable.btn_title_sort_down_normal);
		else
			b.setBackgroundResource(R.drawable.btn_title_sort_up_normal);
		((LinearLayout) titleView.findViewById(R.id.ll_Sort))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Shared sd = new Shared(View_VolumeList.this);
						if (Config.volumeListOrderBy == 0) {
							Config.volumeListOrderBy = 1;
							sd.Save("volumelistorderby", 1);
						} else {
							Config.volumeListOrderBy = 0;
							sd.Save("volumelistorderby", 0);
						}
						getServerData("volumelist", CONTAINER_FILL, null);
					}
				});
		listView.addHeaderView(titleView);

		// onItemClick recognises a download-all tap by comparing the clicked view with this exact
		// instance.
		headerView = View.inflate(this,
				R.layout.listview_item_volumelist_headerview_downall, null);
		listView.addHeaderView(headerView);
	}

	/**
	 * 添加ListView底部布局
	 */
	private void addFooterView() {
		// Example: with totalPage 3, the footer appears after page 1 and page 2 but not after page
		// 3.
		if (this.page < this.json_VolumeList.totalPage) {
			footerView = View.inflate(this,
					R.layout.listview_item_volumelist_footerview, null);
			footerView.setOnClickListener(null);
			listView.addFooterView(footerView, null, true);
		}
	}

	/**
	 * 填充listview显示数据
	 */
	private void fillVolumeList() {
		loadView(this, R.layout.view_volumelist);
		listView = (ListView) findViewById(R.id.lv_VolumeList);
		// The scrollbar is shown only in the full, paged mode.
		listView.setVerticalScrollBarEnabled(!isShowTopNum);
		if (!isShowTopNum) {
			addHeaderView();
			addFooterView();
		}
		if (json_VolumeList.arrVolumeList.size() == 0)
			listView.addFooterView(getEmptyView(this, "暂无"));

		adapter = new Adapter_VolumeList(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view == headerView)// 头部下载所有点击触发
				{
					// When media goes to the SD card and none is present, only a toast is shown.
					// Otherwise, 50 or more volumes need confirmation first. If every page is
					// already loaded, the list in memory is complete and is queued directly;
					// otherwise the complete list is fetched first.
					if (Config.saveMedia.equals("sdcard")
							&& !Config.isHaveSDCard)
						Toast.makeText(View_VolumeList.this,
								"未检测到SD卡,请进入\"设置\"更改为手机存储", Toast.LENGTH_LONG).show();
					else if (json_VolumeList.volumeCount >= 50) {
						new AlertDialog.Builder(View_VolumeList.this)
								.setTitle("提示")
								.setMessage("下载所有卷吗？")
								.setPositiveButton(
										"是",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												if (json_VolumeList.totalPage == page) {
													(new DownAllThread(
															View_VolumeList.this,
															json_VolumeList))
															.start();
												} else
													getServerData(
															"volumelist", CONTAINER_PROGRESSDIALOG,
															null);
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					} else {
						if (json_VolumeList.totalPage == page) {
							(new DownAllThread(View_VolumeList.this,
									json_VolumeList)).start();
						} else
							getServerData("volumelist", CONTAINER_PROGRESSDIALOG, null);
					}
				} else
					try {
						// The row's tag is its index in arrVolumeList. The title row has no
						// Integer tag, so unboxing throws and the catch makes that tap a no-op.
						Volume volume = json_VolumeList.arrVolumeList
								.get((Integer) view.getTag());
						Bundle b = new Bundle();
						b.putString("activitytitle", volume.title);
						b.putInt("comicid", json_VolumeList.comicId);
						b.putInt("volumeid", volume.id);
						b.putInt("page", 1);
						// islocal is set only when a local record exists and its download status
						// is STATUS_OVER; otherwise the key is left out.
						LocalVolume model = dalDVL.getModel(volume.id);
						if (model != null && model.downStatus == Service_DownloadComic.STATUS_OVER)
							b.putBoolean("islocal", true);
						startActivity(new Intent(View_VolumeList.this,
								Activity_Preview.class).putExtras(b));
						if (isFinish)// 关闭之前的activity
							finish();
					} catch (Exception e) {
					}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs only when the scroll state changes. Example: pageSize 30 with 30 rows, two
				// headers and a footer gives a count of 33, so loading starts once a position
				// above 33 - 15 = 18 is visible. page is raised before the request because the
				// footer branch of getServerData asks for the current page.
				if (view.getLastVisiblePosition() > view.getCount()
						- pageSize / 2// 提前加载下一页数据
						&& !isLoadingNextPage && !isShowTopNum)
					if (page < json_VolumeList.totalPage) {
						page += 1;
						isLoadingNextPage = true;
						getServerData("volumelist",
								R.id.ListViewFooterContainer, null);
					}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()// 为listview上下文菜单
				{
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View v,
							ContextMenu.ContextMenuInfo menuInfo) {
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.getParent().onKeyDown(keyCode, event);
	}

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. It closes the
	 * dialog that the DownAllThread constructor opened and refreshes the rows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
			adapter.notifyDataSetChanged();
			Toast.makeText(getApplication(), "已加入下载列表，请手动开始下载",
					Toast.LENGTH_SHORT).show();
		}
	};

	class DownAllThread extends Thread {
		private Json_VolumeList json_VolumeList;

		/**
		 * The constructor runs on the caller's thread, so the progress dialog is shown before
		 * start() and stored in pd for the handler to dismiss.
		 */
		DownAllThread(Context context, Json_VolumeList json_VolumeList) {
			this.json_VolumeList = json_VolumeList;
			pd = ProgressDialog.show(context, "", "加入下载目录...", true, true);
		}

		/**
		 * Inserts one LocalVolume per volume, taking comicId from the activity rather than from
		 * the JSON, and then signals the handler once.
		 */
		public void run() {
			for (int i = 0; i < json_VolumeList.arrVolumeList.size(); i++) {
				LocalVolume m = new LocalVolume();
				m.comicId = comicId;
				m.volumeId = json_VolumeList.arrVolumeList.get(i).id;
				m.volumeTitle = json_VolumeList.arrVolumeList.get(i).title;
				m.cropFilesCount = json_VolumeList.arrVolumeList.get(i).filesCount;
				dalDVL.insert(m);
			}
			// 发消息给Handler
			handler.sendEmptyMessage(0);
		}
	}
}

/*
 * Shows the bookmarks saved for one comic in a list and lets the user open, re-sort, reload or
 * delete them. onCreate reads the comic id and the isfinish flag from the intent extras and
 * creates the DALMark, and each onResume calls loadData, which queries the bookmarks in the stored
 * sort order and rebuilds the whole list through fillListView. The header row toggles
 * Config.markListOrderBy, saves it through Shared and reloads. The context menu builder and
 * onContextItemSelected rely on the same rule: a list position is one more than its arrMark index
 * because of the header.
 */
package cn.quaberel.singlecomiconline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALMark;
import cn.quaberel.singlecomiconline.model.Mark;
import cn.quaberel.singlecomiconline.util.Adapter_Mark;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.Shared;
import cn.quaberel.singlecomiconline284.R;

import java.util.ArrayList;

public class View_Mark extends ActivityGroup_Base {
	ListView listView;
	View footerView;// ListView的底部布局
	Adapter_Mark adapter;// listview适配器
	boolean isFinish = false;// 是否关闭之前的activity
	boolean isInit = false;

	int comicId;
	DALMark dalM;

	boolean isLoadingNextPage = false;// 加载数据

	public ArrayList<Mark> arrMark;// 漫画书签(集合)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loadView(this, R.layout.view_mark);
		Bundle b = getIntent().getExtras();

		// A missing comicid falls back to -1 and is passed to the query unchanged.
		this.comicId = b.getInt("comicid", -1);
		isFinish = b.getBoolean("isfinish", false);
		dalM = new DALMark(this, Config.db);
		init();
	}

	@Override
	protected void onResume() {
		loadData(false);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Replaces arrMark with a fresh query, turning a null result into an empty list so
	 * fillListView and the click and menu handlers can index it without null checks.
	 */
	private void loadData(boolean isRefresh) {
		arrMark = dalM.getModelList(comicId, Config.markListOrderBy);
		if (arrMark == null)
			arrMark = new ArrayList<Mark>();
		fillListView();
	}

	public void init() {

	}

	/**
	 * 添加ListView头部布局
	 */
	private void addHeaderView() {
		View v = View.inflate(this, R.layout.listview_item_mark_title, null);
		v.setOnClickListener(null);
		((TextView) v.findViewById(R.id.tv_Context)).setText("书签列表");
		Button b = (Button) v.findViewById(R.id.btn_Sort);

		// The button mirrors the current order: 0 shows the down arrow and any other value shows
		// the up arrow.
		if (Config.markListOrderBy == 0)
			b.setBackgroundResource(R.drawable.btn_title_sort_down_normal);
		else
			b.setBackgroundResource(R.drawable.btn_title_sort_up_normal);

		((LinearLayout) v.findViewById(R.id.ll_Sort))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Shared sd = new Shared(View_Mark.this);
						// Flips between 0 and 1, and any nonzero value becomes 0. The new value
						// goes both into Config and into Shared under "marklistorderby" before the
						// list is queried again.
						if (Config.markListOrderBy == 0) {
							Config.markListOrderBy = 1;
							sd.Save("marklistorderby", 1);
						} else {
							Config.markListOrderBy = 0;
							sd.Save("marklistorderby", 0);
						}
						isInit = false;
						loadData(true);
					}
				});
		((LinearLayout) v.findViewById(R.id.ll_Reload))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData(true);
					}
				});
		listView.addHeaderView(v);
	}

	/**
	 * 填充listview显示数据
	 */
	private void fillListView() {
		// Each call loads the layout again and looks up the ListView anew, then attaches the
		// header and, for an empty result, the empty-view footer.
		loadView(this, R.layout.view_mark);
		listView = (ListView) findViewById(R.id.lv_MarkList);
		addHeaderView();

		if (arrMark.size() == 0)// 获取列表集合长度为0时，显示为null内容
			listView.addFooterView(getEmptyView(this, null));

		adapter = new Adapter_Mark(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The row's tag, not the list position, gives the arrMark index. The header
					// row has no Integer tag, so unboxing throws and the catch turns that tap into
					// a no-op.
					int pos = (Integer) view.getTag();
					Mark mark = arrMark.get(pos);
					Bundle b = new Bundle();
					b.putBoolean("islocal", mark.isLocal);
					b.putInt("comicid", mark.comicId);
					b.putInt("volumeid", mark.volumeId);
					b.putInt("page", mark.page);
					startActivity(new Intent(View_Mark.this,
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
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()// 为listview上下文菜单
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Position 0 is the header row, so list position 1 maps to arrMark index 0. The header
				// and the empty-list footer get no menu.
				int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;// 获取当前选中位置
				if (pos < 0 || pos >= arrMark.size())
					return;
				menu.setHeaderTitle(arrMark.get(pos).volumeTitle + " - 第"
						+ arrMark.get(pos).page + "页");
				menu.add(0, 0, 0, "删除");// 为上下文菜单添加子菜单
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)// 选中上下文菜单时触发
	{
		// Uses the same minus-one mapping as the menu builder. A menu is only built for rows
		// inside arrMark, so item 0 here deletes a real bookmark: the database row first, then the
		// in-memory entry, then the adapter is notified so the row disappears without a new query.
		int pos = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position - 1;// 获取当前选中位置
		switch (item.getItemId()) {
		case 0:// 当上下文菜单里的删除按钮被选中
			dalM.delete(arrMark.get(pos).Id);
			arrMark.remove(pos);
			adapter.notifyDataSetChanged();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses go to the parent activity of the group, so this view handles none itself.
		return this.getParent().onKeyDown(keyCode, event);
	}
}

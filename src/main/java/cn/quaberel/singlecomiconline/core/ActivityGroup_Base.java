/*
 * Base ActivityGroup that fetches server strings in the background and swaps placeholder screens
 * (loading, no network, server failure, plain message) into a LinearLayout found by id, into the
 * whole content view, or into a progress dialog. Which of these is used depends on containerId: a
 * real view id selects a container, and the negative constants select the whole content view, a
 * dialog, or nothing. GetStringByHttpTask shows the waiting UI in onPreExecute and fetches in
 * doInBackground. In onPostExecute it records the network type in Config, then either shows a
 * failure view whose click starts a fresh task for the same url, or hands the JSON text to
 * resultStringByHttpTask on the context. The static helpers cast Context to Activity or
 * ActivityGroup, so callers must pass such an object. The class also embeds child activities in
 * containers or dialogs, and pairs push and analytics calls with its lifecycle.
 */
package cn.quaberel.singlecomiconline.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.net.NetWork;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline284.R;

import com.PushService.android.PushService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three sentinel values are negative so they can be told apart from a layout id passed in the
 * same containerId argument.
 */
public class ActivityGroup_Base extends ActivityGroup {

	/**
	 * 相对容器填满全部
	 */
	public static final int CONTAINER_FILL = -1;
	/**
	 * 显示进度对话框
	 */
	public static final int CONTAINER_PROGRESSDIALOG = -2;
	/**
	 * 相对容器不进行显示
	 */
	public static final int CONTAINER_NOTHING = -3;

	/**
	 * The theme is set before super.onCreate and before any content view exists, so the
	 * translucent title-less style applies to this window.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置全屏透明背景
		this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		super.onCreate(savedInstanceState);
		// The push service is started on every creation of this activity.
		PushService.onStart(this);// 启动推送服务
	}

	/**
	 * 返回数据回调方法(重要，请重写)
	 * 
	 * @param cmd
	 *            命令标识
	 * @param containerId
	 *            容器LinearLayout的ID值
	 * @param result
	 *            返回的数据
	 * @param extData
	 *            附加对象
	 */
	public void resultStringByHttpTask(String cmd, int containerId, String result, Object extData) {

	};

	/**
	 * Empty hook that subclasses override to start their own requests; nothing in this class calls
	 * it.
	 */
	public void getServerData(String cmd, int containerId, Object extdata){
		
	};

	/**
	 * 网络获取数据线程
	 * 
	 */
	public static class GetStringByHttpTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private String cmd;
		private int containerId;
		private String waitingMessage;
		private Object extData;
		/**
		 * Set only in onPreExecute when containerId is CONTAINER_PROGRESSDIALOG, and onPostExecute
		 * reads it only in that same case.
		 */
		private ProgressDialog pd;
		/**
		 * Kept from doInBackground so the retry listeners can run a new task against the same
		 * address.
		 */
		private String url;

		/**
		 * The context must be an ActivityGroup_Base, because a successful result is delivered by
		 * casting it.
		 */
		public GetStringByHttpTask(Context context, String cmd, int containerId, String waitingMessage, Object extData) {
			this.context = context;
			this.cmd = cmd;
			this.containerId = containerId;
			this.waitingMessage = waitingMessage;
			this.extData = extData;
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first parameter is used; any further parameters are ignored.
			url = params[0];
			// A null return is treated by onPostExecute as a failed connection.
			return NetWork.getServerString(context, params[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the main thread in a fixed order: close the dialog, check connectivity, then
		 * handle the result, so the dialog is closed before any toast or failure view appears.
		 */
		@Override
		protected void onPostExecute(String result) {
			// 如果显示进度对话框类型
			if (containerId == CONTAINER_PROGRESSDIALOG) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			// 检查网络
			String netWorkType = NetWork.getType(context);
			// A null network type means no connection; the method then returns without using the
			// result, even if one arrived.
			if (netWorkType != null) {
				// Both branches end with currentNetWorkType holding the type just read.
				if (Config.currentNetWorkType == null) {
					Config.currentNetWorkType = netWorkType;
				} else {
					if (!Config.currentNetWorkType.equals(netWorkType)) {
						Config.currentNetWorkType = netWorkType;
					}
				}
			} else {
				if (containerId == CONTAINER_NOTHING) {
				} else if (containerId == CONTAINER_PROGRESSDIALOG) {
					Toast.makeText(context, "没有网络，请检查后重试", Toast.LENGTH_LONG).show();
				} else {
					// Pauses the main thread for 300 ms before the failure view replaces the
					// loading view; an interrupt is swallowed.
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					// The retry builds a new task because an AsyncTask instance can be executed
					// only once.
					loadNetWorkFail(context, containerId, R.color.bg, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							GetStringByHttpTask getStringByHttpTask = new GetStringByHttpTask(context, cmd,
									containerId, waitingMessage, extData);
							getStringByHttpTask.execute(url);
						}
					});
				}
				return;
			}
			// 返回处理
			if (result == null) {
				if (containerId == CONTAINER_NOTHING) {
				} else if (containerId == CONTAINER_PROGRESSDIALOG) {
					Toast.makeText(context, "连接服务器失败，请重试", Toast.LENGTH_LONG).show();
				} else {
					loadServerDataFail(context, containerId, null, R.color.bg, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							GetStringByHttpTask getStringByHttpTask = new GetStringByHttpTask(context, cmd,
									containerId, waitingMessage, extData);
							getStringByHttpTask.execute(url);
						}
					});
				}
				return;
			} else {
				try {
					// getString throws when the "message" key is missing, so a reply such as
					// {"data":1} goes to the parse-failure branch; in dialog mode that shows the
					// parse-failure toast and never reaches the callback.
					JSONObject jsonObj = new JSONObject(result);
					String message = jsonObj.getString("message");
					// A non-empty server message is toasted first, and then the full raw result
					// string is passed to the subclass callback.
					if (!message.equals("")) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
					((ActivityGroup_Base) context).resultStringByHttpTask(cmd, containerId, result, extData);
				} catch (JSONException e) {
					// Malformed JSON is handled like a null result, except that dialog mode shows
					// a parse-failure toast.
					if (containerId == CONTAINER_NOTHING) {
					} else if (containerId == CONTAINER_PROGRESSDIALOG) {
						Toast.makeText(context, "解析数据失败，请重试", Toast.LENGTH_LONG).show();
					} else {
						loadServerDataFail(context, containerId, null, R.color.bg, new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								GetStringByHttpTask getStringByHttpTask = new GetStringByHttpTask(context, cmd,
										containerId, waitingMessage, extData);
								getStringByHttpTask.execute(url);
							}
						});
					}
					return;
				}
			}
			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the main thread before doInBackground and chooses the waiting UI with the same
		 * containerId rules that onPostExecute uses.
		 */
		@Override
		protected void onPreExecute() {
			// 如果需要等待提示
			if (containerId == CONTAINER_NOTHING) {
			} else if (containerId == CONTAINER_PROGRESSDIALOG) {
				String msg = "";
				if (waitingMessage == null) {
					msg = "截入中...";
				} else {
					msg = waitingMessage;
				}
				// The dialog is attached to the outermost parent activity and is indeterminate and
				// cancelable; a null waitingMessage falls back to the default text.
				pd = ProgressDialog.show(getBaseContext(context), "", msg, true, true);
			} else {
				// A background id of 0 makes loadLoading use R.color.bg.
				loadLoading(context, containerId, waitingMessage, 0);
			}
		}
	}

	/**
	 * Follows getParent upward until an activity has no parent; for a child embedded in a group
	 * hosted by another activity, the top-level activity is returned.
	 */
	private static Context getBaseContext(Context context) {
		Activity parent = ((Activity) context).getParent();
		if (parent == null) {
			return context;
		} else {
			return getBaseContext(parent);
		}
	}

	/**
	 * 获取数据发送异常时加载视图方法(一般在此方法中都会做超时错误处理)
	 * 
	 * @param context
	 *            Activity本身
	 * @param containerId
	 *            容器ID
	 * @param message
	 *            提示消息
	 * @param bgId
	 *            背景ID
	 * @param clickListener
	 *            响应事件
	 */
	public static void loadServerDataFail(Context context, int containerId, String message, int bgId,
			OnClickListener clickListener) {
		// CONTAINER_FILL replaces the activity's whole content view; any other value is cast to a
		// LinearLayout id, so the dialog and nothing constants must not reach here.
		if (containerId == CONTAINER_FILL) {
			loadView(context, R.layout.serverdatafail);
		} else {
			View xmlView = View.inflate(context, R.layout.serverdatafail, null);

			LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
			ll_Container.removeAllViews();
			ll_Container.setGravity(Gravity.CENTER);
			ll_Container.setVisibility(View.VISIBLE);
			if (bgId != 0) {
				ll_Container.setBackgroundResource(bgId);
			} else {
				ll_Container.setBackgroundResource(R.color.bg);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			ll_Container.addView(xmlView, layoutParams);
		}

		// The retry target is looked up across the whole activity after insertion, so the inflated
		// layout must contain ll_LoadData, and the first match in the hierarchy receives the
		// listener.
		LinearLayout ll_LoadData = (LinearLayout) ((Activity) context).findViewById(R.id.ll_LoadData);
		ll_LoadData.setOnClickListener(clickListener);

		// With a null message, the text from the layout stays unchanged.
		if (message != null) {
			TextView tv_Message = (TextView) ((Activity) context).findViewById(R.id.tv_Message);
			tv_Message.setText(message);
		}
	}

	/**
	 * 加载显示指定视图到线性视图容器
	 * 
	 * @param context
	 *            Activity本身
	 * @param containerId
	 *            容器ID(ToastMessage无效)
	 * @param xmlId
	 *            视图ID
	 * @param gravity
	 *            容器内容的对齐方式
	 */
	public static void loadXmlToLinearLayout(Context context, int containerId, int xmlId, int gravity) {
		// Unlike the other loaders, this leaves visibility and background unchanged; the
		// FrameLayout size constants have the same value as the LinearLayout ones.
		LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
		ll_Container.removeAllViews();
		ll_Container.setGravity(gravity);
		ll_Container.addView(View.inflate(context, xmlId, null), FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * 获取一个没有事件的TextView用于"暂无"消息特征的显示
	 * 
	 * @param context
	 *            内容索引(Actiity本身)
	 * @param message
	 *            显示视图中消息内容
	 * @return
	 */
	public static View getEmptyView(Context context, String message) {
		// The view is disabled and has no click listener, so it works as a non-interactive
		// placeholder; setHeight takes pixels, so 80 is not scaled for screen density.
		if (message == null) {
			message = "暂无";
		}
		TextView emptyView = new TextView(context);
		emptyView.setText(message);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setOnClickListener(null);
		emptyView.setEnabled(false);
		emptyView.setHeight(80);
		return emptyView;
	}

	/**
	 * 网络故障加载信息
	 * 
	 * @param context
	 *            内容缩影
	 * @param containerId
	 *            容器ID
	 * @param bgId
	 *            背影ID
	 * @param clickListener
	 *            响应事件
	 */
	public static void loadNetWorkFail(Context context, int containerId, int bgId, OnClickListener clickListener) {
		// Same steps as loadServerDataFail but with the network-failure layout, and it takes no
		// message text.
		if (containerId == CONTAINER_FILL) {
			loadView(context, R.layout.networkfail);
		} else {
			LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
			ll_Container.removeAllViews();
			ll_Container.setGravity(Gravity.CENTER);
			ll_Container.setVisibility(View.VISIBLE);

			if (bgId != 0) {
				ll_Container.setBackgroundResource(bgId);
			} else {
				ll_Container.setBackgroundResource(R.color.bg);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			View xmlView = View.inflate(context, R.layout.networkfail, null);
			ll_Container.addView(xmlView, layoutParams);
		}
		LinearLayout ll_LoadData = (LinearLayout) ((Activity) context).findViewById(R.id.ll_LoadData);
		ll_LoadData.setOnClickListener(clickListener);
	}

	/**
	 * 加载XML视图
	 * 
	 * @param context
	 *            Activity本身
	 * @param xmlId
	 *            XML文件ID
	 */
	public static void loadView(Context context, int xmlId) {
		// Inflating with a null root means layout parameters declared on the layout's root element
		// are not applied.
		LayoutInflater factory = ((Activity) context).getLayoutInflater();
		View xmlView = factory.inflate(xmlId, null);
		((Activity) context).setContentView(xmlView);
	}

	/**
	 * 加载指定视图View
	 * 
	 * @param context
	 *            Activity本身
	 * @param view
	 *            视图View
	 */
	public static void loadView(Context context, View view) {
		((Activity) context).setContentView(view);
	}

	/**
	 * 加载"加载中"提示视图
	 * 
	 * @param context
	 *            Activity本身
	 * @param containerId
	 *            容器ID
	 * @param message
	 *            消息
	 * @param bgId
	 *            背景ID
	 */
	public static void loadLoading(Context context, int containerId, String message, int bgId) {
		// In fill mode the background goes on ll_Loading inside the inflated layout; in container
		// mode it goes on the container itself.
		if (containerId == CONTAINER_FILL) {
			View view = View.inflate(context, R.layout.loading, null);
			LinearLayout ll_Loading = (LinearLayout) view.findViewById(R.id.ll_Loading);
			if (bgId != 0) {
				ll_Loading.setBackgroundResource(bgId);
			} else {
				ll_Loading.setBackgroundResource(R.color.bg);
			}
			loadView(context, view);
		} else {
			LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
			ll_Container.removeAllViews();
			ll_Container.setGravity(Gravity.CENTER);
			ll_Container.setVisibility(View.VISIBLE);

			if (bgId != 0) {
				ll_Container.setBackgroundResource(bgId);
			} else {
				ll_Container.setBackgroundResource(R.color.bg);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			View messageView = View.inflate(context, R.layout.loading, null);
			ll_Container.addView(messageView, layoutParams);
		}
		// tv_Message is looked up after insertion, so the layout must already be attached for the
		// text to be set.
		if (message != null) {
			TextView tv_Message = (TextView) ((Activity) context).findViewById(R.id.tv_Message);
			tv_Message.setText(message);
		}
	}

	/**
	 * 加载一个居中的消息栏目
	 * 
	 * @param context
	 *            Activity本身
	 * @param containerId
	 *            容器ID
	 * @param message
	 *            消息
	 * @param bgId
	 *            背景ID
	 */
	public static void loadMessage(Context context, int containerId, String message, int bgId) {
		// A null message becomes empty text. Unlike the other loaders, the background is set
		// before the container is cleared, and the text is always written.
		if (message == null) {
			message = "";
		}
		LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
		
		if (bgId != 0) {
			ll_Container.setBackgroundResource(bgId);
		} else {
			ll_Container.setBackgroundResource(R.color.bg);
		}
		
		ll_Container.removeAllViews();
		ll_Container.setGravity(Gravity.CENTER);
		ll_Container.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		View messageView = View.inflate(context, R.layout.message, null);
		ll_Container.addView(messageView, layoutParams);

		TextView tv_Message = (TextView) ((Activity) context).findViewById(R.id.tv_Message);
		tv_Message.setText(message);
	}

	/**
	 * 加载指定Activity
	 * 
	 * @param context
	 *            Actiity本身
	 * @param containerId
	 *            容器ID
	 * @param activity
	 *            内容Activity对象
	 * @param intentBundleExtras
	 *            要传递内容参数
	 * @param intentId
	 *            ID标示
	 * @param isNew
	 *            true:必需是新的实例,false:否
	 */
	public static void loadActivity(Context context, int containerId, Class<?> activity, Bundle intentBundleExtras,
			String intentId, boolean isNew) {
		// intentId is the key under which the LocalActivityManager tracks the embedded activity;
		// its decor view replaces the container's children.
		LinearLayout ll_Container = (LinearLayout) ((Activity) context).findViewById(containerId);
		ll_Container.removeAllViews();
		Intent intent = new Intent(context, activity);
		intent.putExtras(intentBundleExtras);
		// With FLAG_ACTIVITY_CLEAR_TOP the manager recreates an activity already running under the
		// same id instead of reusing its state.
		if (isNew) {
			// clearTop:指跳转时，如果Activity栈的顶端与本次Activity的实例相同，则允许指定的Activity以重新新建的方式跳转
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		ll_Container.addView(((ActivityGroup) context).getLocalActivityManager().startActivity(intentId, intent)
				.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * 下载文件本地存储目录(Android可读文件路径)
	 * 
	 * @param beSdcard
	 *            true:SD Card,false:手机内存
	 * @return
	 */
	public static String getDownPath(boolean beSdcard) {
		// Returns the paths held in Config; nothing here checks whether they exist.
		if (beSdcard) {
			return Config.sdCardDownPath;
		} else {
			return Config.mobileDownPath;
		}
	}

	/**
	 * 以Dialog形式打开一个全屏Activity
	 * 
	 * @param context
	 *            执行本方法的Actiity对象本身
	 * @param intentExternBundle
	 *            参数
	 * @param openActivity
	 *            打开的Activity对象
	 */
	public static void openPopupWindow(Context context, Bundle intentExternBundle, Class<?> openActivity) {
		// Each side is seven eighths of the screen using integer division: a width of 480 gives
		// 480 - 60 = 420.
		int width = Config.screenWidth - Config.screenWidth / 8;// 模态窗口在屏幕中的宽度
		int height = Config.screenHeight - Config.screenHeight / 8;// 模态窗口在屏幕中的高度
		openPopupWindow(context, intentExternBundle, openActivity, width, height);
	}

	/**
	 * 以Dialog形式打开一个Activity
	 * 
	 * @param context
	 *            执行本方法的Actiity对象本身
	 * @param intentExternBundle
	 *            参数
	 * @param openActivity
	 *            打开的Activity对象
	 * @param width
	 *            模态窗口在屏幕中的宽度
	 * @param height
	 *            模态窗口在屏幕中的高度
	 * 
	 */
	public static void openPopupWindow(Context context, Bundle intentExternBundle, Class<?> openActivity, int width,
			int height) {
		Intent intent = new Intent(context, openActivity);
		intent.putExtras(intentExternBundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The class name serves as the activity id, and CLEAR_TOP is always set, so opening the
		// same class again recreates it.
		View view = ((ActivityGroup) context).getLocalActivityManager().startActivity(openActivity.getName(), intent)
				.getDecorView();
		// 模态Dialog布局结束后要显示的全屏布局

		// 全屏模态弹出框对象
		Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		// 当按下系统Back键
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key code is checked, so either the down or the up event of the Back key
				// dismisses the dialog and consumes the event.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.setTitle("");
		// 将布局设置给Dialog
		dialog.setContentView(view);
		// 显示模态对话框
		dialog.show();

		// 设置对话框窗口尺寸
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// The size is applied after show(), so it overrides the dimensions the dialog window took
		// from its style.
		layoutParams.width = width;
		layoutParams.height = height;
		dialog.getWindow().setAttributes(layoutParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and MobclickAgent.onPause below are paired, so the time
		// between them is counted as usage.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// No extra cleanup is done here; the push service started in onCreate is not stopped.
		super.onDestroy();
	}

}

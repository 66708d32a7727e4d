/*
 * Displays one comic page bitmap in an ImageView driven by its own Matrix. It fits each new bitmap
 * per Config.picZoom, lets the user drag an oversized page or pinch-zoom, and calls checkboundary
 * after each change to keep the page against the screen edges. A GestureDetector supplies double
 * taps, which animate a zoom, and confirmed single taps, which pan toward a page edge or, when
 * already there, report the tapped screen third to OnShowTipsListener. Animations run in run() on
 * a new Thread that mutates matrix and posts to a Handler, which clamps and applies it. The
 * zoomCale/moveX/moveY fields carry the animation request, and imageIsMoveOrZooming blocks touches
 * and overlapping animations.
 */
package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView implements Runnable, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	Bitmap bitmap;
	/**
	 * Ratio of the current finger spacing to the spacing when the pinch began.
	 */
	float cale = 0.0f;
	/**
	 * Number of 5-pixel steps run() will pan; the sign gives the direction.
	 */
	int moveX = 0;
	int moveY = 0;
	/**
	 * Target scale for run(); 0 means no zoom is pending.
	 */
	float zoomCale = 0.0f;
	static final int TOUCHTYPE_MOVE = 1;
	static final int TOUCHTYPE_ZOOM = 2;
	int touchType = 0;
	int endX = 0;
	int endY = 0;
	/**
	 * Cached on-screen bounds of the page, refreshed after every touch event and every clamp.
	 */
	MyRect matrixInfoRect = null;
	Matrix matrix = null;
	/**
	 * Snapshot taken at press and pointer-up; drags and pinches rebuild from it so each event
	 * applies the total offset since the gesture began instead of stacking.
	 */
	Matrix saveMatrix = null;

	/**
	 * Set once the current press has dragged or zoomed, so the later tap is not treated as a page
	 * tap.
	 */
	boolean isMoveOrZoom = false;
	boolean imageIsMoveOrZooming = false;

	PointF downPoint = null;
	PointF upPoint = null;
	PointF midPointF = null;
	float startDistance;

	/**
	 * Edge limits recomputed by checkboundary for the current page size.
	 */
	int maxLeft = 0;
	int maxTop = 0;
	int maxRight = 0;
	int maxBottom = 0;

	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_LEFT = 5;
	public static final int DIRECTION_TOP = 1;
	public static final int DIRECTION_RIGHT = 7;
	public static final int DIRECTION_BOTTOM = 3;

	public static final int CLICK_LEFT = 1;
	public static final int CLICK_CENTER = 3;
	public static final int CLICK_RIGHT = 2;

	/**
	 * init and moveImageToTransverse compare this with the literals 1 and 2 rather than with the
	 * DIRECTION constants.
	 */
	public int readDirection = DIRECTION_NONE;
	/**
	 * With true, a left tap moves backward and a right tap forward; false swaps them.
	 */
	public boolean isGoForward = true;
	public boolean isPlayForward = false;

	OnShowTipsListener listener;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ImageView.ScaleType.MATRIX);
		// Because this class also implements OnDoubleTapListener, the detector reports double taps
		// and confirmed single taps to it.
		gd = new GestureDetector(context, this);
		downPoint = new PointF();
		upPoint = new PointF();
		matrix = new Matrix();
		saveMatrix = new Matrix();
	}

	public MyImageView(Context context) {
		this(context, null);
	}

	public void setOnShowTipsListener(OnShowTipsListener listener) {
		this.listener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The drawable must be set before init, because getMatrixInfo reads its bounds.
		super.setImageBitmap(bm);
		bitmap = bm;
		downPoint = new PointF();
		upPoint = new PointF();
		matrix = new Matrix();
		saveMatrix = new Matrix();

		init();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (bitmap != null) {
		}
		super.onDraw(canvas);
	}

	private GestureDetector gd;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector sees every event first so it can time taps and double taps.
		if (gd.onTouchEvent(event)) {
			return false;
		}

		// During an animation, touches are swallowed so they don't compete with the background
		// thread for matrix.
		if (imageIsMoveOrZooming) {
			return true;
		}

		if (bitmap != null) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				saveMatrix.set(matrix);
				// Raw screen coordinates are used; this point later serves as the tap's start and
				// as the double-tap zoom centre.
				downPoint.set(event.getRawX(), event.getRawY());

				touchType = TOUCHTYPE_MOVE;
				isMoveOrZoom = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = distance(event);

				// A pinch starts only when the fingers are more than 5 px apart, which keeps
				// startDistance away from zero before the division below.
				if (startDistance > 5f) {
					touchType = TOUCHTYPE_ZOOM;
					midPointF = getMidPoinF(event);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				if (touchType == TOUCHTYPE_ZOOM) {

					float distance = distance(event);
					if (distance > 10f) {

						matrix.set(saveMatrix);
						// For example, fingers that start 200 px apart and are now 300 px apart
						// give 1.5, applied around the midpoint.
						cale = distance / startDistance;
						matrix.postScale(cale, cale, midPointF.x, midPointF.y);

						isMoveOrZoom = true;
					}
				} else if (touchType == TOUCHTYPE_MOVE
						&& (matrixInfoRect.width > Config.screenWidth
								|| matrixInfoRect.height > Config.screenHeight)) {

					// Dragging is allowed only when the page exceeds the screen, and the page
					// moves 1.5 times the finger travel: 40 px of finger movement gives 60 px.
					float currentMoveX = event.getRawX() - downPoint.x + (event.getRawX() - downPoint.x) / 2;
					float currentMoveY = event.getRawY() - downPoint.y + (event.getRawY() - downPoint.y) / 2;

					if (Math.abs(currentMoveX) > 0 || Math.abs(currentMoveY) > 0) {

						matrix.set(saveMatrix);

						matrix.postTranslate(currentMoveX, currentMoveY);
						isMoveOrZoom = true;

					}
				}
				checkboundary();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The zoom ends and the result is re-snapshotted; touchType 0 means the remaining
				// finger won't drag until a new press.
				touchType = 0;
				saveMatrix.set(matrix);

				break;

			default:
				break;
			}

			setImageMatrix(matrix);
			matrixInfoRect = getMatrixInfo(matrix);
		}

		// Consumed, so the moves and the lift of this press come here too.
		return true;
	}

	private void checkboundary() {
		// 边界控制
		matrixInfoRect = getMatrixInfo(matrix);

		// Stored for picZoom 1, which reapplies this scale to the next page.
		Config.lastScale = matrixInfoRect.width / (float) Config.screenWidth;

		float endX = 0f;
		float endY = 0f;

		// A page wider than the screen may slide until its left edge reaches screenWidth - width,
		// which on a 1080 screen with width 1500 is -420, and its right edge may not exceed width,
		// which keeps left at or below 0. A narrower page is pinned to the centre: width 800 gives
		// maxLeft 140 and maxRight 940.
		if (matrixInfoRect.width >= Config.screenWidth) {

			maxLeft = Config.screenWidth - matrixInfoRect.width;
			maxRight = matrixInfoRect.width;
		} else {

			maxLeft = (Config.screenWidth - matrixInfoRect.width) / 2;
			maxRight = (Config.screenWidth - matrixInfoRect.width) / 2 + matrixInfoRect.width;

		}

		if (matrixInfoRect.height >= Config.screenHeight) {

			maxTop = Config.screenHeight - matrixInfoRect.height;
			maxBottom = matrixInfoRect.height;

		} else {

			maxTop = (Config.screenHeight - matrixInfoRect.height) / 2;
			maxBottom = (Config.screenHeight - matrixInfoRect.height) / 2 + matrixInfoRect.height;

		}

		// The left violation is checked before the right; the result is the shift that brings the
		// offending edge back to its limit.
		endX = (matrixInfoRect.left < maxLeft) ? (maxLeft - matrixInfoRect.left)
				: (matrixInfoRect.right > maxRight) ? (maxRight - matrixInfoRect.right) : 0;

		endY = (matrixInfoRect.top < maxTop) ? (maxTop - matrixInfoRect.top)
				: (matrixInfoRect.bottom > maxBottom) ? (maxBottom - matrixInfoRect.bottom) : 0;

		if (endX != 0 || endY != 0)
			matrix.postTranslate(endX, endY);

	}

	private void init() {

		// The matrix is still identity here, so this holds the bitmap's natural size. For example,
		// 720 wide on a 1080 screen scales by 1.5.
		matrixInfoRect = getMatrixInfo(matrix);

		// picZoom: 0 fit width, 1 fit width then reuse last scale, 2 unchanged
		if (Config.picZoom == 0) {
			float scale = Config.screenWidth / (float) matrixInfoRect.width;
			matrix.postScale(scale, scale, 0, 0);
		} else if (Config.picZoom == 1) {
			float scale = Config.screenWidth / (float) matrixInfoRect.width;
			matrix.postScale(scale, scale, 0, 0);
			if (Config.lastScale != 0)
				matrix.postScale(Config.lastScale, Config.lastScale, 0, 0);
		} else if (Config.picZoom == 2) {

		}

		// These locals shadow the fields, so init does not start an animation. matrixInfoRect
		// still holds the pre-scale size, and checkboundary below re-reads the scaled bounds and
		// clamps.
		int moveX = 0;
		int moveY = 0;

		if (matrixInfoRect.width > Config.screenWidth)
			moveX = (readDirection == 1) ? 0 : Config.screenWidth - matrixInfoRect.width;
		else
			moveX = (Config.screenWidth - matrixInfoRect.width) / 2;

		if (matrixInfoRect.height > Config.screenHeight)
			moveY = (0);
		else
			moveY = (Config.screenHeight - matrixInfoRect.height) / 2;

		matrix.postTranslate(moveX, moveY);
		checkboundary();

		setImageMatrix(matrix);
	}

	private void zoom() {
		// A width more than 30 px away from the screen width returns to fit-width, so 2160 on 1080
		// gives 0.5; otherwise the zoom target is 1.8.
		if (matrixInfoRect.width - Config.screenWidth > 30)
			zoomCale = Config.screenWidth / (float) matrixInfoRect.width;
		else if (Config.screenWidth - matrixInfoRect.width > 30)
			zoomCale = Config.screenWidth / (float) matrixInfoRect.width;
		else
			zoomCale = 1.8f;

		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Created with no Looper, so it runs on the thread that built the view; every animation step
	 * is clamped and applied there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			checkboundary();
			setImageMatrix(matrix);

		}
	};

	@Override
	public void run() {
		// The check-and-set is synchronized so that a second thread started during an animation
		// returns at once.
		synchronized (this) {
			if (imageIsMoveOrZooming)
				return;

			imageIsMoveOrZooming = true;
		}

		if (zoomCale > 1f) {
			for (int i = 1; i <= 50; i++) {
				matrix.set(saveMatrix);
				// This takes 50 linear steps around the press point. With zoomCale 1.8, step i
				// scales by 1 + 0.016i and ends at 1.8.
				matrix.postScale((zoomCale - 1f) / 50 * i + 1f, (zoomCale - 1f) / 50 * i + 1f, downPoint.x, downPoint.y);
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {

				}
			}
			zoomCale = 0.0f;
		} else if (zoomCale > 0f && zoomCale < 1f) {
			for (int i = 1; i <= 50; i++) {
				matrix.set(saveMatrix);
				// Shrinks in 50 steps around the press point; with zoomCale 0.5, step i scales by
				// 1 - 0.01i.
				matrix.postScale(1f - (1f - zoomCale) / 50 * i, 1f - (1f - zoomCale) / 50 * i, downPoint.x, downPoint.y);
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {

				}
			}

			zoomCale = 0.0f;
		}

		// Each step moves 5 px with a 3 ms pause, so moveX of -84 pans 420 px left; the handler
		// clamps every step.
		for (int i = 0; i < Math.abs(moveX); i++) {

			if (moveX > 0)
				matrix.postTranslate(5f, 0);
			else
				matrix.postTranslate(-5f, 0);
			handler.sendEmptyMessage(0);
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {

			}
		}

		for (int i = 0; i < Math.abs(moveY); i++) {

			if (moveY > 0)
				matrix.postTranslate(0, 5f);
			else
				matrix.postTranslate(0, -5f);
			handler.sendEmptyMessage(0);
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {

			}
		}

		// This clears the request and unlocks touches for the next gesture.
		moveX = 0;
		moveY = 0;
		imageIsMoveOrZooming = false;
	}

	private boolean clickLeft() {

		// Left means the opposite of isGoForward.
		if (isGoForward)
			isPlayForward = false;
		else
			isPlayForward = true;
		return moveImage(isPlayForward);
	}

	private boolean clickRight() {
		if (isGoForward)
			isPlayForward = true;
		else
			isPlayForward = false;
		return moveImage(isPlayForward);
	}

	private boolean moveImage(boolean isForward) {
		if (bitmap != null) {

			// A horizontal pan is tried when the page is more than 30 px wider than the screen,
			// otherwise a vertical one when it is more than 30 px taller; false lets the caller
			// report the tap instead.
			if (matrixInfoRect.width - Config.screenWidth > 30) {
				return moveImageToTransverse(isForward);
			} else if (matrixInfoRect.height - Config.screenHeight > 30) {
				return moveImageToLongitudinal(isForward);
			}

		}
		return false;
	}

	private boolean moveImageToTransverse(boolean isForward) {

		// This is the step count for 90% of the screen width: 1080 gives 108 * 9 / 5 = 194 steps,
		// or 970 px.
		int currentMove = Config.screenWidth / 10 * 9 / 5;

		endX = 0;
		// Forward with readDirection 1 targets the right edge, where left = screenWidth - width;
		// other forward cases target left 0. Backward does the reverse.
		if (isForward) {
			if (readDirection == 1) {
				endX = Config.screenWidth - matrixInfoRect.width;
			} else if (readDirection == 2) {
				endX = 0;
			}

			else {
				endX = 0;
			}
		} else {
			if (readDirection == 1) {
				endX = 0;
			} else if (readDirection == 2) {
				endX = Config.screenWidth - matrixInfoRect.width;
			}

			else {
				endX = Config.screenWidth - matrixInfoRect.width;

			}
		}

		if (matrixInfoRect.left != endX) {
			// Far targets get one 90% screen step, and near ones are reached directly, in 5 px
			// steps rounded up. True means a pan started, false that it is already at the edge.
			if (Math.abs(endX - matrixInfoRect.left) > currentMove * 5 + 50) {
				if (endX - matrixInfoRect.left > 0)
					moveX = currentMove;
				else
					moveX = -currentMove;
			} else {
				// For example, left -420 with endX 0 is within 194 * 5 + 50 = 1020, so moveX =
				// (420 + 4) / 5 = 84 steps.
				moveX = (endX - matrixInfoRect.left + (endX > matrixInfoRect.left ? 4 : -4)) / 5;
			}

			Thread t = new Thread(this);
			t.start();
			return true;
		}

		return false;
	}

	private boolean moveImageToLongitudinal(boolean isForward) {
		int currentMove = Config.screenHeight / 10 * 9 / 5;

		endY = 0;
		// Forward aligns the page bottom with the screen bottom, and backward aligns the top.
		if (isForward) {
			endY = Config.screenHeight - matrixInfoRect.height;
		} else {
			endY = 0;
		}

		if (matrixInfoRect.top != endY) {
			if (Math.abs(endY - matrixInfoRect.top) > currentMove * 5 + 50) {
				if (endY - matrixInfoRect.top > 0)
					moveY = +currentMove;
				else
					moveY = -currentMove;
			} else {
				moveY = (endY - matrixInfoRect.top + (endY > matrixInfoRect.top ? 4 : -4)) / 5;
			}

			Thread t = new Thread(this);
			t.start();
			return true;
		}

		return false;
	}

	// 计算两点间的距离
	private float distance(MotionEvent ev) {
		// Only the first two pointers count, and these are view-local coordinates, while dragging
		// uses raw screen ones.
		float x = ev.getX(1) - ev.getX(0);
		float y = ev.getY(1) - ev.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}

	private PointF getMidPoinF(MotionEvent ev) {
		float x = (ev.getX(1) + ev.getX(0)) / 2;
		float y = (ev.getY(1) + ev.getY(0)) / 2;
		return new PointF(x, y);
	}

	/**
	 * 获取矩阵的左上坐标和宽高信息
	 */
	private MyRect getMatrixInfo(Matrix matrix) {

		// The drawable must be set. Both sizes use the X scale because every scale applied here is
		// uniform, and the values are truncated to int.
		Rect rect = getDrawable().getBounds();
		float[] f = new float[9];
		matrix.getValues(f);

		MyRect matrixRect = new MyRect();
		matrixRect.left = (int) f[Matrix.MTRANS_X];
		matrixRect.top = (int) f[Matrix.MTRANS_Y];
		matrixRect.right = (int) (matrixRect.left + (rect.width() * f[Matrix.MSCALE_X]));
		matrixRect.bottom = (int) (matrixRect.top + (rect.height() * f[Matrix.MSCALE_X]));
		matrixRect.width = matrixRect.right - matrixRect.left;
		matrixRect.height = matrixRect.bottom - matrixRect.top;

		return matrixRect;
	}

	/**
	 * Screen-space pixel bounds, with width and height kept alongside the edges.
	 */
	class MyRect {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public int width;
		public int height;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		Log.v("", "onDown");
		return false;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.v("", "onFling");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		Log.v("", "onLongPress");

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.v("", "onScroll");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		Log.v("", "onShowPress");

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		Log.v("", "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		Log.v("", "onDoubleTap");
		// The zoom centres on downPoint and scales from saveMatrix.
		zoom();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		Log.v("", "onDoubleTapEvent");
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		Log.v("", "onSingleTapConfirmed");

		if (isMoveOrZoom || imageIsMoveOrZooming)
			return true;

		upPoint.set(event.getRawX(), event.getRawY());

		if ((upPoint.x - downPoint.x) > 30 && Math.abs(upPoint.y - downPoint.y) < 50) {
			return clickLeft();

		} else if ((upPoint.x - downPoint.x) < -30 && Math.abs(upPoint.y - downPoint.y) < 50) {

			return clickRight();
		} else if (event.getRawX() < Config.screenWidth / 3) {

			if (clickLeft()) {
				return false;
			} else {
				listener.onClick(CLICK_LEFT);
			}
		} else if (event.getRawX() < Config.screenWidth / 3 * 2) {
			listener.onClick(CLICK_CENTER);
		} else if (event.getRawX() < Config.screenWidth) {
			if (clickRight()) {
				return false;
			} else {
				listener.onClick(CLICK_RIGHT);
			}
		}
		return false;
	}

	public interface OnShowTipsListener {
		public void onClick(int clickPosition);
	}
}

/*
 * Image view that lets the user pan and pinch-zoom its drawable through an image matrix, and
 * reacts to touch only after setAllowTouch(true). onMeasure fits the drawable into the view at
 * scale 1, centers it, and records the fitted size in mOrigWidth and mOrigHeight. The touch
 * listener and ScaleListener share those sizes, the view size, mSaveScale and mMatrix. Each drag
 * or scale step changes mMatrix and then calls fixTrans, which shifts the translation back into
 * the allowed range for the current content size. A touch that ends almost where it began calls
 * performClick.
 */
package com.melterio.imageViewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * A custom image view class to enlarge/shrink an image using a pinch zoom
 */
public class TouchImageView extends ImageView {

	// This matrix is used to move and zoom the image
	private Matrix mMatrix;
	
	// Touch states; CLICK is the largest movement, in pixels, still treated as a click
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * The click test uses a strict less-than on whole-pixel distances, so a click needs under 3
	 * pixels of motion on each axis.
	 */
	private static final int CLICK = 3;	
	/**
	 * Size of the drawable once fitted into the view at scale 1; multiplied by mSaveScale, it
	 * gives the current content size.
	 */
	protected float mOrigWidth, mOrigHeight;
	private int mOldMeasuredWidth, mOldMeasuredHeight;
	private int mViewWidth, mViewHeight;
	private static final float MAX_SCALE = 5f;
	private static final float MIN_SCALE = 1.0f;
	private int mMode = NONE;
	/**
	 * Zoom relative to the fitted size, kept between MIN_SCALE and MAX_SCALE by onScale.
	 */
	private float mSaveScale = 1f;
    private PointF mLast, mStart;
    private Context mContext;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Starts false; while false the listener skips every event but still returns true, so the
     * events are consumed.
     */
    private boolean mAllowTouch;
    
    public TouchImageView(Context theContext) {		
		super(theContext);
		sharedConstructing(theContext);
	}
    
    public TouchImageView(Context theContext, AttributeSet theAttrs) {
    	super(theContext, theAttrs);
    	sharedConstructing(theContext);
    }

    private void sharedConstructing(Context theContext) {
        super.setClickable(true);
		mContext = theContext;
		mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
		mLast = new PointF();
		mStart = new PointF();
		mMode = NONE;
		mSaveScale = 1f;
		mMatrix = new Matrix();
		setImageMatrix(mMatrix);
		// Drawing goes through mMatrix only because the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
		mAllowTouch = false;

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View theView, MotionEvent theEvent) {

				if(mAllowTouch) {
					// The detector sees each event before the switch, so onScaleBegin can set ZOOM
					// first; while in ZOOM, ACTION_MOVE does not drag.
					mScaleDetector.onTouchEvent(theEvent);
					PointF curr = new PointF(theEvent.getX(), theEvent.getY());
					
					switch (theEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: 
						{
							mLast.set(curr);
							mStart.set(mLast);
							mMode = DRAG;
							break;
						}
						case MotionEvent.ACTION_MOVE: 
						{
							if (mMode == DRAG) {
								float deltaX = curr.x - mLast.x;
								float deltaY = curr.y - mLast.y;
								// An axis whose scaled content fits inside the view does not move:
								// with view width 1000 and mOrigWidth 1000, scale 1 gives 0, while
								// scale 2 gives content 2000 and passes the delta through.
								float fixTransX = getFixDragTrans(deltaX, mViewWidth, mOrigWidth * mSaveScale);
								float fixTransY = getFixDragTrans(deltaY, mViewHeight, mOrigHeight * mSaveScale);
								mMatrix.postTranslate(fixTransX, fixTransY);
								fixTrans();
								// Deltas are taken between consecutive events, so mLast moves with
								// each drag step.
								mLast.set(curr.x, curr.y);
							}
							break;
						}
						case MotionEvent.ACTION_UP: 
						{
							mMode = NONE;
							// Distance is measured from the ACTION_DOWN point, not from the last
							// move.
							int xDiff = (int) Math.abs(curr.x - mStart.x);
							int yDiff = (int) Math.abs(curr.y - mStart.y);
							if (xDiff < CLICK && yDiff < CLICK) {
								theView.performClick();
							}
							break;
						}
						
						case MotionEvent.ACTION_POINTER_UP: 
						{
							// Lifting one finger of a pinch ends the mode, so dragging starts
							// again only on the next ACTION_DOWN.
							mMode = NONE;
							break;
						}
					}
					
					setImageMatrix(mMatrix);
					
					// Perform the transformation
					invalidate();
				}
				return true;
			}
		});
	}
    
    @Override
    public boolean performClick() {
        return super.performClick();
    }
    
    /**
    * Allows or prevents touching the image view.
    * @param isAllowTouch - a flag to allow or prevent touching
    */
    public void setAllowTouch(boolean isAllowTouch) {
     mAllowTouch = isAllowTouch;
    }
   
	/**
	 * onScaleBegin switches to ZOOM, and onScale applies each step's factor within the scale
	 * limits.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector theDetector) {
            mMode = ZOOM;
            return true;
        }

        @Override
		public boolean onScale(ScaleGestureDetector theDetector) {
			float scaleFactor = theDetector.getScaleFactor();
			float origScale = mSaveScale;
			// Clamping recomputes the factor so the matrix lands exactly on the limit: from 4 with
			// factor 1.5 the total would be 6, so it becomes 5 and the factor becomes 5/4 = 1.25.
			mSaveScale *= scaleFactor;
			if (mSaveScale > MAX_SCALE) {
				mSaveScale = MAX_SCALE;
				scaleFactor = MAX_SCALE / origScale;
			} else if (mSaveScale < MIN_SCALE) {
				mSaveScale = MIN_SCALE;
				scaleFactor = MIN_SCALE / origScale;
			}
			// While the content still fits the view on either axis, scaling pivots on the view
			// center; otherwise it pivots on the fingers' focus point.
			if (mOrigWidth * mSaveScale <= mViewWidth
					|| mOrigHeight * mSaveScale <= mViewHeight)
				mMatrix.postScale(scaleFactor, scaleFactor, mViewWidth / 2, mViewHeight / 2);
			else
				mMatrix.postScale(scaleFactor, scaleFactor, theDetector.getFocusX(), theDetector.getFocusY());
			fixTrans();
			return true;
		}
	}

	/**
	 * Reads the matrix's current translation and adds whatever correction getFixTrans gives for
	 * each axis.
	 */
	void fixTrans() {
		float[] values = new float[9];		
		mMatrix.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float fixTransX = getFixTrans(transX, mViewWidth, mOrigWidth * mSaveScale);
		float fixTransY = getFixTrans(transY, mViewHeight, mOrigHeight * mSaveScale);

		if (fixTransX != 0 || fixTransY != 0) {
			mMatrix.postTranslate(fixTransX, fixTransY);
		}
	}

	/**
	 * Content smaller than the view may sit anywhere in [0, view - content]; larger content must
	 * stay in [view - content, 0]. With view 1000 and content 1500, trans 100 returns -100 and
	 * trans -600 returns 100.
	 */
	private float getFixTrans(float theTrans, float theViewSize, float theContentSize) {
		float minTrans, maxTrans;

		if (theContentSize <= theViewSize) {
			minTrans = 0;
			maxTrans = theViewSize - theContentSize;
		} else {
			minTrans = theViewSize - theContentSize;
			maxTrans = 0;
		}

		if (theTrans < minTrans)
			return -theTrans + minTrans;
		if (theTrans > maxTrans)
			return -theTrans + maxTrans;
		return 0;
	}

	/**
	 * Returns the drag delta unchanged only when the content is larger than the view on this axis.
	 */
	float getFixDragTrans(float theDelta, float theViewSize, float theContentSize) {
		if (theContentSize <= theViewSize) {
			return 0;
		}
		return theDelta;
	}


	@Override
	protected void onMeasure(int theWidthMeasureSpec, int theHeightMeasureSpec) {
		super.onMeasure(theWidthMeasureSpec, theHeightMeasureSpec);
		// The view size comes from the measure specs, and every bound check in this class compares
		// against it.
		mViewWidth = MeasureSpec.getSize(theWidthMeasureSpec);
		mViewHeight = MeasureSpec.getSize(theHeightMeasureSpec);

		// Rescales image when the view size changes
		if (mOldMeasuredHeight == mViewWidth && mOldMeasuredHeight == mViewHeight || mViewWidth == 0 || mViewHeight == 0)
			return;
		mOldMeasuredHeight = mViewHeight;
		mOldMeasuredWidth = mViewWidth;

		// Fitting happens only when unzoomed; a zoomed image keeps its matrix and only gets its
		// translation corrected below.
		if (1.0f == mSaveScale) {
			Drawable drawable = getDrawable();
			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
				return;

			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();
			Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);
			float scaleX = (float) mViewWidth / bmWidth;
			float scaleY = (float) mViewHeight / bmHeight;
			// The smaller ratio makes the image fit both ways: view 1080x1920 and drawable
			// 2000x1000 give 0.54 and 1.92, so 0.54, an image of 1080x540, and 690 pixels of free
			// space above and below.
			float scale = Math.min(scaleX, scaleY);
			mMatrix.setScale(scale, scale);

			// Center the image
			float redundantYSpace = mViewHeight - (scale * bmHeight);
			float redundantXSpace = mViewWidth - (scale * bmWidth);
			redundantYSpace /= 2;
			redundantXSpace /= 2;

			mMatrix.postTranslate(redundantXSpace, redundantYSpace);
			// The free space is removed on both sides, so these equal scale times the drawable's
			// intrinsic size.
			mOrigWidth = mViewWidth - redundantXSpace * 2;
			mOrigHeight = mViewHeight - redundantYSpace * 2;
			setImageMatrix(mMatrix);
		}
		fixTrans();
	}
	
}

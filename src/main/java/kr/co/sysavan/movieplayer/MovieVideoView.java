package kr.co.sysavan.movieplayer;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Holds the SurfaceView the movie is drawn on, centred and sized by the view mode: 0 fits the whole
 * video inside (bars on two sides), 1 fills the view with the video (cut on two sides), any other
 * mode stretches it to the view. The video's aspect is known once setVideoSize has been called;
 * until then the surface fills the view.
 */
public class MovieVideoView extends ViewGroup {
    private static final int VIEW_MODE_FIT = 0;
    private static final int VIEW_MODE_FILL = 1;

    private final SurfaceView mSurfaceView;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mViewMode = VIEW_MODE_FIT;

    public MovieVideoView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int surfaceWidth = width;
        int surfaceHeight = height;
        if ((mViewMode == VIEW_MODE_FIT || mViewMode == VIEW_MODE_FILL) && mVideoWidth > 0 && mVideoHeight > 0) {
            // The aspects are compared by cross-multiplying in long, with no division and no
            // overflow. A 1920x1080 video in a 1080x1080 view gives 1920·1080 > 1080·1080, so it
            // is wider.
            boolean videoWider = (long) mVideoWidth * height > (long) mVideoHeight * width;
            // Fitting a wider video, or filling with a taller one, keeps the view's width.
            if (videoWider == (mViewMode == VIEW_MODE_FIT)) {
                // Fitting 1920x1080 into a 1080x1920 view gives a height of 1080·1080/1920 = 607.
                surfaceHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                surfaceWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When filling makes the surface larger than the view, left or top goes negative and the
        // overflow is cut equally from both sides.
        int left = (r - l - mSurfaceView.getMeasuredWidth()) / 2;
        int top = (b - t - mSurfaceView.getMeasuredHeight()) / 2;
        mSurfaceView.layout(left, top, left + mSurfaceView.getMeasuredWidth(), top + mSurfaceView.getMeasuredHeight());
    }
}

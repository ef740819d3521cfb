package fr.calravex.phallaina.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.utils.UIHelper;

/**
 * GL surface hosting the native player. Touches are forwarded in normalized view coordinates.
 */
public class GLPlayerView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	public static final int OPENGL_VERSION = 2; 		/**< OpenGL version */

    private GLRenderer glRenderer;
    public transient GLPlayerViewDelegate delegate;

	public GLPlayerView(Context context) {
		super(context);
		init(context);
	}

	/** Constructor.
	 * @param context Activity Context where this View is
	 * @param attrs	Attributes that come from the definition XML file	 */
	public GLPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
        // The native renderer requires an OpenGL ES 2 context.
        setEGLContextClientVersion(OPENGL_VERSION);
        // The context is dropped on pause. CorePlayer.restore() in onResume rebuilds what was
        // lost.
        setPreserveEGLContextOnPause(false); // restaure resources ourself

		// 16-bit color with a 16-bit depth buffer and no alpha or stencil. The holder format below
		// matches this config.
		setEGLConfigChooser(5,6,5,0,16,0);
        getHolder().setFormat(PixelFormat.RGB_565);
        wasPaused = false;

        // Set the Renderer for drawing on the GLSurfaceView
	    glRenderer = new GLRenderer();
        final float density = this.getResources().getDisplayMetrics().density;
        glRenderer.setScreenDensity(density);
        setRenderer(glRenderer);

        // Render the view continuously
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // The detector is created only once per view.
        if (m_gestureDetector == null) {
            m_gestureDetector = new GestureDetectorCompat(context, this);
            m_gestureDetector.setOnDoubleTapListener(this);
        }
	}

    private boolean wasPaused;

    private GestureDetectorCompat m_gestureDetector = null;

    // region: Playback control

    public void startAnimation() {
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void stopAnimation() {
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // end region: Playback control
    //------------------------------------------------------------------------------------------
    // region: Application lifecycle

    /**
     * Pause the Player
     */
    public void onPause() {
        super.onPause();

        // Switching to on-demand rendering stops the continuous onDrawFrame calls.
        stopAnimation(); // Inhibit controller onDrawFrame()

        CorePlayer.get().suspend();
        wasPaused = true;
    }

    /**
     * Resume the Player
     */
    public void onResume() {
        super.onResume();

        startAnimation();

        // restore() runs only after a real pause, not on the first resume.
        if (wasPaused) {
            CorePlayer.get().restore(); // Unfrost the player
            // Enable user interaction by showing the UI controls
            PhallainaActivity.get().showControls();
            wasPaused = false;
        }
    }

    // end region: Application lifecycle
    //------------------------------------------------------------------------------------------
    // region: Touch management

    private float touchBeginX, touchBeginY;

    /** This method is called automatically when a touch event is detected from Android */
    public boolean onTouchEvent(final MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are divided by the view size, so 0..1 on each axis. For example,
                // x=540 on a 1080px-wide view gives 0.5.
                CorePlayer.get().touchBegan(event.getX() / getWidth(), event.getY() / getHeight());
                if (delegate!=null) {
                    delegate.playerViewDidScrollBegin();
                }
                // The down position is kept to tell a tap from a drag on ACTION_UP.
                touchBeginX=event.getX(); touchBeginY=event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                CorePlayer.get().touchMoved(event.getX() / getWidth(), event.getY() / getHeight());
                break;
            case MotionEvent.ACTION_UP:
                CorePlayer.get().touchEnded(event.getX() / getWidth(), event.getY() / getHeight());

                // A small click?
                float xDist = Math.abs(event.getX() - touchBeginX);
                float yDist = Math.abs(event.getY() - touchBeginY);
                // Movement within 4dp on both axes counts as a tap. At density 2 that is 8px.
                float pxEpsilon = UIHelper.dpToPx(4);

                if (delegate != null && xDist<=pxEpsilon && yDist<=pxEpsilon) {
                    delegate.playerViewDidTap(new PointF(event.getX(),event.getY()));
                }

                break;
        }

        // Every event reaches both the native player and the detector. onDown returns true so the
        // detector keeps receiving the rest of the gesture.
        return m_gestureDetector.onTouchEvent(event);
    }

    // region: Gesture detector

    public boolean onDown(MotionEvent e) {
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // A double tap pauses the player and its delegate.
        CorePlayer.get().pause();
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    // end region: Gesture detector
    //------------------------------------------------------------------------------------------
    // region: Player view delegate

    public interface GLPlayerViewDelegate {
        void playerViewDidTap(PointF pt);
        void playerViewDidScrollBegin();
    }

    // end region: Player view delegate


    // end region: Touch management
    //------------------------------------------------------------------------------------------

}

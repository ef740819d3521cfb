package fr.calravex.phallaina.core;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

	private boolean isGLContextValid;

	/**< current OpenGL view size */
	private int glWidth, glHeight;
	private float screenDensity;

    // Stat smoothing
    private long lastRealTimeMeasurement_ms;
    /**
     * Starts at about 16.67 ms, i.e. one frame at 60 fps.
     */
    private double smoothedDeltaRealTime_ms = 16.666666f;
    /**
     * Each frame moves the smoothed value 20% of the way toward the moving average.
     */
    static final double smoothFactor = 0.2f;
    /**
     * Approximate moving average over 40 frames: new = (39 * old + sample) / 40.
     */
    static final double movAveragePeriod = 40;
    private double movAverageDeltaTime_ms = smoothedDeltaRealTime_ms;


    public GLRenderer() { }

    public void setScreenDensity(float density) {
        screenDensity = density;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Called when the surface is created or recreated

        // A new surface: the next onSurfaceChanged tells the player its size, even when unchanged,
        // and the first frame does not measure the time spent without a surface.
        onSurfaceLost();
        lastRealTimeMeasurement_ms = 0;

		// Set the background color
        GLES20.glClearColor(0, 0, 0, 1);

        // Density is forced to 1 here, overriding the value given through setScreenDensity.
        screenDensity = 1;

        CorePlayer.get().surfaceCreated();

        // Reset the story controller now that the GL surface exists
        StoryController.releaseInstance();
        // The story controller is rebuilt on every surface creation. Picking the most recent
        // bookmark may create and save one if none exist.
        StoryController.get().setBookmark(BookmarkRepository.get().getMostRecentBookmark(), false);

        // Set last so onDrawFrame does nothing until the setup above has finished.
        isGLContextValid = true;
	}

	/** Called when the surface changed size. */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Called after the surface is created and whenever
		// the OpenGL ES surface size changes.

		GLES20.glViewport(0, 0, width, height);
        // The player is only told about a real size change.
        if (glWidth != width || glHeight != height)
        {
            glWidth = width;
            glHeight =height;
            
            //warn player of the new surface.
            CorePlayer.get().surfaceChanged(glWidth, glHeight, screenDensity);
        }
	}

	@Override
	public void onDrawFrame(GL10 gl) {

        if (isGLContextValid) {

            long currTimePick_ms = SystemClock.uptimeMillis();

            { // region Delta time smoothing
                // Retrieve the current time in real-time world
                double realTimeElapsed_ms;
                // The first frame on a surface has no previous time, so it uses the smoothed
                // value. For example, a 33 ms frame from a 16.67 average gives an average of about
                // 17.08 and a smoothed value of about 16.75.
                if (lastRealTimeMeasurement_ms > 0) {
                    realTimeElapsed_ms = currTimePick_ms - lastRealTimeMeasurement_ms;
                } else {
                    realTimeElapsed_ms = smoothedDeltaRealTime_ms;
                }
                // Update the moving average approximation of the elapsed time
                movAverageDeltaTime_ms = ((movAveragePeriod - 1) * movAverageDeltaTime_ms + realTimeElapsed_ms) / movAveragePeriod;
                // Smooth the elapsed real (world) time
                smoothedDeltaRealTime_ms += smoothFactor * (movAverageDeltaTime_ms - smoothedDeltaRealTime_ms);
                // Register from current time
                lastRealTimeMeasurement_ms = currTimePick_ms;
            }

            // The delta-time between the current call and the last call, in seconds
            double deltaSecond = smoothedDeltaRealTime_ms / 1000.0f;

            // Order per frame: advance time, report the position, then draw.
            CorePlayer.get().update(deltaSecond);

            // Report the scene position to the story controller
            StoryController.get().scenePositionDidChange(CorePlayer.get().getPosition());

            // Actually draw the new frame
            CorePlayer.get().draw();

        }
	}
	
	/**
	 * Zeroing the size makes the next onSurfaceChanged notify the player again.
	 */
	public void onSurfaceLost() {
		isGLContextValid = false;
        
        glWidth = 0;
        glHeight =0;
	}
}

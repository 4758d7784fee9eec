/*
 * A GL surface view that picks its renderer from MainActivity.screenState and hands all sensor,
 * key and touch input to it through queueEvent, so renderer fields are only written on the render
 * thread. In screen 0, while GameRenderer2.boardState is 1 and zoomLevel is not positive, touch
 * points are buffered in touchX/touchY until a swipe ends, and averageSwipeSpeed turns the buffer
 * into a speed. Other touches are forwarded as drag moves or presses. onResume and onPause start
 * and stop the GameControl and SensorHelper listeners with this view as target, and
 * surfaceDestroyed releases shared audio and renderer objects.
 */
package org.dk.blackjack;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

final class GameSurfaceView extends GLSurfaceView implements Tintable, Tickable {
  private Context context;
  private GameRenderer2 renderer;
  /**
   * Slot where the next swipe point is written; reset to 0 whenever a swipe finishes.
   */
  private int touchCount;
  /**
   * Capacity of 50 points per swipe, shared with touchY by index.
   */
  private float[] touchX = new float[50];
  private float[] touchY = new float[50];

  @Override
  public final void onShake() {
    queueEvent(new Runnable() {
      public final void run() {
        GameRenderer2.shaken = true;
      }
    });
  }

  @Override
  public final void onAccelerometer(final float x, final float y, final float z) {
    queueEvent(new Runnable() {
      public final void run() {
        renderer.accelX = x;
        renderer.accelY = y;
        renderer.accelZ = z;
      }
    });
  }

  @Override
  public final void tick() {
    queueEvent(new Runnable() {
      public final void run() {
        renderer.fixedCamera = true;
      }
    });
  }

  public GameSurfaceView(Context context) {
    super(context);
    this.context = context;
    // Value 0 gets a GameRenderer and value 1 an AppUtils renderer.
    switch (MainActivity.screenState) {
      case 0:
        renderer = new GameRenderer(context);
        break;

      case 1:
        renderer = new AppUtils(context);
        break;
    }

    // The queueEvent calls in the other methods depend on the render thread that setRenderer
    // creates.
    setRenderer(renderer);
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    queueEvent(new Runnable() {
      public final void run() {
        renderer.pendingKey = keyCode;
      }
    });

    // The key is still passed to super, so default key handling keeps working.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Each listener is stopped only if it is active, so pausing twice is harmless.
    if (SensorHelper.isListening())
      SensorHelper.stopListening();
    if (GameControl.isListening())
      GameControl.stopListening();
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (GameControl.hasSensor(context))
      GameControl.startListening(this, context);
    if (SensorHelper.hasOrientationSensor(context)) {
      SensorHelper.startListening(this, context);
    }
  }

  /**
   * Returns 0 unless some buffered point lies in the central box, -1 if any step moves left,
   * otherwise the mean of the rightward x steps; e.g. x values 500, 520, 560 give steps 20 and 40,
   * so the result is 30.
   */
  private float averageSwipeSpeed() {
    try {
      boolean found = false;
      for (int i = 0; i <= touchCount; i++) {
        float x = touchX[i];
        float y = touchY[i];
        // For a 1100 by 600 viewport the box is x 450 to 650 and y 200 to 400.
        found = (x > GameRenderer2.viewport[2] / 2 - GameRenderer2.viewport[2] / 11 && x < GameRenderer2.viewport[2] / 2
            + GameRenderer2.viewport[2] / 11 && y > GameRenderer2.viewport[3] / 2 - GameRenderer2.viewport[3] / 6 && y < GameRenderer2.viewport[3] / 2
            + GameRenderer2.viewport[3] / 6);
        if (found) break;
      }
      if (!found) return 0;

      float stepSum = 0;
      int n = 0;
      // Steps with no x change are neither counted nor rejected.
      for (int i = 1; i <= touchCount; i++) {
        if (touchX[i] - touchX[i - 1] < 0) return -1;
        if (touchX[i] - touchX[i - 1] > 0) {
          stepSum += touchX[i] - touchX[i - 1];
          n++;
        }
      }
      return (n == 0) ? 0 : (stepSum / n);
    }
    catch (Exception ignored) { }
    // Any exception while scanning also yields 0, which the caller treats as a rejected swipe.
    return 0;
  }
  
  @Override
  public final boolean onTouchEvent(final MotionEvent touchEvent) {
    // The framework reuses its event once this returns, so the queued runnables read a copy.
    final MotionEvent event = MotionEvent.obtain(touchEvent);
    try {
      // Each touch event is delayed 18 ms on the UI thread before it is handled.
      Thread.sleep(18);
    }
    catch (InterruptedException ignored) {}

    // Record a swipe while the first seat waits for one
    if (MainActivity.screenState == 0 && GameRenderer2.boardState == 1 && renderer.zoomLevel <= 0) {
      // The swipe buffer is only touched inside queued runnables, so it and averageSwipeSpeed are
      // used on the render thread alone.
      queueEvent(new Runnable() {
        public final void run() {
          // Swipe finished: finger lifted, buffer full or past the right edge of the zone
          if (event.getAction() == MotionEvent.ACTION_UP || (touchCount == 49)
              || (event.getX() > GameRenderer2.viewport[2] / 2 + GameRenderer2.viewport[2] / 8)) {
            // The closing point goes in at touchCount, and averageSwipeSpeed includes it because
            // its loops run up to touchCount inclusive.
            touchX[touchCount] = event.getX();
            touchY[touchCount] = event.getY();

            float averageSpeed = averageSwipeSpeed();
            // The buffer is cleared whether or not the swipe is accepted. Only a positive speed
            // sets boardState to 2, and that also ends this recording branch.
            touchCount = 0;
            if (averageSpeed > 0)
            {
              // zoomLevel takes the speed in pixels per rightward step.
              renderer.zoomLevel = averageSpeed;
              GameRenderer2.boardState = 2;
            }
          }
          // Point inside the swipe zone
          else if (event.getX() > GameRenderer2.viewport[2] / 2 - GameRenderer2.viewport[2] / 5) {
            touchX[touchCount] = event.getX();
            touchY[touchCount] = event.getY();
            
            // The first point of a swipe is also handed to the renderer as its start position.
            if (touchCount == 0) {
              renderer.touchY = event.getY();
              renderer.touchX = event.getX();
            }
            
            // Only record the first 48 moves
            if (touchCount < 48) touchCount++;
          }
        }
      });

      // While a swipe is being recorded, no other touch handling runs.
      return true;
    }

    // Drag moves pass only the action and y position, and only when AppUtils.dragEnabled is set.
    if (event.getAction() == MotionEvent.ACTION_MOVE && AppUtils.dragEnabled) {
      final GameSurfaceView view = this;
      queueEvent(new Runnable() {
        public final void run() {
          view.renderer.touchAction = event.getAction();
          view.renderer.touchY = event.getY();
          view.renderer.touchPending = true;
        }
      });
    }

    // Move events reach this branch too, so a drag is both queued above and passed to super.
    if (event.getAction() != MotionEvent.ACTION_DOWN) {
      return super.onTouchEvent(event);
    }
    else {
      final GameSurfaceView view = this;
      queueEvent(new Runnable() {
        public final void run() {
          view.renderer.touchX = event.getX();
          view.renderer.touchY = event.getY();
          view.renderer.touchPending = true;
          view.renderer.worldX = 2000;
        }
      });

      return true;
    }
  }

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		this.queueEvent(new Runnable() {
			public final void run() {
				GameRenderer2.gameState = 1;
				if (AppUtils.musicPlayer != null) {
					AppUtils.musicPlayer.release();
					AppUtils.musicPlayer = null;
				}
				
		    // Both references are set to null after release, so a second destroy skips the release
		    // calls.
		    if (GameRenderer.instance != null) {
          if (GameRenderer.arrowToast != null) {
            GameRenderer.arrowToast.cancel();
            GameRenderer.arrowToast = null;
          }

		      GameRenderer.instance.release();
		      GameRenderer.instance = null;
		    }	  
			}
		});    
	    
		super.surfaceDestroyed(holder);
	}
}

package host;

import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread, which gets no surface here: each requested frame runs
 * the renderer on a thread of its own, creating the surface at the view's size first. GL calls
 * draw nothing here, so a frame read back is black.
 */
@Implements(GLSurfaceView.class)
public class RendererStandIn extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        glThread.execute(() -> {
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
            renderer.onDrawFrame(null);
        });
    }
}

/*
 * Answers glReadPixels with a fixed image, so code that reads the frame buffer gets a known
 * picture.
 */
package shadows;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The GL frame buffer as glReadPixels gives it: RGBA bytes, bottom row first; the lower half red, the upper half green. */
@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // The buffer must be an IntBuffer, with each int holding one pixel. Writing by absolute
        // index leaves the buffer's position where it was.
        IntBuffer ib = (IntBuffer) pixels;
        for (int i = 0; i < width * height; i++) {
            // For a 4 by 3 read, height / 2 is 1, so the first 4 ints (the bottom row) get
            // 0xFF0000FF and the other 8 get 0xFF00FF00; with an odd height the extra row goes to
            // the second color.
            ib.put(i, i < width * (height / 2) ? 0xFF0000FF : 0xFF00FF00);
        }
    }
}

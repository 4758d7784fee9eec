/*
 * Stand-in for the device's OpenGL ES 1.1 driver. No GL surface exists under Robolectric, so runs and
 * tests hand this GL to the renderers (through the app's WrappedGL) and drive onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame themselves, as the render thread would. Every call draws nothing
 * and returns zero, false or null.
 */
package gles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class NoOpGL {

	private NoOpGL() {
	}

	public static GL11 create() {
		return (GL11) Proxy.newProxyInstance(NoOpGL.class.getClassLoader(),
				new Class<?>[] { GL11.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Arguments go unread, so glGenTextures and glGetIntegerv leave arrays unwritten;
				// a real driver fills them.
				Class<?> type = method.getReturnType();
				if (type == String.class) return "";
				if (type == boolean.class) return false;
				if (type == int.class) return 0;
				if (type == float.class) return 0f;
				return null;
			}
		});
	}
}

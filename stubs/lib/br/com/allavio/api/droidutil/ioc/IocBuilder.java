/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.ioc;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sets the content view named by the activity's @ContentView, then fills its @InjectView and
 * @Inject fields, superclasses included.
 */
public class IocBuilder {

	public void Build(Activity activity) {
		// The runtime class, because abstract base activities call Build(this) for their subclasses.
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null)
			activity.setContentView(contentView.value());
		inject(activity, activity);
	}

	private void inject(Object target, Activity activity) {
		try {
			for (Class<?> c = target.getClass(); injectable(c); c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					InjectView injectView = field.getAnnotation(InjectView.class);
					if (injectView != null) {
						field.setAccessible(true);
						field.set(target, activity.findViewById(injectView.value()));
					} else if (field.isAnnotationPresent(Inject.class)) {
						field.setAccessible(true);
						field.set(target, create(field.getType(), activity));
					}
				}
			}
			for (Class<?> c = target.getClass(); injectable(c); c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(Inject.class) && method.getParameterTypes().length == 0) {
						method.setAccessible(true);
						method.invoke(target);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Injection failed on " + target.getClass().getName(), e);
		}
	}

	// Framework classes carry no injection annotations and are not scanned.
	private static boolean injectable(Class<?> c) {
		if (c == null)
			return false;
		String name = c.getName();
		return !(name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java."));
	}

	private Object create(Class<?> type, Activity activity) throws ReflectiveOperationException {
		if (type.isInstance(activity))
			return activity;
		Object instance = type.getDeclaredConstructor().newInstance();
		inject(instance, activity);
		return instance;
	}
}

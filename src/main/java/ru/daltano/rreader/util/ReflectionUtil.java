/*
 * Reflection helpers that walk a class upward through its superclasses and stop before Object: one
 * finds a method by exact signature, the other gathers the class, its superclasses and their
 * interfaces.
 */
package ru.daltano.rreader.util;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class ReflectionUtil {

    /**
     * Parameter classes must match exactly, so int.class does not find foo(Integer). Declared
     * methods of any access are checked before the superclass, and null comes back once Object or
     * the top of the chain is reached.
     */
    public static Method findMethod(Class root, String name, Class<?>... parameterTypes) {
        Method[] methods = root.getDeclaredMethods();
        Method method;
        for (Method m : methods) {
            if (!m.getName().equals(name))
                continue;
            if (m.getParameterTypes().length != parameterTypes.length)
                continue;
            Class<?>[] pts = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < parameterTypes.length; i++) {
                if (!parameterTypes[i].equals(pts[i])) {
                    ok = false;
                    break;
                }
            }
            if (ok)
                return m;
        }
        if (root.getSuperclass() != Object.class && root.getSuperclass() != null)
            method = findMethod(root.getSuperclass(), name, parameterTypes);
        else
            method = null;
        return method;
    }

    public static Set<Class> getClasses(Class clazz) {
Set<Class> classes = new HashSet<Class>();
		for (Class iface : clazz.getInterfaces()) {
			classes.add(iface);
			if (iface.getSuperclass() != null && iface.getSuperclass() != Object.class)
				classes.addAll(getClasses(iface));
		}
		if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
			classes.add(clazz);
			classes.addAll(getClasses(clazz.getSuperclass()));
		}
		return classes;
    }
}

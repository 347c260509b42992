/*
 * Wraps one bean property as its getter, its setter and a declared generic type, and reads or
 * writes that property on any object through reflection.
 */
package ru.daltano.rreader.util.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class BeanProperty {

    private String name;
    private Method getter;
    private Method setter;
    private Type genericType;

    public BeanProperty(String name, Method getter, Method setter, Type genericType) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.genericType = genericType;
    }

    public Type getGenericType() {
        return genericType;
    }

    /**
     * It takes a Class, which is itself a Type, so this replaces the constructor's genericType
     * with a plain class.
     */
    public void setGenericType(Class genericType) {
        this.genericType = genericType;
    }

    public Class getPropertyClass() {
        // This needs a non-null getter, since the class comes from the getter's return type.
        return getter.getReturnType();
    }

    public String getName() {
        return name;
    }

    public Object read(Object object) {
        Object value = null;
        try {
            // When invocation fails, the stack trace is printed and null is returned, so callers
            // cannot tell a failure from a property whose value is null.
            value = getter.invoke(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void write(Object object, Object value) {
        try {
            // Failures, including a value of the wrong type, are printed and swallowed, so the
            // object may be left unchanged without any signal.
            setter.invoke(object, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

package ru.daltano.rreader.util.bean;

/**
 * Bean naming rules: getX and isX read the property x, setX writes it.
 */
public class BeanUtil {

    private static final String GET = "get";
    private static final String IS = "is";
    private static final String SET = "set";

    public static boolean isGetter(String method) {
        return hasPrefix(method, GET) || hasPrefix(method, IS);
    }

    public static boolean isSetter(String method) {
        return hasPrefix(method, SET);
    }

    /**
     * "getName" and "setName" give "name", "isRoot" gives "root"; any other name is returned as
     * it is.
     */
    public static String getFieldName(String method) {
        String field = method;
        if (isGetter(method) || isSetter(method)) {
            field = method.substring(method.startsWith(IS) ? IS.length() : GET.length());
            field = Character.toLowerCase(field.charAt(0)) + field.substring(1);
        }
        return field;
    }

    private static boolean hasPrefix(String method, String prefix) {
        return method.length() > prefix.length() && method.startsWith(prefix)
                && Character.isUpperCase(method.charAt(prefix.length()));
    }
}

/*
 * Maps Java beans to and from org.json objects by reflection. The constructor gathers getter and
 * setter pairs from the class and its superclasses into a table of BeanProperty entries. Both
 * fromJson and toJson walk that table: reading picks a JSON accessor by the property's class, and
 * writing converts dates and collections first. Nested beans inside lists go through the static
 * cache behind getWrapper, so each element class is analysed once. Dates in both directions use
 * the single formatter held in sdf.
 */
package ru.daltano.rreader.util.json;

import android.annotation.SuppressLint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daltano.rreader.util.bean.BeanProperty;
import ru.daltano.rreader.util.bean.BeanUtil;

public class BeanJSONReaderWriter<T> implements JSONReaderWriter<T> {
	
	/**
	 * Dates are written and parsed as fourteen digits with no separators: day, month, four-digit
	 * year, hour, minute and second. A string that does not parse becomes a JSONException in
	 * fromJson.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");

	private Class<T> clazz;
	/**
	 * Keyed by property name. Only names that have both an accepted getter and setter, and are not
	 * ignored, get an entry. Being a HashMap, its iteration order is unspecified.
	 */
	private Map<String, BeanProperty> properties;

	/**
	 * Builds the property table in two passes. First every method of the class chain is sorted
	 * into getter or setter by name, arity and return type. Then each name that has both is kept
	 * unless ignoreProperties lists it.
	 */
	public BeanJSONReaderWriter(Class<T> clazz, Set<String> ignoreProperties) {
		this.clazz = clazz;
		properties = new HashMap<String, BeanProperty>();

		Map<String, Method> getters = new HashMap<String, Method>();
		Map<String, Method> setters = new HashMap<String, Method>();
		Set<String> fields = new HashSet<String>();
		List<Method> methods = new ArrayList<Method>();

		// Subclass methods are added before superclass ones, so when both declare the same
		// accessor, the later put below leaves the superclass Method in the map.
		populateMethods(clazz, methods);

		for (Method m : methods) {
			String method = m.getName();
			String field = BeanUtil.getFieldName(method);
			fields.add(field);
			// A getter must take no arguments and return something; a setter must take exactly one
			// argument and return void. Any other method only adds its name to fields, which has
			// no effect without a matching pair.
			if (BeanUtil.isGetter(method) && m.getParameterTypes().length == 0
					&& m.getReturnType() != Void.TYPE) {
				getters.put(field, m);
			}
			if (BeanUtil.isSetter(method) && m.getParameterTypes().length == 1
					&& m.getReturnType() == Void.TYPE) {
				setters.put(field, m);
			}
		}

		for (String p : fields) {
			if (setters.containsKey(p) && getters.containsKey(p)
					&& !ignoreProperties.contains(p)) {
				Type genericType = null;
				Method getter = getters.get(p);
				Method setter = setters.get(p);
				try {
					// Only fields declared directly on clazz are found. For an inherited field,
					// NoSuchFieldException is swallowed and the getter's generic return type is
					// used instead.
					Field f = clazz.getDeclaredField(p);
					if (f != null) {
						genericType = f.getGenericType();
					}
				} catch (NoSuchFieldException e) {
				}
				if (genericType == null) {
					genericType = getter.getGenericReturnType();
				}
				// The stored type is the first type argument when the declared type is
				// parameterized, so a field of type List<Item> records Item and a plain String
				// field records null.
				properties
						.put(p,
								new BeanProperty(p, getter, setter,
										genericType != null
												&& genericType instanceof ParameterizedType ? ((ParameterizedType) genericType)
												.getActualTypeArguments()[0]
												: null));
			}
		}
	}
	
	public BeanJSONReaderWriter(Class<T> clazz) {
		this(clazz, Collections.EMPTY_SET);
	}

	/**
	 * Shared by every instance and keyed by class alone. The first call for a class fixes its
	 * ignored properties, and later calls get that same reader-writer whatever names they pass.
	 */
	private static Map<Class<?>, JSONReaderWriter<?>> wrappers = new HashMap<Class<?>, JSONReaderWriter<?>>();

	@SuppressWarnings("unchecked")
	public static <T> JSONReaderWriter<T> getWrapper(Class<T> clazz,
			String... ignoredProperties) {
		JSONReaderWriter<T> rw = (JSONReaderWriter<T>) wrappers.get(clazz);
		if (rw == null) {
			rw = new BeanJSONReaderWriter<T>(clazz, new HashSet<String>(
					Arrays.asList(ignoredProperties)));
			wrappers.put(clazz, rw);
		}
		return rw;
	}

	/**
	 * Recurses up the superclass chain and stops at Object, so Object's own methods never become
	 * properties.
	 */
	private void populateMethods(Class clazz, List<Method> methods) {
		if (clazz != Object.class) {
			for (Method method : clazz.getDeclaredMethods()) {
				methods.add(method);
			}
			populateMethods(clazz.getSuperclass(), methods);
		}
	}

	@Override
	public T fromJson(JSONObject json) throws JSONException {
		try {
			T t = clazz.newInstance();
			for (String name : properties.keySet()) {
				BeanProperty property = properties.get(name);
				if (json.has(name)) {
					Class clazz = property.getPropertyClass();
					Object o = null;
					Object jv = json.get(name);
					// Each check tests a different class, so at most one of these branches sets o.
					if (clazz == Boolean.class || clazz == boolean.class) {
						o = json.getBoolean(name);
					}
					if (clazz == Integer.class || clazz == int.class) {
						o = json.getInt(name);
					}
					if (clazz == Long.class || clazz == long.class) {
						o = json.getLong(name);
					}
					if (clazz == Double.class || clazz == double.class) {
						o = json.getDouble(name);
					}
					if (clazz == Float.class || clazz == float.class) {
						// Floats are read as doubles and narrowed, so any precision beyond float
						// is dropped.
						o = (float) json.getDouble(name);
					}
					if (clazz == String.class) {
						o = json.getString(name);
					}
					if (clazz == Date.class) {
						Object v = json.getString(name);
						if (v != null) {
							try {
								v = sdf.parse(v.toString());
							} catch (ParseException e) {
								throw new JSONException(String.format(
										"Invalid date format %s=%s", name, v));
							}
						}
						o = v;
					}
					// Arrays are handled only when no scalar type matched. Object elements are read
					// as the recorded element class, and plain values are kept as they are.
					if (o == null && jv instanceof JSONArray) {
						Type type = property.getGenericType();
						if (type == null) {
							throw new JSONException(String.format(
									"Not found GenericType for field %s",
									property));
						}
						// Only List and Collection properties are filled; their elements go into
						// the ArrayList built by toList.
						if (clazz == List.class || clazz == Collection.class) {
							o = toList((JSONArray) jv, type);
						}
						if (clazz == Set.class) {

						}
					}
					// A null result, as for an unsupported type, leaves the property untouched
					// rather than writing null.
					if (o != null) {
						property.write(t, o);
					}

				}
			}
			return t;
		} catch (IllegalAccessException e) {
			throw new JSONException(e.getMessage());
		} catch (InstantiationException e) {
			throw new JSONException(e.getMessage());
		}
	}

	@Override
	public JSONObject toJson(T t) throws JSONException {
		JSONObject j = new JSONObject();
		for (BeanProperty property : properties.values()) {
			Object o = property.read(t);

			if (o != null) {
				if (o instanceof Date) {
					o = sdf.format((Date) o);
				}

				if (o instanceof Collection) {
					o = getArray((Collection) o);
				}

				j.put(property.getName(), o);
			}
		}
		return j;
	}

	private List toList(JSONArray array, Type type) throws JSONException {
		List list = new ArrayList();
		// The element class comes from the property's generic type argument, and its reader-writer
		// is taken from the shared cache.
		JSONReaderWriter rw = getWrapper((Class) type);
		for (int i = 0; i < array.length(); i++) {
			Object o = array.get(i);
			// Nested JSONObjects become beans of the element class; other values, such as strings
			// or numbers, are added as read.
			list.add(o instanceof JSONObject ? rw.fromJson((JSONObject) o) : o);
		}
		return list;
	}

	/**
	 * An empty collection gives an empty array. The nested reader-writer is picked from the first
	 * element's class. Each String or Number is put directly, and any other element is converted
	 * with that reader-writer's toJson.
	 */
	private JSONArray getArray(Collection collection) throws JSONException {
		JSONArray a = new JSONArray();
		if (collection.size() > 0) {
			JSONReaderWriter rw = getWrapper(collection.iterator().next().getClass());
			for (Object o : collection) {
				a.put(o instanceof String || o instanceof Number ? o : rw.toJson(o));
			}
		}
		return a;
	}
	
	private JSONArray getArray(Object array) throws JSONException {
		Object[] collection = (Object[]) array;
		JSONArray a = new JSONArray();
		if (collection.length > 0) {
			JSONReaderWriter rw = getWrapper(collection[0].getClass());
			for (Object o : collection) {
				a.put(o instanceof String || o instanceof Number ? o : rw.toJson(o));
			}
		}
		return a;
	}

}

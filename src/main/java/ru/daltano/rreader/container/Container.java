/*
 * A small dependency-injection container that creates objects by reflection. Each registered class
 * must have one public constructor, and build() or resolve() fills its parameters by resolving
 * each parameter type in turn. Singletons are cached by type, including every type
 * ReflectionUtil.getClasses returns for them. Non-singletons are reached through those types via
 * parents and are built anew on each lookup by type. IResolver factories take precedence over
 * both. Every created object is also kept by name, and those implementing IApplicationAware
 * receive the Application once constructed.
 */
package ru.daltano.rreader.container;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.daltano.rreader.util.ReflectionUtil;

public class Container implements IContainer {

	private final Application application;

	public Container(Application application) {
		this.application = application;
	}

	private Map<Class, Object> byType = new HashMap<Class, Object>();
	private Map<String, Object> byName = new HashMap<String, Object>();

	/**
	 * Maps each registered class to its singleton flag. build() walks these keys, and _resolve
	 * instantiates a class directly only when it maps to true.
	 */
	private Map<Class, Boolean> lazy = new HashMap<Class, Boolean>();
	private Map<String, Class> names = new HashMap<String, Class>();

	/**
	 * Used for non-singletons: each type from ReflectionUtil.getClasses points to the registered
	 * class, so resolving any of those types builds a fresh instance.
	 */
	private Map<Class, Class> parents = new HashMap<Class, Class>();
	private Map<Class, IResolver> resolvers = new HashMap<Class, IResolver>();

	public void register(Class clazz) {
		register(clazz, true, null);
	}

	public void register(Class clazz, IResolver resolver) {
		resolvers.put(clazz, resolver);
	}

	/**
	 * Zero or several public constructors throw here, because instance() always uses
	 * getConstructors()[0].
	 */
	public void register(Class clazz, boolean singleton, String name) {
		Constructor[] constructors = clazz.getConstructors();
		if (constructors.length != 1) {
			throw new InitializationException("Need a single constructor");
		}
		lazy.put(clazz, singleton);

		if (name != null) {
			names.put(name, clazz);
		}

		if (singleton == false) {
			Set<Class> keys = ReflectionUtil.getClasses(clazz);
			for (Class aClazz : keys) {
				parents.put(aClazz, clazz);
			}

		}

	}

	/**
	 * Registers the container itself under IContainer, then eagerly creates every singleton that
	 * no constructor has asked for yet, under its registered name or its simple class name.
	 */
	public void build() {
		// This is registered before the loop so that constructors taking IContainer, such as
		// MainController's, receive this container.
		register(IContainer.class, new IResolver() {
			public Object resolve() {
				return Container.this;
			}
		});
		for (Class clazz : lazy.keySet()) {
			// The byType check skips singletons that were already created while resolving an
			// earlier singleton's constructor arguments, so each one is built once.
			if (lazy.get(clazz) && !byType.containsKey(clazz)) {
				Map.Entry<String, Class> kvt = null;
				for (Map.Entry<String, Class> entry : names.entrySet()) {
					if (entry.getValue() == clazz) {
						kvt = entry;
						break;
					}
				}
				instance(clazz, kvt == null ? null : kvt.getKey());
			}
		}
	}

	/**
	 * Holds the names of objects under construction. Meeting one again while resolving arguments
	 * means a cycle, such as A needs B and B needs A.
	 */
	private Set<String> instanceLock = new HashSet<String>();

	private Object instance(Class clazz, String beanName) {
		Object instance;
		final String name = beanName == null ? clazz.getSimpleName() : beanName;
		if (instanceLock.contains(name)) {
			throw new InitializationException("Cicle reference: " + name);
		}
		instanceLock.add(name);
		try {
			Constructor constructor = clazz.getConstructors()[0];
			Class[] parametersClasses = constructor.getParameterTypes();
			Object[] args = new Object[parametersClasses.length];
			int i = 0;
			for (Class parameterClass : parametersClasses) {
				String resolveName = null;
				if (resolveName == null) {
					args[i++] = resolve(parameterClass);
				} else {
					args[i++] = resolve(parameterClass, resolveName);
				}
			}
			try {
				instance = constructor.newInstance(args);

				byName.put(name, instance);
				// Only singletons are cached by type, so resolve(Class) reuses them. Every
				// instance is still kept by name.
				if (lazy.get(clazz)) {
					byType.put(clazz, instance);
					Set<Class> keys = ReflectionUtil.getClasses(clazz);
					for (Class aClazz : keys) {
						byType.put(aClazz, instance);
					}
				}

				if (instance instanceof IApplicationAware) {
					IApplicationAware aware = (IApplicationAware)instance;
					aware.setApplication(application);
				}

			} catch (Exception e) {
				throw new InitializationException(e);
			}
		} finally {
			// The name is released in finally, so a failed construction does not leave it locked
			// and block later attempts.
			instanceLock.remove(name);
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T resolve(Class<T> clazz) {
		Object bean = byType.containsKey(clazz) ? byType.get(clazz) : _resolve(
				clazz, null);
		return (T) bean;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T resolve(Class<T> clazz, String beanName) {
		// A lookup by name reuses any object already created under that name. Otherwise it falls
		// back to the type rules and passes the name along.
		Object bean = byName.containsKey(beanName) ? byName.get(beanName)
				: _resolve(clazz, beanName);
		return (T) bean;
	}

	@SuppressWarnings("unchecked")
	private <T> T _resolve(Class<T> clazz, String name) {
		Object bean;
		// Resolvers are checked before parents, so a resolver registered for a type takes
		// precedence. A singleton that build() has not reached yet is created here.
		if (resolvers.containsKey(clazz)) {
			bean = resolvers.get(clazz).resolve();
		} else if (parents.containsKey(clazz)) {
			bean = instance(parents.get(clazz), name);
		} else if (Boolean.TRUE.equals(lazy.get(clazz))) {
			bean = instance(clazz, name);
		} else {
			throw new InitializationException("Can't find bean: " + name + "["
					+ clazz.getSimpleName() + "]");
		}
		return (T) bean;
	}

}

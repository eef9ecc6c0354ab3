package com.ixroza.lang;

import java.net.URL;

/**
 * Asks each of its loaders in turn for a class or resource; the first that has it wins.
 */
public class CompositeClassLoader extends ClassLoader {

	private ClassLoader[] loaders;

	public CompositeClassLoader(ClassLoader[] loaders) {
		super(null);
		this.loaders = loaders;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (ClassLoader loader : loaders) {
			if (loader != null) {
				try {
					return loader.loadClass(name);
				} catch (ClassNotFoundException e) {
					// try the next loader
				}
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {
		for (ClassLoader loader : loaders) {
			URL url = (loader == null) ? null : loader.getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}

package com.ixroza.lang;

/**
 * Asks each of its loaders in turn for a class; the first that has it wins.
 */
public class CompositeClassLoader extends ClassLoader {

	private ClassLoader[] loaders;

	public CompositeClassLoader(ClassLoader[] loaders) {
		// A null parent means the bootstrap loader is asked first; findClass runs only for classes
		// it lacks.
		super(null);
		this.loaders = loaders;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (ClassLoader loader : loaders) {
			// Null entries are skipped.
			if (loader != null) {
				try {
					return loader.loadClass(name);
				} catch (ClassNotFoundException e) {
					// try the next loader
				}
			}
		}
		// No loader had the class, or the array is empty.
		throw new ClassNotFoundException(name);
	}
}

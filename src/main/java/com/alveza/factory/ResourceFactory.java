/*
 * Singleton created reflectively from factoryClass on the first getInstance call. It stays null
 * while factoryClass is unset or instantiation fails, and such failures are retried on the next
 * call.
 */
package com.alveza.factory;

public abstract class ResourceFactory {
	private static ResourceFactory instance;
	private static Class factoryClass;
	
	protected static void setFactoryClass(Class cls) {
		factoryClass = cls;
	}
	
	public static ResourceFactory getInstance() {
		if (instance != null)
			return instance;
		if (factoryClass != null) {
			try {
				instance = (ResourceFactory) factoryClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	public abstract Player load(int resId);
}

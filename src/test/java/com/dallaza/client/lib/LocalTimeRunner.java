package com.dallaza.client.lib;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test with the phone's local time at 10:00 from before the application is created, so
 * that results don't hang on the hour the tests are run at; a test may set another hour itself.
 */
public class LocalTimeRunner extends RobolectricTestRunner {
	public LocalTimeRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Screens.atLocalTime(10, 0);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}

package com.syvador;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import device.Start;
import stubserver.StubServer;

/**
 * Robolectric with the stub server: started once, on a free port, before any app class loads,
 * and shared by all tests (outside the sandbox, so a test sees the data the app wrote).
 */
public class AppRunner extends RobolectricTestRunner {

	private static StubServer server;

	public static StubServer server() {
		return server;
	}

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		synchronized (AppRunner.class) {
			if (server == null) {
				try {
					server = StubServer.start(0);
				} catch (Exception e) {
					throw new InitializationError(e);
				}
				Start.pointAppAt(server.getPort());
			}
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver.").doNotAcquireClass(AppRunner.class.getName()).build();
	}
}

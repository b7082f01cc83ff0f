package com.wellarel.commons;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseProvider;

/**
 * Application-wide services: the application name and the lookup of shared objects (the licence,
 * the current sport, ...) through the injector the application start sets up with initialize.
 */
public class Commons {

  private static final String APP_NAME = "FastDraw";

  /**
   * Volatile so that a thread calling getInstance sees the injector set by initialize on another
   * thread. A later initialize call replaces it for every caller.
   */
  private static volatile Injector injector = null;

  /**
   * Builds the injector: the licence through LicenseProvider, plus the bindings of the given modules.
   */
  public static void initialize(final Module... modules) {
    final Module licensing = new AbstractModule() {
      @Override
      protected void configure() {
        bind(License.class).toProvider(LicenseProvider.class);
      }
    };
    // The licensing module goes first. A given module that also binds License makes createInjector
    // fail, because Guice rejects duplicate bindings.
    final Module[] all = new Module[modules.length + 1];
    all[0] = licensing;
    System.arraycopy(modules, 0, all, 1, modules.length);
    injector = Guice.createInjector(all);
  }

  public static <T> T getInstance(final Class<T> type) {
    // Read once into a local so that the null check and the lookup use the same injector.
    final Injector current = injector;
    if (current == null)
      throw new IllegalStateException("Commons.initialize has not been called");
    return current.getInstance(type);
  }

  public static String getAppName() {
    return APP_NAME;
  }
}

/*
 * Guice module that builds three singletons eagerly when the injector is created, not on first
 * use.
 */
package controllers

import com.google.inject.AbstractModule

class Module extends AbstractModule {

  override def configure() = {
    bind(classOf[OnStartupModule]).asEagerSingleton
    bind(classOf[PiezometryController]).asEagerSingleton
    bind(classOf[PiezometryJobModule]).asEagerSingleton
  }
}

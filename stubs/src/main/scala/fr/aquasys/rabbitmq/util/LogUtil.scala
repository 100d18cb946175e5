// Stand-in for the platform's messaging library: the service's logger.
package fr.aquasys.rabbitmq.util

import javax.inject.Inject

import play.api.Logger

class LogUtil @Inject()() {
  private val logger = Logger("application")

  def info(msg: String): Unit = logger.info(msg)

  def error(msg: String): Unit = logger.error(msg)

  def debug(msg: String): Unit = logger.debug(msg)
}

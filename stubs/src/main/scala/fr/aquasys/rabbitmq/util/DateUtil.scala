// Stand-in for the platform's messaging library: date formatting.
package fr.aquasys.rabbitmq.util

import org.joda.time.DateTime

object DateUtil {
  def format(pattern: String, date: DateTime): String = date.toString(pattern)
}

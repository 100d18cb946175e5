// Stand-in for the platform's utilities: day-precision dates.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  def getDate(date: DateTime): String = date.toString("yyyy-MM-dd")

  def getDate(date: Option[DateTime]): String = date.map(d => getDate(d)).getOrElse("")

  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)
}

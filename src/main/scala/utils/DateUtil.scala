package utils

import org.joda.time.DateTime

object DateUtil {
  /** The day of date at the time of day of hour; date alone without hour, None without date */
  def getFullDate(date: Option[DateTime], hour: Option[DateTime]): Option[DateTime] =
    date.map(d => hour.fold(d)(h => d.withMillisOfDay(h.getMillisOfDay)))
}

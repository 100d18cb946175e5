/*
 * Replies with a piezometer's sample measures as a JSON string. The message is validated into an
 * id and optional date bounds, and the piezometer is found by id. Measures are then queried by its
 * code rather than its id, converted to output form and sorted. Invalid JSON gives a 400 error
 * object and an unknown piezometer a 404, both returned as the reply rather than thrown.
 */
package controllers

import javax.inject.Inject

import dao.itf.SampleMeasureDao
import domain.Piezometer._
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import domain.output.SampleMeasureOutput._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

class SampleMeasureController @Inject()(logUtil: LogUtil, piezometerDao: PiezometerDaeau,
                                        sampleMeasureDao: SampleMeasureDao){

  def getSampleMeasures(message: JsValue): String = {
    message.validate(piezometerDatesRead).fold(
      valid = {read =>
        // Both dates are Options, and a missing bound stays None all the way to the DAO query.
        val (id, startDate, endDate) = read;
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            // widen the requested range to whole days
            val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
            // An end at 14:30 becomes 23:59:59.999 the same day, so later measures from that day
            // are still included.
            val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
            val measures = sampleMeasureDao.getAllSampleMeasure(piezometer.code, start, end)
            logUtil.info(s"Found ${measures.size} sample measure for piezometer with code ${piezometer.code}")
            // Sorting ascending by sample time fixes the output order whatever order the DAO
            // returns.
            val result = measures.map(measure => toSampleMeasureOutput(measure, piezometer.id)).sortBy(_.sampleDate.getMillis)
            Json.toJson(result).toString()
          case None =>
            logUtil.error(s"Piezometer $id not found")
            Json.obj("error" -> 404).toString()
        }
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      }
    )
  }
}

package controllers

import javax.inject.Inject

import domain.input.PiezometerPurgeMeasuresInput
import fr.aquasys.daeau.piezometry.domain.input.{PiezometerChronicMeasureInput, PiezometerMeasureInput, PiezometerSampleInput}
import dao.itf.PiezometerEventDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerMeasureData._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.idReads
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.JodaReads._

/**
 * Each handler takes a JSON message and always returns a JSON string. Validation failures come
 * back as {"error":400} and unknown piezometers as {"error":404}, never as exceptions, except
 * where find(...).get is used.
 */
class MeasureController @Inject() (logUtil: LogUtil,
                                   piezometerDao: PiezometerDaeau,
                                   piezometerMeasureDao: PiezometerMeasureDao,
                                   piezometerEventDao: PiezometerEventDao){

  val formatDate = "YYYY-MM-DD'T'HH:mm:ssss"
  val formatteurYear = "YYYY"
  val formatteur = DateTimeFormat.forPattern("DD/MM/YYYY")

  val piezometerDatesRead = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]
    ).tupled
  val updateMeasureInputRead = (
    (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Unlike the query reads, "start" and "end" are mandatory here, and they are not widened to
   * whole days.
   */
  val replaceMeasureInputRead = (
    (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]] and
      (JsPath \ "user").read[String] and
      (JsPath \ "start").read[DateTime] and
      (JsPath \ "end").read[DateTime]
    ).tupled
  val measuresInputRead = (JsPath \ "measures").read[Seq[PiezometerChronicMeasureInput]]

  /**
   * Every field is required; start and end are passed on as sent, without day widening.
   */
  val piezometerDatesUserRead = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime] and
      (JsPath \ "user").read[String] and
      (JsPath \ "dataType").read[Int]
    ).tupled

  /**
   * Return all measures of a piezometer data between two dates
   * @param message piezometer data id and start and end dates (not required)
   * @return Seq[PiezometerChronicMeasure]
   */
  def getMeasures(message : JsValue) = {
    // Only "id" is required; either date may be absent or null.
    message.validate[(Int, Option[DateTime], Option[DateTime])](piezometerDatesRead).fold(
      valid = { case(id, startDate, endDate) =>
        // No existence check is made here, so an unknown id gives whatever the DAO returns for it
        // rather than a 404.
        val piezometer = piezometerDao.find(id)
        // Widens the optional start to 00:00:00.000 and the optional end to 23:59:59.999 of their
        // own days, so the whole end day is included; an end of 08:30 becomes 23:59:59.999. A
        // missing date stays None and goes to the DAO unchanged.
        val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
        val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
        // Sorted here by epoch millis, ascending, so the response order never depends on the order
        // the DAO returns.
        Json.toJson(piezometerMeasureDao.getAllPiezometerMeasure(id, start, end).sortBy(_.date.getMillis)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer :\n"+ JsError.toJson(error).toString())
        // The validation detail is only logged; the caller gets the bare 400 code.
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Return all min measures of a piezometer data between two dates
   * @param message piezometer data id and start and end dates (not required)
   * @return Seq[PiezometerChronicMeasure]
   */
  def getMinMeasures(message : JsValue) = {
    message.validate[(Int, Option[DateTime], Option[DateTime])](piezometerDatesRead).fold(
      valid = { case(id, startDate, endDate) =>
        // Unlike getMeasures, an unknown id is reported as 404 before any measure query runs.
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
            val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
            // Queries with the id of the record found, and logs its code.
            val measures = piezometerMeasureDao.getAllPiezometerMinMeasure(piezometer.id, start, end)
            logUtil.info("Found "+measures.size+" piezometer measure for code "+piezometer.code)
            Json.toJson(measures.sortBy(_.date.getMillis)).toString()
          case _ =>
            logUtil.error("Piezometer data "+id+" not found")
            Json.obj("error" -> 404).toString()
        }
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Return all brute measures of a piezometer data between two dates
   * @param message piezometer data id and start and end dates (not required)
   * @return Seq[PiezometerChronicRawMeasure]
   */
  def getBruteMeasures(message : JsValue) = {
    message.validate[(Int, Option[DateTime], Option[DateTime])](piezometerDatesRead).fold(
      valid = { case(id, startDate, endDate) =>
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
            val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
            val measures = piezometerMeasureDao.getPiezometerBruteMeasures(piezometer.id, start, end)
            logUtil.info("Found "+measures.size+" piezometer measure brute for code "+piezometer.code)
            Json.toJson(measures.sortBy(_.date.getMillis)).toString()
          case _ =>
            logUtil.error("Piezometer "+id+" not found")
            Json.obj("error" -> 404).toString()
        }
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  def getPiezometryDataTypes(message : JsValue) : String = {
    Json.toJson(piezometerMeasureDao.getPiezometryDataTypes()).toString()
  }

  def getPiezometerMeasuresWithType(message : JsValue) = {
    // No Reads is passed, so the (Int, Int, Option, Option) tuple Reads must come from implicit
    // scope; the field layout is defined there, not in this class.
    message.validate[(Int, Int, Option[DateTime], Option[DateTime])].fold(
      valid = { case (id, dataType, startDate, endDate) =>
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            val start = startDate.map(_.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))
            val end = endDate.map(_.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999))
            Json.toJson(piezometerMeasureDao.getPiezometerMeasuresFromType(piezometer.id, dataType, start, end)
              .sortBy(_.date.getMillis)).toString()
          case _ =>
            logUtil.error("Piezometer " + id + " not found")
            Json.obj("error" -> 404).toString()
        }
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or type :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Insert or update piezometer max measures
   * @param message piezometer data id and new piezometer measures
   * @return Number of measures inserted and updated
   */
  def updatePiezometerMaxMeasures(message : JsValue) = {
    message.validate[(Int, Seq[PiezometerMeasureInput])].fold(
      valid = { case (id, measures) =>
        // find(...).get throws NoSuchElementException for an unknown id, so the caller must send
        // an existing piezometer id.
        val piezometer = piezometerDao.find(id).get
        // The max-measure DAO is keyed by piezometer code, not by id. The DAO returns (insert,
        // update) in that order.
        val (insert, update) = piezometerMeasureDao.updatePiezometerMaxMeasures(piezometer.code, measures)
        // All write handlers answer with the same three counters; a handler that cannot delete
        // reports "delete" as 0.
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Delete piezometer max measures
   * @param message piezometer data id and piezometer measures
   * @return Number of measures deleted
   */
  def deletePiezometerMaxMeasures(message : JsValue) = {
    message.validate[(Int, Seq[PiezometerMeasureInput])].fold(
      valid = { case (id, measures) =>
        // Throws for an unknown id, as in updatePiezometerMaxMeasures; the delete is keyed by
        // code.
        val piezometer = piezometerDao.find(id).get
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerMeasureDao.deletePiezometerMaxMeasures(piezometer.code, measures)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Insert or update piezometer typed measures
   * @param message new piezometer measures and user
   * @return Number of measures inserted and updated
   */
  def updatePiezometerTypedMeasures(message : JsValue) = {
    // "measures" and "user" are both required; the measures carry their own target, so no
    // piezometer id is read here.
    message.validate[(Seq[PiezometerChronicMeasureInput], String)](updateMeasureInputRead).fold(
      valid = { case (measures, user) =>
        val (insert, update) = piezometerMeasureDao.updatePiezometerTypedMeasures(measures, user)
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Delete piezometer typed measures
   * @param message piezometer measures
   * @return Number of measures deleted
   */
  def deletePiezometerTypedMeasures(message : JsValue) = {
    // Only the "measures" array is read; any other field in the message is ignored.
    message.validate[Seq[PiezometerChronicMeasureInput]](measuresInputRead).fold(
      valid = { case measures =>
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerMeasureDao.deletePiezometerTypedMeasures(measures)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Insert or update piezometer sample measures
   * @param message piezometer data id and new piezometer sample measures
   * @return Number of measures inserted and updated
   */
  def updatePiezometerSampleMeasures(message : JsValue) = {
    message.validate[(Int, Seq[PiezometerSampleInput])].fold(
      valid = { case (id, measures) =>
        // Throws for an unknown id; sample measures are keyed by code.
        val piezometer = piezometerDao.find(id).get
        val (insert, update) = piezometerMeasureDao.updatePiezometerSampleMeasures(piezometer.code, measures)
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Delete piezometer sample measures
   * @param message piezometer data id and piezometer sample measures
   * @return Number of measures deleted
   */
  def deletePiezometerSampleMeasures(message : JsValue) = {
    message.validate[(Int, Seq[PiezometerSampleInput])].fold(
      valid = { case (id, measures) =>
        // Throws for an unknown id; the delete is keyed by code.
        val piezometer = piezometerDao.find(id).get
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerMeasureDao.deletePiezometerSampleMeasures(piezometer.code, measures)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Insert or update piezometer raw measures
   * @param message new piezometer measures and user
   * @return Number of measures inserted and updated
   */
  def updatePiezometerRawMeasures(message : JsValue) = {
    message.validate[(Seq[PiezometerChronicMeasureInput], String)](updateMeasureInputRead).fold(
      valid = { case (measures, user) =>
        val (insert, update) = piezometerMeasureDao.updatePiezometerRawMeasures(measures, user)
        Json.obj("update" -> update, "insert" -> insert, "delete" -> 0).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Replace piezometer raw measures between two dates by piezometer measures in input
   * @param message new piezometer measures, user, start and end dates
   * @return Number of measures inserted and deleted
   */
  def replacePiezometerRawMeasures(message : JsValue) = {
    message.validate[(Seq[PiezometerChronicMeasureInput], String, DateTime, DateTime)](replaceMeasureInputRead).fold(
      valid = { case (measures, user, start, end) =>
        // This DAO returns (insert, delete), not (insert, update), so the second value goes to
        // "delete" and "update" stays 0.
        val (insert, delete) = piezometerMeasureDao.replacePiezometerRawMeasures(measures, start, end, user)
        Json.obj("update" -> 0, "insert" -> insert, "delete" -> delete).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get Piezometer bss or input measures :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Purge all piezometer measures of a data type between two dates
   * @param message piezometer id, start and end dates and data type
   * @return Number of measures deleted
   */
  def purgePiezometerAllMeasures(message : JsValue) = {
    message.validate[PiezometerPurgeMeasuresInput].fold(
      valid = { case input =>
        // The id goes straight to the DAO with no existence check, and no 404 is possible.
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerMeasureDao
          .purgePiezometerAllMeasures(input.id, input.startDate, input.endDate, input.dataType)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get bss or dates input for raw measures purge :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

  def getMeasuresStats(message: JsValue) = {
    // The message must match idReads; the id is not checked against piezometerDao.
    message.validate[Int](idReads).fold(
      valid = { case id =>
        Json.toJson(piezometerMeasureDao.getPiezometerMeasureStats(id)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get id :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

  /**
   * Reset typed measures and technical events of a piezometer between two dates
   * @param message piezometer id, start and end dates, user and data type
   * @return Number of measures and events updated
   */
  def resetPiezometerMeasures(message : JsValue) = {
    message.validate[(Int, DateTime, DateTime, String, Int)](piezometerDatesUserRead).fold(
      valid = { case (id, start, end, user, dataType) =>
        // The measure reset and the event reset are two separate DAO calls. If the second throws,
        // the first has already run.
        val measuresUpdates = piezometerMeasureDao.resetPiezometerTypedMeasures(id, start, end, dataType, user)
        val eventsUpdates = piezometerEventDao.resetTechnicalEvents(id, start, end)
        // Both counts are summed into "update": 12 measures and 3 events give "update": 15.
        Json.obj("update" -> (measuresUpdates + eventsUpdates), "insert" -> 0, "delete" -> 0).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get bss or dates input for raw measures purge :\n"+ JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      })
  }

}

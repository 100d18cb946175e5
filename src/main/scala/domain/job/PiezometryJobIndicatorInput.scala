package domain.job

import java.io.{PrintWriter, StringWriter}
import org.joda.time.DateTime
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import ai.x.play.json.JsLookupResultExtensions
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * These defaults apply only when the class is built in code. The reader below passes every field
 * explicitly, so a JSON document without calculType does not get "lastDate" from here.
 */
case class PiezometryJobIndicatorInput(stationCodes: Seq[PiezometerCode] = Seq(), spi: Option[Boolean] = None,
                                       threshold: Option[Boolean] = None, calculType: Option[String] = Some("lastDate"),
                                       startPeriod: Option[DateTime] = None,
                                       endPeriod: Option[DateTime] = None, periodRecurrence: Option[String] = None)

object PiezometryJobIndicatorInput {
  /**
   * This is a hand-written Format. reads validates all seven fields independently, so one bad
   * field does not hide errors in the others.
   */
  implicit val format = new Format[PiezometryJobIndicatorInput] {
    override def reads(json: JsValue): JsResult[PiezometryJobIndicatorInput] = {
      // For each field: keep a successful validation, otherwise report the path lookup error if there is one,
      // else the validation error
      val stationCodesLookup = json \ "stationCodes"
      val stationCodesPath = JsPath \ "stationCodes"
      val stationCodesResolved = stationCodesPath.asSingleJsResult(json)
      val stationCodesResult = stationCodesLookup match {
        case JsDefined(_) => stationCodesLookup.validateAuto[Seq[PiezometerCode]].repath(stationCodesPath)
        case JsUndefined() => stationCodesLookup.validateAuto[Seq[PiezometerCode]].repath(stationCodesPath)
      }
      // A successful validation is kept even when the path lookup failed. When the lookup failed,
      // flatMap returns the lookup error and drops the validation error.
      val stationCodesOk: JsResult[Seq[PiezometerCode]] = (stationCodesResolved, stationCodesResult) match {
        case (_, s: JsSuccess[Seq[PiezometerCode]]) => s
        case _ => stationCodesResolved.flatMap(_ => stationCodesResult)
      }
      val spiLookup = json \ "spi"
      val spiPath = JsPath \ "spi"
      val spiResolved = spiPath.asSingleJsResult(json)
      val spiResult = spiLookup match {
        case JsDefined(_) => spiLookup.validateAuto[Option[Boolean]].repath(spiPath)
        case JsUndefined() => spiLookup.validateAuto[Option[Boolean]].repath(spiPath)
      }
      val spiOk: JsResult[Option[Boolean]] = (spiResolved, spiResult) match {
        case (_, s: JsSuccess[Option[Boolean]]) => s
        case _ => spiResolved.flatMap(_ => spiResult)
      }
      val thresholdLookup = json \ "threshold"
      val thresholdPath = JsPath \ "threshold"
      val thresholdResolved = thresholdPath.asSingleJsResult(json)
      val thresholdResult = thresholdLookup match {
        case JsDefined(_) => thresholdLookup.validateAuto[Option[Boolean]].repath(thresholdPath)
        case JsUndefined() => thresholdLookup.validateAuto[Option[Boolean]].repath(thresholdPath)
      }
      val thresholdOk: JsResult[Option[Boolean]] = (thresholdResolved, thresholdResult) match {
        case (_, s: JsSuccess[Option[Boolean]]) => s
        case _ => thresholdResolved.flatMap(_ => thresholdResult)
      }
      val calculTypeLookup = json \ "calculType"
      val calculTypePath = JsPath \ "calculType"
      val calculTypeResolved = calculTypePath.asSingleJsResult(json)
      val calculTypeResult = calculTypeLookup match {
        case JsDefined(_) => calculTypeLookup.validateAuto[Option[String]].repath(calculTypePath)
        case JsUndefined() => calculTypeLookup.validateAuto[Option[String]].repath(calculTypePath)
      }
      val calculTypeOk: JsResult[Option[String]] = (calculTypeResolved, calculTypeResult) match {
        case (_, s: JsSuccess[Option[String]]) => s
        case _ => calculTypeResolved.flatMap(_ => calculTypeResult)
      }
      val startPeriodLookup = json \ "startPeriod"
      val startPeriodPath = JsPath \ "startPeriod"
      val startPeriodResolved = startPeriodPath.asSingleJsResult(json)
      val startPeriodResult = startPeriodLookup match {
        case JsDefined(_) => startPeriodLookup.validateAuto[Option[DateTime]].repath(startPeriodPath)
        case JsUndefined() => startPeriodLookup.validateAuto[Option[DateTime]].repath(startPeriodPath)
      }
      val startPeriodOk: JsResult[Option[DateTime]] = (startPeriodResolved, startPeriodResult) match {
        case (_, s: JsSuccess[Option[DateTime]]) => s
        case _ => startPeriodResolved.flatMap(_ => startPeriodResult)
      }
      val endPeriodLookup = json \ "endPeriod"
      val endPeriodPath = JsPath \ "endPeriod"
      val endPeriodResolved = endPeriodPath.asSingleJsResult(json)
      val endPeriodResult = endPeriodLookup match {
        case JsDefined(_) => endPeriodLookup.validateAuto[Option[DateTime]].repath(endPeriodPath)
        case JsUndefined() => endPeriodLookup.validateAuto[Option[DateTime]].repath(endPeriodPath)
      }
      val endPeriodOk: JsResult[Option[DateTime]] = (endPeriodResolved, endPeriodResult) match {
        case (_, s: JsSuccess[Option[DateTime]]) => s
        case _ => endPeriodResolved.flatMap(_ => endPeriodResult)
      }

      val periodRecurrenceLookup = json \ "periodRecurrence"
      val periodRecurrencePath = JsPath \ "periodRecurrence"
      val periodRecurrenceResolved = periodRecurrencePath.asSingleJsResult(json)
      val periodRecurrenceResult = periodRecurrenceLookup match {
        case JsDefined(_) => periodRecurrenceLookup.validateAuto[Option[String]].repath(periodRecurrencePath)
        case JsUndefined() => periodRecurrenceLookup.validateAuto[Option[String]].repath(periodRecurrencePath)
      }
      val periodRecurrenceOk: JsResult[Option[String]] = (periodRecurrenceResolved, periodRecurrenceResult) match {
        case (_, s: JsSuccess[Option[String]]) => s
        case _ => periodRecurrenceResolved.flatMap(_ => periodRecurrenceResult)
      }

      // Errors from every field are concatenated, so one failed read reports all bad fields at
      // once, each repathed to its own key.
      val errors = Seq(stationCodesOk, spiOk, thresholdOk, calculTypeOk, startPeriodOk, endPeriodOk, periodRecurrenceOk)
        .collect { case JsError(e) => e }
        .flatten

      // An empty error list means every field result is a JsSuccess, so the .get calls below
      // cannot throw.
      if (errors.isEmpty) try {
        JsSuccess(PiezometryJobIndicatorInput(stationCodesOk.get, spiOk.get, thresholdOk.get, calculTypeOk.get, startPeriodOk.get,
          endPeriodOk.get, periodRecurrenceOk.get))
      } catch {
        // Only an IllegalArgumentException raised while building the instance is turned into a
        // JsError, with the full stack trace text as its message. Any other exception escapes
        // reads.
        case e: IllegalArgumentException =>
          val sw = new StringWriter
          val pw = new PrintWriter(sw)
          e.printStackTrace(pw)
          JsError(JsonValidationError(sw.toString, e))
      } else {
        JsError(errors)
      }
    }

    // None fields become JsNull and are filtered out, so those keys are omitted rather than
    // written as null. An empty stationCodes is still written as [].
    override def writes(obj: PiezometryJobIndicatorInput): JsObject = {
      JsObject(Seq(
        "stationCodes" -> Json.toJson(obj.stationCodes),
        "spi" -> Json.toJson(obj.spi),
        "threshold" -> Json.toJson(obj.threshold),
        "calculType" -> Json.toJson(obj.calculType),
        "startPeriod" -> Json.toJson(obj.startPeriod),
        "endPeriod" -> Json.toJson(obj.endPeriod),
        "periodRecurrence" -> Json.toJson(obj.periodRecurrence)
      ).filterNot(_._2 == JsNull))
    }
  }
}

/*
 * Computes two kinds of groundwater indicators for piezometers and returns them as JSON strings or
 * stores them as calculated measures. The SPI path picks a target date, reuses a stored value when
 * it is newer than today's midnight, and otherwise posts monthly averages to a configured web
 * service and stores the successful answer. The threshold path works from raw measures: it
 * compares the last day's maximum with the maximum of an earlier day and with station thresholds.
 * Message handlers validate JSON into tuples and map stations to piezometers. Job methods loop
 * over piezometer codes in a "lastDate" or "period" mode and write progress through jobLogUtil.
 */
package controllers

import java.sql.Connection
import javax.inject.Inject

import domain.SPI.SPIResultSIEau
import domain.job.PiezometryJobIndicatorInput
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.utils.{DateUtil, JobLogUtil, PiezometryUtils, StationTypeUtil}
import model.spi.SPIResult
import org.joda.time.DateTime
import play.api.Configuration
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.ws.WSClient
import utils.SPIUtil

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.Await
import scala.util.{Failure, Success, Try}

/**
 * Every injected dependency is declared implicit, so it is also in implicit scope inside the class
 * body.
 */
class SPIController @Inject()(implicit ws: WSClient, logUtil: LogUtil, piezometerDaeau: PiezometerDaeau, piezometerMeasureDao: PiezometerMeasureDao,
                              productionUnitDao: ProductionUnitDao, distributionUnitDao: DistributionUnitDao, installationDao: InstallationDao,
                              calculatedMeasureDao: CalculatedMeasureDao, stationLinkDao: StationLinkDao, stationThresholdDao: StationThresholdDao,
                              database: Database, jobLogUtil: JobLogUtil, configuration: Configuration) {

  /**
   * Only stationIds is required; the other three fields may be absent and become None. Callers
   * fall back to their own defaults.
   */
  val piezometersListRead = (
    (JsPath \ "stationIds").read[Seq[Int]] and
      (JsPath \ "nbDaysBeforeLastMeasure").readNullable[Int] and
      (JsPath \ "acceptableDaysBefore").readNullable[Int] and
      (JsPath \ "fluctuationPercentage").readNullable[Double]
    ).tupled
  /**
   * stationType is read as a Long because the handlers match it against 5L, 6L and 7L.
   */
  val SPILinkedRead = ((JsPath \ "stationIds").read[Seq[Int]] and (JsPath \ "stationType").read[Long]).tupled
  val indicatorsRead = ((JsPath \ "ids").read[Seq[Int]] and (JsPath \ "indicatorId").read[Int]).tupled
  /**
   * creationDate is parsed with the Joda date reads imported above.
   */
  val mapSituationResultsRead = ((JsPath \ "mapId").read[Int] and (JsPath \ "creationDate").read[DateTime]).tupled

  /**
   * Returns an error result instead of throwing for the cases it rejects on purpose. A new value
   * is written to calculatedMeasureDao only when the remote call succeeds.
   */
  def getPiezoSPIFromDB(idPiezo : Int, piezoLastDataDate : Option[DateTime], ipsDateWanted : Option[DateTime] = None, acceptableDaysBefore:Option[Int] = None) : SPIResultSIEau = {
    // The target date is the earlier of the last measure date and the wanted date. With a last
    // measure on the 10th and a wanted date of the 15th, the 10th is used. With no last measure
    // there is no date at all.
    val ipsDateOpt = (piezoLastDataDate, ipsDateWanted) match {
      case(None,_) => None
      case (Some(lastDate), None) =>
        Some(lastDate)
      case(Some(lastDate), Some(dateWanted)) =>
        if(lastDate.getMillis < dateWanted.getMillis) {
          Some(lastDate)
        }
        else {
          Some(dateWanted)
        }
    }

    ipsDateOpt match {
      case None => SPIResultSIEau(idPiezo, error = Some("No data on piezometer"))
      case Some(ipsDate) =>
        try {
          acceptableDaysBefore match{
            case Some(acceptableDays)=>
              // The limit is the wanted date (or now) minus acceptableDays, taken at midnight. For
              // example, with 3 days counted from the 20th, a last measure dated the 16th is
              // rejected and one dated the 17th passes. The .get cannot fail here because a target
              // date exists only when piezoLastDataDate is defined.
              val acceptableDate = ipsDateWanted.getOrElse(DateTime.now()).minusDays(acceptableDays).withTimeAtStartOfDay()
              if(piezoLastDataDate.get.withTimeAtStartOfDay().isBefore(acceptableDate))
                // InterruptedException is used only as a signal. The catch below turns its message
                // into the result's error.
                throw new InterruptedException("Last measure is before acceptable nb of days: J-"+acceptableDays)
            case _ =>
          }
          calculatedMeasureDao.getIndicator(idPiezo, IndicatorConstants.IPS, StationTypeUtil.PIEZOMETRY, Some(ipsDate)) match {
            case Some(dbSPI) =>
              // A stored value is reused only when its date is later than the start of today.
              // Anything older is recomputed.
              if (new DateTime().withTimeAtStartOfDay().getMillis < dbSPI.date.getMillis) { // stored indicator is recent enough
                new SPIResultSIEau(dbSPI)
              } else { // recalculate the SPI
                val newSPI = getPiezoSPI(idPiezo, ipsDateOpt)
                if (newSPI.error.isEmpty){
                  calculatedMeasureDao.setIndicatorAtDate(idPiezo, IndicatorConstants.IPS, StationTypeUtil.PIEZOMETRY, newSPI.toIndicator(ipsDate))
                  newSPI
                }
                else{
                  // If recomputation fails, the older stored value is returned rather than the
                  // error.
                  new SPIResultSIEau(dbSPI)
                }
              }
            case _ =>
              val newSPI = getPiezoSPI(idPiezo, ipsDateOpt)
              if (newSPI.error.isEmpty) calculatedMeasureDao.setIndicatorAtDate(idPiezo, IndicatorConstants.IPS, StationTypeUtil.PIEZOMETRY, newSPI.toIndicator(ipsDate))
              newSPI
          }
        } catch {
          case e : InterruptedException =>
            SPIResultSIEau(idPiezo, error = Some(e.getMessage))
          // Catches Option.get failures along the call chain, such as a response member missing in
          // getPiezoSPI. These are rethrown by Await.result.
          case e : NoSuchElementException =>
            SPIResultSIEau(idPiezo, error = Some(e.getMessage))
        }
    }
  }

  /**
   * Blocks the calling thread for up to five minutes on the HTTP call. ipsDate must be Some,
   * because it is read with .get when the request body is built.
   */
  def getPiezoSPI(idPiezo : Int, ipsDate : Option[DateTime] = None) : SPIResultSIEau = {
    piezometerMeasureDao.getAllMonthAverages(idPiezo, ipsDate) match {
      case Failure(nsee) =>
        SPIResultSIEau(idPiezo, error = Some(nsee.getMessage), date = ipsDate)
      case Success(monthlySpiMeasures) =>
        // Keeps at most the last 288 monthly entries, each formatted by getSPIMeasureString.
        val result = monthlySpiMeasures.map(_.getSPIMeasureString).takeRight(288)
        // Rewrites the List's toString into a bracketed array with no spaces. For example, List(a,
        // b) becomes [a,b].
        val measuresStrList = result.toString.replace("List(", "[").replace(")","]").replaceAll(" ","")
        // The service address can be overridden with the piezometry.ips.url setting.
        val url = configuration.getOptional[String]("piezometry.ips.url").getOrElse("http://services.ades.eaufrance.fr/ServicesPublic/ServicesEsther/1/IPS.ashx")
        // Form-encoded body. The target date is sent as year and month only.
        val body = s"identifier=$idPiezo&OutputFormat=APPLICATION/JSON&InputFormat=ARRAY&MonthlyAverages=$measuresStrList&IPSDate=${ipsDate.get.toString("YYYY-MM")}"

        Await.result(ws.url(url)
          .withRequestTimeout(5.minutes)
          .withHeaders("Content-Type" -> "application/x-www-form-urlencoded")
          .withMethod("POST")
          .withBody(body).execute().map(response => {
          // response.json throws when the body is not JSON, so it is wrapped in Try and mapped to
          // the same error result.
          Try{response.json} match {
            case Success(json) =>
              json.validate(SPIResult.memberReads) fold (
                error => {
                  logUtil.error(JsError.toJson(error).toString())
                  SPIResultSIEau(idPiezo, error = Some("Error validate Json from SPI response"), date = ipsDate)
                },
                spiClass => {
                  // The value, class and trend are taken from the members with ids "IPS",
                  // "ClasseIPS" and "TendanceIPS". A missing member makes .get throw, which fails
                  // the future.
                  val value = spiClass.member.find(spiRes => "IPS" == spiRes.id).get.result.value
                  val term = spiClass.member.find(spiRes => "ClasseIPS" == spiRes.id).get.result.term
                  val trend = SPIUtil.getSPITrendValue(spiClass.member.find(spiRes => "TendanceIPS" == spiRes.id).get.result.term.get)
                  SPIResultSIEau(idPiezo, value, term, Some(trend), date = ipsDate)
                }
              )
            case Failure(e)=>
              SPIResultSIEau(idPiezo, error = Some("Error validate Json from SPI response"), date = ipsDate)
          }

        }), 5.minutes)
    }
  }

  /**
   * Uses only stationIds and acceptableDaysBefore from the input. With no wanted date, each
   * piezometer is evaluated at its own last measure date. Invalid input produces {"error":400}.
   */
  def getPiezosSPI(message : JsValue) : String = {
    message.validate(piezometersListRead) fold(
      error => { logUtil.error("Error validate Json to get Piezometer average measures :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString},
      piezos => {
        Json.toJson(piezos._1.map(stationId => {
          val piezoLastDataDate = piezometerMeasureDao.getLastMeasureDate(stationId)
          getPiezoSPIFromDB(stationId, piezoLastDataDate, None, piezos._3)
        })).toString
      }
    )}

  /**
   * Each station of type 5, 6 or 7 gets one result whose linked field holds the SPI of every
   * piezometer tied to it.
   */
  def getLinkedStationsSPI(message : JsValue) : String = {
    message.validate(SPILinkedRead) fold(
      error => { logUtil.error("Error validate Json to get Piezometer average measures :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString},
      read => {
        val (ids, stationType) = read
        // All piezometer codes, including alternative codes, are loaded once before the loop.
        val allPiezoCodes = piezometerDaeau.getAllCodes ++ piezometerDaeau.getAllOldOrNewBssCodes
        val results = ids.map( stationId => {
          // Any other station type throws a plain Exception. Nothing in this method catches it, so
          // the whole request fails.
          val code = stationType match {
            case 5L => productionUnitDao.get(stationId).map(_.code) // production unit
            case 6L => distributionUnitDao.get(stationId).map(_.code) // distribution unit
            // flatMap is used because an installation's code is itself optional.
            case 7L => installationDao.get(stationId).flatMap(_.code) // installation
            case _ => throw new Exception("Unhandled station type " + stationType)
          }
          code match {
            case None => SPIResultSIEau(stationId, error = Some("Station code not found"))
            case Some(code) =>
              val sameBssPiezoId = getSameBssPiezoId(code, allPiezoCodes)
              // Links are followed only when their linked type is 1, resolving a piezometer by
              // code. A piezometer whose own code equals the station code is added too. distinct
              // removes the duplicate when both routes find the same piezometer.
              val linksPiezoIds = (stationLinkDao.get(code, stationType).flatMap(link =>
                if(link.stationLinkedType == 1) {
                  piezometerDaeau.find(link.stationLinkedCode).map(p => p.id)
                } else None) ++ sameBssPiezoId).distinct
              val spis = linksPiezoIds.map(id => getPiezoSPIFromDB(id, piezometerMeasureDao.getLastMeasureDate(id)))
              SPIResultSIEau(stationId, linked = Some(spis))
          }
        })
        Json.toJson(results).toString
      }
    )
  }

  /**
   * Upper-cases only the piezometer code before comparing. It returns the id of the first match,
   * so the result has zero or one element.
   */
  private def getSameBssPiezoId(code : String, allPiezoCodes : Seq[PiezometerCode]) : Seq[Int] = {
    allPiezoCodes.find(p => p.code.toUpperCase == code).map(p => p.id.toInt).toSeq
  }

  /**
   * Uses the implicit Connection for the *WC DAO calls. Each id yields exactly one result, and a
   * failure for one id does not stop the others.
   */
  def getPiezosThresholdIndicators(ids: Seq[Int], indicatorDateWanted: Option[DateTime] = None,
                                   nbDaysBeforeLastMeasure : Option[Int] = Some(7), acceptableDaysBefore:Option[Int] = None, fluctuationPercentage : Option[Double] = Some(0.1))
                                  (implicit c : Connection): Seq[SPIResultSIEau] = {
    // Fetches the last dates for all ids in one call. An id missing from the map gets the error
    // "No measures found."
    val lastDatesMap = piezometerMeasureDao.getLastDatesWC(ids, indicatorDateWanted)
    ids.map(id => {
      try {
        if(!lastDatesMap.contains(id)) throw new InterruptedException("No measures found.")
        val bss = piezometerDaeau.find(id).getOrElse(throw new InterruptedException("Can't find piezo id on DB.")).code
        // Thresholds whose isOverrunThreshold holds "1" are excluded.
        val thresholds = stationThresholdDao.getWC(bss, StationTypeUtil.PIEZOMETRY).filter(t => !t.isOverrunThreshold.contains("1"))
        if(thresholds.isEmpty) throw new InterruptedException("No thresholds found.")

        val lastDate = lastDatesMap(id)
        val lastDateStart = lastDate.withTimeAtStartOfDay()
        acceptableDaysBefore match {
          case Some(acceptableDays)=>
            val acceptableDate = indicatorDateWanted.getOrElse(DateTime.now()).minusDays(acceptableDays).withTimeAtStartOfDay()
            if(lastDateStart.isBefore(acceptableDate))
              throw new InterruptedException("Last measure is before acceptable nb of days: J-"+acceptableDays)
          case _ =>
        }

        // check at J-7 (nbDaysBeforeLastMeasure)
        val beforeLastMeasureDay = lastDate.minusDays(nbDaysBeforeLastMeasure.getOrElse(7)).withTimeAtStartOfDay()
        // Marks the end of the J-n day, so the filter below keeps measures from that day's start
        // through its end.
        val beforeLastMeasureDayEnd = DateUtil.setMaxDay(beforeLastMeasureDay)

        // One query from the start of the J-n day onward covers both the J-n day and the last day.
        val measures = piezometerMeasureDao.getPiezometerBruteMeasuresWC(id, Some(beforeLastMeasureDay))
        // Keeps the measures of the J-n day (read from its start onward). If none remain, the station
        // gets an error rather than failing on head.
        val beforeLastMeasureMeasures = measures.filter(m => m.date.getMillis <= beforeLastMeasureDayEnd.getMillis)
        if(beforeLastMeasureMeasures.isEmpty) throw new InterruptedException("No measures at J-" + nbDaysBeforeLastMeasure.getOrElse(7))
        // daily max at J-n in NGF
      val beforeLastMeasure = PiezometryUtils.calculateDailyMax(beforeLastMeasureMeasures).head

        val beforeLastMeasureValue = PiezometryUtils.getNGF(beforeLastMeasure)

        // Keeps only the measures from the start of the last day onward. If nothing is left, .head
        // below throws NoSuchElementException and the station gets an error.
        val lastDateMeasures = measures.filter(m => m.date.getMillis >= lastDateStart.getMillis)

        // Last valid day in NGF
      val lastDateMeasure = PiezometryUtils.calculateDailyMax(lastDateMeasures).head
        // Get enveloppe max min from last day
      val minMaxOpt = piezometerMeasureDao.getMinMaxFromEnveloppeWC(id, lastDateMeasure.date)
        val lastDateValue = PiezometryUtils.getNGF(lastDateMeasure)

        // The envelope tuple is (max, min). The gap is half the fluctuation ratio times the
        // envelope's range. For example, 0.1 with max 12 and min 8 gives 0.05 × 4 = 0.2. With no
        // envelope there is no gap.
        val gap = minMaxOpt.map{case (max, min) => fluctuationPercentage.getOrElse(0.1) / 2 * ( max - min )}

        val thresholdState = PiezometryUtils.getMeasureThresholdState(lastDateMeasure, thresholds)
        // With no threshold in supThresholds the class is 2. Otherwise it is the colour of the
        // threshold with the lowest value at the last measure's date, or 0 when that colour is
        // absent.
        val indicatorClass = if(thresholdState.supThresholds.isEmpty) 2
        else thresholdState.supThresholds
          .minBy(PiezometryUtils.getThresholdValue(_, lastDateMeasure.date))
          .color.map(_.toInt).getOrElse(0)

        // The same lowest threshold is selected again to report its name and value.
        val overrunThreshold = if(thresholdState.supThresholds.isEmpty) None
        else Some(thresholdState.supThresholds
          .minBy(PiezometryUtils.getThresholdValue(_, lastDateMeasure.date)))
        val overrunThresholdValue = overrunThreshold.map(_.value)
        val overrunThresholdName = overrunThreshold.flatMap(_.name)
        // The trend is 2 when the J-n value lies within ±gap of the last value, 0 when the last
        // value minus the gap is still above the J-n value, and 1 otherwise. For example, last
        // 10.5, J-n 10.2 and gap 0.2 give 10.3 > 10.2, so the trend is 0. Without a gap, a trend
        // of 2 is impossible.
        val indicatorTrend = if(gap.isDefined && lastDateValue - gap.get <= beforeLastMeasureValue && lastDateValue + gap.get >= beforeLastMeasureValue) 2
        else if(lastDateValue - gap.getOrElse(0.0) > beforeLastMeasureValue) 0
        else 1

        // The reported date is that of the last day's daily maximum. The job methods rely on it
        // being set.
        SPIResultSIEau(id, Some(lastDateValue), Some(indicatorClass.toString), Some(indicatorTrend), date = Some(lastDateMeasure.date)
          , overrunThresholdName = overrunThresholdName, overrunThresholdValue = overrunThresholdValue)
      } catch {
        // Covers the planned rejections above. NoSuchElementException covers an empty .head or an
        // Option.get failure.
        case ie : InterruptedException =>
          SPIResultSIEau(id, error = Some(ie.getMessage))
        case nsee : NoSuchElementException =>
          SPIResultSIEau(id, error = Some(nsee.getMessage))
      }
    })
  }

  /**
   * Runs all stations in one transaction and passes every input field. A None here replaces the
   * method's default, but getOrElse restores 7 days and 0.1 inside the calculation.
   */
  def getPiezosThresholdIndicatorsJson(message : JsValue) : String = {
    message.validate(piezometersListRead) fold(
      error => { logUtil.error("Error validate Json to get Threshold indicators :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString},
      read =>
        Json.toJson(
          database.withTransaction(c =>
            getPiezosThresholdIndicators(read._1, None, read._2, read._3, read._4)(c)
          )
        ).toString
    )
  }

  /**
   * All stations share one transaction. Linked piezometers are evaluated with the default
   * parameters: J-7, 0.1 and no acceptable-day limit.
   */
  def getLinkedPiezosThresholdIndicator(message : JsValue) : String = {
    message.validate(SPILinkedRead) fold(
      error => { logUtil.error("Error validate Json to get Piezometer average measures :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString},
      read => {
        val (ids, stationType) = read
        val allPiezoCodes = piezometerDaeau.getAllCodes ++ piezometerDaeau.getAllOldOrNewBssCodes
        val results = database.withTransaction { implicit c =>
          ids.map(stationId => {
            val code = stationType match {
              case 5L => productionUnitDao.get(stationId).map(_.code) // production unit
              case 6L => distributionUnitDao.get(stationId).map(_.code) // distribution unit
              case 7L => installationDao.get(stationId).flatMap(_.code) // installation
              // This throw happens inside withTransaction, so it aborts the whole transaction and
              // request.
              case _ => throw new Exception("Unhandled station type " + stationType)
            }
            code match {
              case None => SPIResultSIEau(stationId, error = Some("Station code not found"))
              case Some(code) =>
                val sameBssPiezoId = getSameBssPiezoId(code, allPiezoCodes)

                val linksPiezoIds = (stationLinkDao.get(code, stationType).flatMap(link =>
                  if (link.stationLinkedType == 1) {
                    piezometerDaeau.find(link.stationLinkedCode).map(p => p.id)
                  } else None) ++ sameBssPiezoId).distinct
                val indicators = getPiezosThresholdIndicators(linksPiezoIds)
                SPIResultSIEau(stationId, linked = Some(indicators))
            }
          })
        }
        Json.toJson(results).toString
      })
  }

  /**
   * Piezometers with no measures at all are only logged with a warning. The SPI computation stores
   * values itself through getPiezoSPIFromDB.
   */
  def calculateSPIFromJob(codes : Seq[PiezometerCode], options : PiezometryJobIndicatorInput)
                         (implicit jobExecutionId: Long): Unit = {
    codes.foreach(code => {
      jobLogUtil.log(jobExecutionId, INFO, "Start new station", code.code)
      val lastDataDate = piezometerMeasureDao.getLastMeasureDate(code.id.toInt)
      if(lastDataDate.isEmpty)
        jobLogUtil.log(jobExecutionId, WARNING, "No data measures on piezometer", code.code)
      else {
        options.calculType match {
          case Some("lastDate") =>
            // The wanted date is now, so the target date is the last measure date.
            val spi = getPiezoSPIFromDB(code.id.toInt, lastDataDate, Some(new DateTime()))
            if(spi.error.isDefined)
              jobLogUtil.log(jobExecutionId, WARNING, "SPI not found, error : " + spi.error.get, code.code)
            else jobLogUtil.log(jobExecutionId, SUCCESS, "SPI saved for date " + DateUtil.getDate(lastDataDate), code.code)

          case Some("period") =>
            (options.startPeriod, options.endPeriod, options.periodRecurrence) match {
              case (Some(start), Some(end), Some(recurrence)) =>
                calculateSPIPeriod(start, end, recurrence, lastDataDate, code)
              case _ => jobLogUtil.log(jobExecutionId, ERROR, "Period dates undefined or recurrence undefined", code.code)
            }
        }
      }
    })
    // This line is reached after every code has been processed, whatever each one's outcome.
    jobLogUtil.log(jobExecutionId, INFO, "End of job", "")
  }

  /**
   * Steps from start by the recurrence until the current date passes end, so end itself is
   * included. Because each step asks for min(last measure date, current date), steps after the
   * last measure all resolve to that same date.
   */
  @tailrec
  private def calculateSPIPeriod(start: DateTime, end: DateTime, recurrence: String, lastDataDate: Option[DateTime], code: PiezometerCode)
                                (implicit jobExecutionId: Long): Unit = {
    if(start.getMillis > end.getMillis) jobLogUtil.log(jobExecutionId, SUCCESS, "Period finished", code.code)
    else {
      val spi = getPiezoSPIFromDB(code.id.toInt, lastDataDate, Some(start))
      if(spi.error.isDefined)
        jobLogUtil.log(jobExecutionId, WARNING, "SPI not found, error : " + spi.error.get, code.code)
      else jobLogUtil.log(jobExecutionId, SUCCESS, "SPI saved for date " + DateUtil.getDate(start), code.code)
      recurrence match {
        // "day", "week" and "month" are the only recurrence values matched.
        case "day" => calculateSPIPeriod(start.plusDays(1), end, recurrence, lastDataDate, code)
        case "month" => calculateSPIPeriod(start.plusMonths(1), end, recurrence, lastDataDate, code)
        case "week" => calculateSPIPeriod(start.plusWeeks(1), end, recurrence, lastDataDate, code)
      }
    }
  }

  /**
   * A single transaction covers every code. Each station's successful indicators are saved with
   * setIndicatorsAtDateWC after its computation.
   */
  def calculateThresholdIndicatorFromJob(codes : Seq[PiezometerCode], options : PiezometryJobIndicatorInput)
                         (implicit jobExecutionId: Long): Unit = {
    database.withTransaction(implicit c => {
      codes.foreach(code => {
        jobLogUtil.log(jobExecutionId, INFO, "Start new station", code.code)
        val lastDataDate = piezometerMeasureDao.getLastMeasureDate(code.id.toInt)

        val indicators = options.calculType match {
          case Some("lastDate") =>
            // With no wanted date, the indicator is computed at the station's last measure date.
            val inds = getPiezosThresholdIndicators(Seq(code.id.toInt))
            if(inds.isEmpty || inds.head.error.isDefined)
              jobLogUtil.log(jobExecutionId, WARNING, "Could not calculate indicator, error : " + inds.head.error.get, code.code)
            else
              jobLogUtil.log(jobExecutionId, SUCCESS, "Indicator calculated for date " + DateUtil.getDate(inds.head.date), code.code)
            inds
          case Some("period") =>
            (options.startPeriod, options.endPeriod, options.periodRecurrence) match {
              case (Some(start), Some(end), Some(recurrence)) =>
                calculateThresholdIndicatorPeriod(start, end, recurrence, lastDataDate, code, Seq())
              case _ =>
                jobLogUtil.log(jobExecutionId, ERROR, "Period dates undefined or recurrence undefined", code.code)
                Seq()
            }
        }
        // Error results are dropped before saving. date.get holds for the rest because every
        // success sets its date.
        val resultsIndicators = indicators.filter(_.error.isEmpty).map(i => i.toIndicator(i.date.get, IndicatorConstants.THRESHOLD))
        calculatedMeasureDao.setIndicatorsAtDateWC(code.id.toInt, IndicatorConstants.THRESHOLD, StationTypeUtil.PIEZOMETRY, resultsIndicators)
      })
      jobLogUtil.log(jobExecutionId, INFO, "End of job", "")
    })
  }

  /**
   * Accumulates results across steps, errors included. The caller filters out the errors before
   * saving.
   */
  @tailrec
  private def calculateThresholdIndicatorPeriod(start: DateTime, end: DateTime, recurrence: String, lastDataDate: Option[DateTime],
                                                code: PiezometerCode, indicatorsFound : Seq[SPIResultSIEau])
                                               (implicit jobExecutionId: Long, c: Connection): Seq[SPIResultSIEau] = {
    if(start.getMillis > end.getMillis) {
      jobLogUtil.log(jobExecutionId, SUCCESS, "Period finished", code.code)
      indicatorsFound
    }
    else {
      // Each step computes the indicator as of the current step date.
      val inds = getPiezosThresholdIndicators(Seq(code.id.toInt), Some(start))
      if(inds.isEmpty || inds.head.error.isDefined)
        jobLogUtil.log(jobExecutionId, WARNING, "Could not calculate indicator, error : " + inds.head.error.get, code.code)
      else
        jobLogUtil.log(jobExecutionId, SUCCESS, "Indicator saved for date " + DateUtil.getDate(inds.head.date), code.code)
      // The next date follows the recurrence ("day", "week" or "month") before the recursive call.
      val s = recurrence match {
        case "day" => start.plusDays(1)
        case "month" => start.plusMonths(1)
        case "week" => start.plusWeeks(1)
      }
      calculateThresholdIndicatorPeriod(s, end, recurrence, lastDataDate, code, indicatorsFound ++ inds)
    }
  }

  /**
   * Reads stored indicators of the given indicator id for the piezometer ids without recomputing
   * them. Invalid input is answered through ErrorUtil with code 400.
   */
  def getPiezoIndicators(message: JsValue): String = {
    message.validate(indicatorsRead).fold(
      error =>
        ErrorUtil.getJsonError(logUtil, "Get piezo indicators input invalid : " + error.toString, 400),
      read => {
        val (ids, indicatorId) = read
        Json.toJson(calculatedMeasureDao.getIndicatorsWithIds(ids, indicatorId, StationTypeUtil.PIEZOMETRY)).toString
      })
  }

  /**
   * Returns the stored map-situation indicators for one map and creation date, converted into the
   * same result shape as the SPI answers.
   */
  def getMapSituationResults(message: JsValue): String = {
    message.validate(mapSituationResultsRead).fold(
      error =>
        ErrorUtil.getJsonError(logUtil, "piezo map situation results input invalid : " + error.toString, 400),
      read => {
        val (mapId, creationDate) = read
        val indicators = calculatedMeasureDao.getIndicatorsWithTypeId(
          IndicatorConstants.MAP_SITUATION, mapId, StationTypeUtil.PIEZOMETRY,
          None, Some(creationDate))
        val res =indicators.map(indicator => new SPIResultSIEau(indicator))
        Json.toJson(res).toString
      })
  }
}

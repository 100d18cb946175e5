package controllers

import javax.inject.Inject

import domain.piezometerSituation.{PiezometerSituation, SituationDay, SituationDays}
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao, PiezometerSituationDao}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.links.altimetrySystem.{AltimetrySystem, StationAltimetrySystemDao}
import fr.aquasys.daeau.station.links.landmark.{Landmark, StationLandmarkDao}
import fr.aquasys.daeau.station.links.measureMethod.{MeasureMethod, StationMeasureMethodDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, PiezometryUtils, StationTypeUtil}
import org.joda.time.{DateTime, Duration}
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}

import scala.annotation.tailrec

class SituationController @Inject()(implicit database: Database, logUtil: LogUtil,
                                    piezometerDaeau: PiezometerDaeau, piezometerSituationDao: PiezometerSituationDao,
                                    stationThresholdDao: StationThresholdDao, stationLandmarkDao: StationLandmarkDao,
                                    stationAltimetrySystemDao: StationAltimetrySystemDao,
                                    stationMeasureMethodDao: StationMeasureMethodDao,
                                    piezometerMeasureDao: PiezometerMeasureDao) {
  /**
    * Get the piezometers situations with control alerts and errors
    * Ex : date : 05/04/2017, NbDays : 5, User : 202, Piezometers : [71, 73]
    *   -Retrive measures between 31/03 and 05/04
    *   -Apply control alerts algorithmes to these measures
    *   -Send control alerts and errors
    *
    * @param message input Json
    * @return Json with situations
    */
  def getPiezometerRawSituations(message : JsValue): String = {
    // Invalid input does not throw; the caller gets a JSON body with error 400.
    message.validate[(Long, Int, String, Seq[Int], Option[Boolean])](PiezometerSituation.situationRead).fold(
      errors => {
        logUtil.error("Error in URL input. \n" + JsError.toJson(errors).toString())
        Json.obj(
          "error" -> 400
        ).toString
      },
      situationInput => {
        val stationThresholds = stationThresholdDao.getAllStationThresholds("piezometry")
        // Ids that match no piezometer are dropped without an error.
        val piezometers = piezometerDaeau.getAll().filter(piezo => situationInput._4.contains(piezo.id))
        val piezoSituations = piezometerSituationDao.getPiezometerRawMeasuresSituation(piezometers,
          new DateTime(situationInput._1), situationInput._2, stationThresholds, situationInput._5)

        // Check if we take the control errors/alerts into account to give the final results
        if (situationInput._5.contains(true))
          // Only situations with a defined, non-empty control error list are kept.
          Json.toJson(piezoSituations.filter(p => p.controlErrors.exists(a => a.nonEmpty))).toString()
        else
          Json.toJson(piezoSituations).toString
      }
    )
  }

  /**
    * Get the piezometers situations with control alerts and errors
    * Ex : date : 05/04/2017, NbDays : 5, User : 202, Piezometers : [71, 73]
    *   -Retrive sample measures between 31/03 and 05/04
    *   -Apply control alerts algorithmes to these measures
    *   -Send control alerts and errors
    *
    * @param message input Json
    * @return Json with situations
    */
  def getPiezometerSampleSituations(message : JsValue) : String = {
    message.validate[(Long, Int, String, Seq[Int], Option[Boolean])](PiezometerSituation.situationRead).fold(
      errors => {
        logUtil.error("Error in URL input. \n" + JsError.toJson(errors).toString())
        Json.obj(
          "error" -> 400
        ).toString
      },
      situationInput => {
        val stationThresholds = stationThresholdDao.getAllStationThresholds("piezometry")
        val piezometers = piezometerDaeau.getAll().filter(piezo => situationInput._4.contains(piezo.id))
        val piezoSituations = piezometerSituationDao.getPiezometerSampleMeasuresSituation(piezometers,
          new DateTime(situationInput._1), situationInput._2, stationThresholds)

        Json.toJson(piezoSituations).toString
      }
    )
  }

  /**
    * Get the piezometers situations with control alerts and errors
    * Ex : date : 05/04/2017, NbDays : 5, User : 202, Piezometers : [71, 73]
    *   -Retrive measures between 31/03 and 05/04
    *   -Apply control alerts algorithmes to these measures
    *   -Send control alerts and errors
    *
    * @param message input Json
    * @return Json with situations
    */
  def getPiezometerTypeSituations(message : JsValue) : String = {
    message.validate[(Long, Int, String, Seq[Int], Int, Option[Boolean])](PiezometerSituation.situationTypeRead).fold(
      errors => {
        logUtil.error("Error in URL input. \n" + JsError.toJson(errors).toString())
        Json.obj(
          "error" -> 400
        ).toString
      },
      situationInput => {
        val stationThresholds = stationThresholdDao.getAllStationThresholds("piezometry")
        val piezometers = piezometerDaeau.getAll().filter(piezo => situationInput._4.contains(piezo.id))
        val piezoSituations = piezometerSituationDao.getPiezometerTypeMeasuresSituation(piezometers,
          new DateTime(situationInput._1), situationInput._2, stationThresholds, situationInput._5, situationInput._6)
        // Check if we take the control errors/alerts into account to give the final results
        if(situationInput._5 == -1 && situationInput._6.contains(true)) {
          Json.toJson(piezoSituations.filter(p => p.controlErrors.exists(a => a.nonEmpty))).toString
        } else {
          Json.toJson(piezoSituations).toString
        }
      }
    )
  }

  /**
    * Get the piezometers situations by days (with validations reglents RG)
    * Ex : date : 11/01/2018, NbDays : 5, User : 202, Piezometers : [71, 73], DataType : -1
    *   -Retrive measures between 06/01 and 11/01
    *   -Apply validations reglents RG and determine the status color of each day
    *   -Send results
    *
    * @param message input Json
    * @return Json with situations by days
    */
  def getPiezometerDaysSituations(message : JsValue) : String = {
    message.validate[(Long, Int, String, Seq[Int], Int, Int, Int)](PiezometerSituation.situationDaysRead).fold(
      errors => {
        logUtil.error("Error in URL input. \n" + JsError.toJson(errors).toString())
        Json.obj(
          "error" -> 400
        ).toString
      },
      situationInput => {
        // The requested day itself is included. Example: date 11/01 and NbDays 5 give days 06/01
        // to 11/01, and the loop stops at 12/01.
        val startDate = new DateTime(situationInput._1).minusDays(situationInput._2).withTimeAtStartOfDay()
        val endDate = new DateTime(situationInput._1).plusDays(1)
        val piezoIds = situationInput._4

        // Get all needed data from database
        val daysData = getDaysData(situationInput._5, startDate, endDate, piezoIds)
        val allLandmarks = daysData._1
        val allSysAltis = daysData._2
        val allMethods = daysData._3
        val allMeasures = daysData._4
        val closeDates = daysData._5

        // Every requested id gets a result, even one with no measures or no close date.
        val situationDays = piezoIds.map( id => {
          // Sort measures by days
          val basicDaysData = getBasicDays(allMeasures.getOrElse(id, Seq()).groupBy(i => DateUtil.getDate(i.date)), startDate, DateUtil.getDate(endDate), Seq(), None)
          val processedDays = processDays(basicDaysData._1, Seq(), closeDates.get(id), basicDaysData._2, None,
            (allLandmarks.getOrElse(id, Seq()), allSysAltis.getOrElse(id, Seq()), allMethods.getOrElse(id, Seq()), situationInput._6, situationInput._7))
          SituationDays(id, processedDays)
        })

        Json.toJson(situationDays).toString
      }
    )
  }

  /**
    * Get all needed data from database
    * @param dataType Data type (piezometers level, flow ...)
    * @param startDate Start date
    * @param endDate End date
    * @param ids Piezometers ids
    * @return Landmarks, altimetry systems, measure methods, measures and close dates by piezometer
    */
  def getDaysData(dataType: Int, startDate: DateTime, endDate: DateTime, ids: Seq[Int]): ( Map[Int, Seq[Landmark]],
    Map[Int, Seq[AltimetrySystem]], Map[Int, Seq[MeasureMethod]], Map[Int, Seq[PiezometerChronicRawMeasure]],
    Map[Int, DateTime]) = {
    // All five reads share one transaction so they see the same database state.
    database.withTransaction { implicit c =>
      (
        (if (dataType == -1) stationLandmarkDao.getWithIdsWC(StationTypeUtil.PIEZOMETRY, ids)
        else Seq()).groupBy(_.idStation.toInt),
        (if (dataType == -1) stationAltimetrySystemDao.getWithIdsWC(StationTypeUtil.PIEZOMETRY, ids)
        else Seq()).groupBy(_.idStation),
        (if (dataType == -1) stationMeasureMethodDao.getWithIdsWC(StationTypeUtil.PIEZOMETRY, ids)
        else Seq()).groupBy(_.idStation),
        piezometerMeasureDao.getPiezometersMeasuresFromTypeWC(ids, dataType, Some(startDate), Some(endDate))
          .groupBy(_.piezoId),
        piezometerDaeau.getCloseDatesWC(ids)
      )
    }
  }

  /**
    * Recursive function to get measures sorted by days
    * @param dayMap Measures by days
    * @param currentDate Current date
    * @param endDate End date
    * @param acc Accumulator
    * @param lastMeasureDate Last measure date
    * @return List of days with measures and the last measure date
    */
  @tailrec
  final def getBasicDays(dayMap: Map[String, Seq[PiezometerChronicRawMeasure]], currentDate: DateTime,
                         endDate: String, acc: Seq[SituationDay],
                         lastMeasureDate: Option[DateTime]): (Seq[SituationDay], Option[DateTime]) =
    DateUtil.getDate(currentDate) match {
      case date if date != endDate =>
        val measures = dayMap.getOrElse(date, Seq()).sortBy(_.date.getMillis)
        getBasicDays(dayMap, currentDate.plusDays(1), endDate,
          acc :+ SituationDay(currentDate, measures = measures,
            initialPoint = Some(measures.headOption.flatMap(_.initialPoint).contains(1))),
          if (measures.isEmpty) lastMeasureDate else Some(DateUtil.setMaxDay(currentDate)))
      case _ => (acc.sortBy(a => a.day.getMillis), lastMeasureDate)
    }

  /**
    * Method to validate regulation rules and get days status color
    * @param days Days with measures
    * @param acc Accumulator
    * @param closeDate Date of the piezometer abandonment
    * @param lastMeasureDate Last measure date
    * @param RG3Mode Result of the 'initial point' check carried over from the previous day without measures
    * @param params Piezometer landmarks, systems altimetries and measure methods,
    *               number of days from which the piezometer is considered not found / alert
    * @return Days with status color
    */
  @tailrec
  final def processDays(days: Seq[SituationDay], acc: Seq[SituationDay], closeDate: Option[DateTime],
                        lastMeasureDate: Option[DateTime], RG3Mode: Option[Boolean],
                        params: (Seq[Landmark], Seq[AltimetrySystem], Seq[MeasureMethod], Int, Int)): Seq[SituationDay] = {
    // The match only handles List: the days come from List-built Seqs, so a Vector or other Seq
    // would fall through both cases and throw a MatchError.
    days match {
      case day :: tail =>
        // Get measures, landmarks, altimetry systems and measure methods
        val measures = day.measures
        val landmarks = params._1
        val sysAltis = params._2
        val methods = params._3

        // Validation regulation rules
        val RG1 = if (closeDate.isDefined && day.day.getMillis > closeDate.get.getMillis && measures.nonEmpty) Some(true) else None
        val RG2 = if (closeDate.isDefined && day.day.getMillis > closeDate.get.getMillis && measures.isEmpty) Some(true) else None
        // A run of consecutive days without measures shares one initial-point check: the first
        // empty day runs it and passes the result on through RG3Mode, and a day with measures
        // resets it to None.
        val (rg3, newIsRG3) = if (measures.isEmpty) {
          RG3Mode match {
            case Some(is) => (Some(is), Some(is))
            case None =>
              // Only empty days on or before the last measured day are checked, so there is always
              // a later measured day where the scan in checkInitialPoint can stop.
              if (!lastMeasureDate.isEmpty && !lastMeasureDate.exists(day.day.getMillis > _.getMillis)) {
                val checkResult = checkInitialPoint(tail)
                (Some(checkResult), Some(checkResult))
              } else (None, None)
          }
        } else (None, None)
        // Only the first measure of the day is checked for a known landmark, altimetry reference
        // and measure method.
        val RG4 = measures.headOption.map( m => {
          PiezometryUtils.getMeasureLandmarkAndRefAlti(m, landmarks, sysAltis).isEmpty ||
            PiezometryUtils.getMeasureMethod(m, methods).isEmpty
        })
        val RG5 = if (measures.isEmpty) {
          None
        } else {
          // The day is flagged if any single measure has an inconsistent status and qualification.
          Some(measures.exists(measure => checkStatusAndQualification(measure.status, measure.qualification)))
        }
        // RG6 only applies to empty days on or after the last measured day. Example: params._4 = 2
        // and params._5 = 5; a gap of 2 days gives nothing, 3 gives orange and 6 gives red.
        val RG6 = if (measures.nonEmpty || lastMeasureDate.isEmpty || day.day.getMillis < lastMeasureDate.get.getMillis) {
          None
        } else {
          // Both ends go through DateUtil.setMaxDay, so the gap is counted in whole days between
          // the same time of day.
          new Duration(lastMeasureDate.get, DateUtil.setMaxDay(day.day)).getStandardDays match {
            case diff if diff <= params._4 => None
            case diff if diff <= params._5 => Some("orange")
            case _ => Some("red") // Indéterminé : la mesure n’a pas été réalisée alors qu’elle aurait dû l’être
          }
        }

        // Getting rg code and color
        val (rgCode, color, label) = (RG1, RG2, rg3) match {
          case (Some(rg1), _, _) => (Some(1), Some("red"), Some(measures.length.toString)) // Échelle non mesurée ou ayant cassé après avoir mesuré
          case (_, Some(rg2), _) => (Some(2), Some("grey"), Some("-")) // Échelle non mesurée ou ayant cassé ou à sec avant mesures
          case (_, _, Some(true)) => (Some(3), Some("darkgrey"), Some(" ")) // Échelle à sec pendant au moins 2j consécutifs : ‘Point initial’
          case (_, _, _) if RG6.isDefined => (Some(6), Some(RG6.get), Some(" "))
          case _ => (None, Some(getStatusColor(measures)), Some(if(measures.isEmpty) " " else measures.length.toString)) // Getting the right status color
        }
        // The warning is kept apart from the rg code, so a day can carry both; RG4 wins over RG5.
        val warningCode = if (RG4.contains(true)) Some(4) // Nouvelle mesure avec point de rattachement ou méthode inconnu
        else if (RG5.contains(true)) Some(5) // 2 mesures avec statuts/qualifications incohérents dans la journée
        else None

        processDays(tail, acc :+ day.copy(label = label, rgCode = rgCode, color = color, warningCode = warningCode,
          initialPoint = None), closeDate, lastMeasureDate, newIsRG3, params)
      case Nil => acc
    }
  }

  /**
    * Look in the following days for an 'initial point' measure before the next day with measures
    * @param days Remaining days
    * @return True if an 'initial point' is found
    */
  @tailrec
  final def checkInitialPoint(days: Seq[SituationDay]): Boolean = {
    days match {
      case Nil => false
      case day :: tail =>
        // The day holding the initial-point measure is tested before its measures end the scan, so
        // it still counts.
        if (day.initialPoint.contains(true)) true
        else if (day.measures.nonEmpty) false
        else checkInitialPoint(tail)
    }
  }

  /**
    * Check if the status and the qualification of a measure are inconsistent
    * @param s Measure status
    * @param q Measure qualification
    * @return True if they are inconsistent
    */
  def checkStatusAndQualification(s: Option[Int], q: Option[Int]): Boolean = {
    (s, q) match {
      // Both values must be present; if either is missing, the measure is treated as consistent.
      case (Some(status), Some(qualification)) =>
        status match {
          case 1 => !Seq(0, 4).contains(qualification)
          case x if Seq(2, 3).contains(x) => !Seq(1, 2, 3).contains(qualification)
          case 4 => qualification != 4
          // Any status other than 1 to 4 counts as inconsistent.
          case _ => true
        }
      case _ => false
    }
  }

  /**
    * Get the right status color of the day
    * @param measures Measures of the day
    * @return Status color
    */
  def getStatusColor(measures: Seq[PiezometerChronicRawMeasure]): String = {
    // Status precedence is 4, then 1, then 2, then 3; measures that have no status at all give
    // grey.
    val statuses = measures.flatMap(m => m.status).distinct
    if (measures.isEmpty) "white"
    else if (statuses.contains(4)) "blue" // Assec(au moins une mesure)
    else if (statuses.contains(1)) "grey" // Non mesuré(après un non mesuré ou
    // une casse) ou prévisionnel(avant mesures et avant premier relevé possible)
    else if (statuses.contains(2)) "lightgreen" // Cassé(mesures impossibles suite à bris de cables)
    else if (statuses.contains(3)) "green" // Mesuré
    else "grey"
  }
}

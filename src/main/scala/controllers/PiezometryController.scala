/*
 * Dispatches the piezometry service's RPC requests. The handlers map ties each routing key to a
 * function that takes the message JSON and returns the reply string. getRoutingKeys announces
 * those keys, and execute looks up each incoming key and runs its handler. Most handlers belong to
 * the injected controllers; the four defined at the bottom call a DAO directly and serialize its
 * result, three of them after validating the message with the Reads declared here. Bad input never
 * throws from these four: failed validation answers the text {"error":400} and an unknown key
 * answers {"error":404}.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.{KeyFiguresDao, PiezometerChartOptionsDao, PiezometerEventDao}
import domain.input.PiezometerChartOptionsInput
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.api.RPCModel
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The service's entry: consumes the RPC messages, one routing key per handler, and answers with the handler's string.
 */
@Singleton
class PiezometryController @Inject()(campaignController: CampaignController, eventController: EventController,
                                     mapSituationController: MapSituationController, measureController: MeasureController,
                                     networkController: NetworkController, thresholdController: PiezometerThresholdController,
                                     problemSolutionController: ProblemSolutionController,
                                     sampleMeasureController: SampleMeasureController, spiController: SPIController,
                                     situationController: SituationController, keyFiguresDao: KeyFiguresDao,
                                     chartOptionsDao: PiezometerChartOptionsDao, piezometerEventDao: PiezometerEventDao,
                                     userStationDao: UserStationDao) extends RPCModel {

  // lazy: the consumer started by RPCModel's constructor may read it before this body has run
  lazy val handlers: Map[String, JsValue => String] = Map(
    CAMPAIGNS_BY_STATION -> campaignController.getPiezometerCampaignsByStation _,
    CAMPAIGNS_PROGRESS -> campaignController.getAllProgressCampaign _,
    CAMPAIGN_PROGRESS -> campaignController.getProgressCampaign _,
    CAMPAIGN_CREATE -> campaignController.createPiezometerCampaign _,
    CAMPAIGNS_CURRENT -> campaignController.getCurrentPiezometerCampaigns _,
    CAMPAIGNS_COMPLETED -> campaignController.getCompletedPiezometerCampaigns _,
    CAMPAIGNS -> campaignController.getPiezometerCampaigns _,
    CAMPAIGN -> campaignController.getPiezometerCampaign _,
    EVENT_CREATE_DIAGNOSTIC -> eventController.createEventWithDiagnostic _,
    EVENT_UPDATE_DIAGNOSTIC -> eventController.updateEventWithDiagnostic _,
    EVENTS_ALL -> eventController.getAllEvents _,
    EVENTS -> eventController.getEvents _,
    EVENTS_CAMPAIGN -> eventController.getEventsByCampaign _,
    EVENTS_TO_CLOSE -> eventController.getEventsToClose _,
    EVENT -> eventController.getEvent _,
    EVENT_ADD -> eventController.addEvent _,
    EVENT_UPDATE -> eventController.updateEvent _,
    EVENT_DELETE -> eventController.deleteEvent _,
    EVENT_PUBLISH -> eventController.publishEvent _,
    EVENT_REPLACEMENT_ACTIONS -> eventController.getEventLastReplacementActions _,
    EVENT_MAIL -> eventController.sendByMail _,
    MAP_SITUATIONS -> mapSituationController.getAll _,
    MAP_SITUATION_CREATE -> mapSituationController.create _,
    MAP_SITUATION_UPDATE -> mapSituationController.update _,
    MAP_SITUATION_LAUNCH -> mapSituationController.launch _,
    MAP_SITUATION_DELETE -> mapSituationController.delete _,
    MAP_SITUATION_RESULTS -> spiController.getMapSituationResults _,
    MEASURES -> measureController.getMeasures _,
    MEASURES_MIN -> measureController.getMinMeasures _,
    MEASURES_BRUTE -> measureController.getBruteMeasures _,
    DATA_TYPES -> measureController.getPiezometryDataTypes _,
    MEASURES_TYPE -> measureController.getPiezometerMeasuresWithType _,
    MAX_MEASURES_UPDATE -> measureController.updatePiezometerMaxMeasures _,
    MAX_MEASURES_DELETE -> measureController.deletePiezometerMaxMeasures _,
    TYPED_MEASURES_UPDATE -> measureController.updatePiezometerTypedMeasures _,
    TYPED_MEASURES_DELETE -> measureController.deletePiezometerTypedMeasures _,
    SAMPLE_MEASURES_UPDATE -> measureController.updatePiezometerSampleMeasures _,
    SAMPLE_MEASURES_DELETE -> measureController.deletePiezometerSampleMeasures _,
    RAW_MEASURES_UPDATE -> measureController.updatePiezometerRawMeasures _,
    RAW_MEASURES_REPLACE -> measureController.replacePiezometerRawMeasures _,
    MEASURES_PURGE -> measureController.purgePiezometerAllMeasures _,
    MEASURES_STATS -> measureController.getMeasuresStats _,
    MEASURES_RESET -> measureController.resetPiezometerMeasures _,
    NETWORK_LINKS -> networkController.getLinks _,
    NETWORK_LINKS_PIEZOMETER -> networkController.getPiezometerNetworkLinks _,
    NETWORK_LINKS_NETWORK -> networkController.getNetworkLinks _,
    THRESHOLD -> thresholdController.getPiezometerThreshold _,
    THRESHOLDS -> thresholdController.getPiezometerThresholds _,
    THRESHOLDS_UPDATE -> thresholdController.updatePiezometerThresholds _,
    ACTIONS -> problemSolutionController.getActions _,
    DIAGNOSTICS -> problemSolutionController.getAllDiagnostic _,
    DIAGNOSTIC_LINK_MATERIEL -> problemSolutionController.getAllLinkMateriel _,
    DIAGNOSTIC_LINK_EVENT_TYPE -> problemSolutionController.getAllLinkEventType _,
    SOLUTIONS -> problemSolutionController.getAllSolution _,
    PROBLEM_SOLUTIONS -> problemSolutionController.getAllProblemSolution _,
    ACTIONS_ALL -> problemSolutionController.getAllActions _,
    SAMPLE_MEASURES -> sampleMeasureController.getSampleMeasures _,
    SPI -> spiController.getPiezosSPI _,
    SPI_LINKED -> spiController.getLinkedStationsSPI _,
    THRESHOLD_INDICATORS -> spiController.getPiezosThresholdIndicatorsJson _,
    THRESHOLD_INDICATORS_LINKED -> spiController.getLinkedPiezosThresholdIndicator _,
    INDICATORS -> spiController.getPiezoIndicators _,
    SITUATIONS_RAW -> situationController.getPiezometerRawSituations _,
    SITUATIONS_SAMPLE -> situationController.getPiezometerSampleSituations _,
    SITUATIONS_TYPE -> situationController.getPiezometerTypeSituations _,
    SITUATIONS_DAYS -> situationController.getPiezometerDaysSituations _,
    KEY_FIGURES -> getKeyFigures _,
    CHART_OPTIONS -> getChartOptions _,
    CHART_OPTIONS_UPDATE -> updateChartOptions _,
    STATIONS_CAMPAIGNS_EVENTS -> getPiezometersWithCampaignsAndEvents _
  )

  /**
   * The keys are taken from the handlers map, so one new map entry both subscribes to a routing
   * key and routes it. If two constants in the map share a value, the later entry replaces the
   * earlier one and only one key is listed. Key order follows the Map and is unspecified.
   */
  override def getRoutingKeys(): Seq[String] = handlers.keys.toSeq

  /**
   * The lookup is by exact routing key. Exceptions thrown inside a handler are not caught here and
   * pass on to the caller.
   */
  override def execute(routingKey: String, message: JsValue): String = handlers.get(routingKey) match {
    case Some(handler) => handler(message)
    case None =>
      // An unregistered key is logged and answered with a JSON error body instead of an exception.
      logUtil.info(s"Bad routing key => $routingKey")
      Json.obj("error" -> 404).toString
  }

  /**
   * Reads the string at "code". Validation fails when the key is missing or is not a string, and
   * getChartOptions answers that with 400.
   */
  lazy val codeReads: Reads[String] = (__ \ "code").read[String]
  /**
   * Both "code" and "options" are required. One malformed element fails the whole message:
   * {"code":"X","options":[{"minYear":"a"}]} is rejected because minYear must be a number when
   * present.
   */
  lazy val chartOptionsReads: Reads[(String, Seq[PiezometerChartOptionsInput])] =
    ((__ \ "code").read[String] and (__ \ "options").read[Seq[PiezometerChartOptionsInput]]).tupled

  /**
   * Each measure table with its number of measures
   */
  def getKeyFigures(message: JsValue): String =
    // The message is ignored. One count query runs per table returned by getTables, so the reply
    // is an array such as [{"table":"t1","count":120},{"table":"t2","count":0}], in the order the
    // tables came back.
    Json.toJson(keyFiguresDao.getTables().map(table => Json.obj("table" -> table, "count" -> keyFiguresDao.getMeasureCount(table)))).toString

  /**
   * Answers the stored options for the piezometer named by "code", serialized as the DAO returns
   * them.
   */
  def getChartOptions(message: JsValue): String = message.validate(codeReads).fold(
    error => {
      // The validation errors go to the log as JSON; the reply carries only the status code.
      logUtil.error("Error validate Json to get chart options :\n" + JsError.toJson(error).toString)
      Json.obj("error" -> 400).toString
    },
    code => Json.toJson(chartOptionsDao.getOptions(code)).toString
  )

  /**
   * Passes the code and the whole option list to the DAO in one call. The reply puts the DAO's
   * result under "update" and a literal 0 under "insert" and "delete", so an update returning 2
   * gives {"update":2,"insert":0,"delete":0}.
   */
  def updateChartOptions(message: JsValue): String = message.validate(chartOptionsReads).fold(
    error => {
      logUtil.error("Error validate Json to update chart options :\n" + JsError.toJson(error).toString)
      Json.obj("error" -> 400).toString
    },
    read => Json.obj("update" -> chartOptionsDao.update(read._1, read._2), "insert" -> 0, "delete" -> 0).toString
  )

  /**
   * Piezometers with their current campaign and events, limited to those the user may see
   */
  def getPiezometersWithCampaignsAndEvents(message: JsValue): String = message.validate[String](CommonReadUtil.userReads).fold(
    error => {
      // A message without a readable user gets 400 before any station lookup is made.
      logUtil.error("Can't validate json for read user:\n" + JsError.toJson(error).toString)
      Json.obj("error" -> 400).toString
    },
    user => {
      // The pair is the user's access level for piezometer stations and the station ids it grants.
      // ALL is tested first, so a user with ALL and no ids still sees every piezometer. FORBIDEN
      // or an empty id list gives nothing, and any other level is restricted to the ids.
      val (authorization, ids) = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_PIEZO)
      // the DAO reads an empty list as every piezometer
      val result = if (StationTypeConstants.ALL == authorization) piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(Seq())
      else if (StationTypeConstants.FORBIDEN == authorization || ids.isEmpty) Seq()
      else piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(ids)
      // Every branch yields a Seq, so the reply is always a JSON array, and [] for a forbidden
      // user or one without station ids.
      Json.toJson(result).toString
    }
  )
}

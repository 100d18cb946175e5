package controllers

import javax.inject.Inject

import dao.itf.PiezometerNetworkLinkDao
import domain.links.PiezometerNetworkLink
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json._

/**
  * Controller for pzometer / network link
  *
  * @param piezometerNetworkLinkDao dao for piezometer / network link
  * @param logUtil utility classe for logging on queue
  * @param userStationDao Link station / user dao
  */
class NetworkController @Inject() (implicit piezometerNetworkLinkDao: PiezometerNetworkLinkDao, logUtil: LogUtil,
                                   userStationDao : UserStationDao) {
  import CommonReadUtil.userReads

  /**
    * Get all links between piezometer and network
    *
    * @param message Message with the user
    * @return Links
    */
  def getLinks(message: JsValue): String = {
    // The message must hold the user as read by the imported CommonReadUtil.userReads. Any
    // validation failure logs the error and answers with the string {"error":400} instead of
    // throwing.
    message.validate[String].fold(
      error => {
        logUtil.error("Can't validate json for read user:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      user => {
        // The authorization value decides how much the user sees. ids is only used when it is
        // neither FORBIDEN nor ALL.
        val (authorization, ids) = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_PIEZO)

        // FORBIDEN is checked first and yields an empty list, serialized as "[]", not an error.
        val seq = if (StationTypeConstants.FORBIDEN == authorization) Seq()
        else if (StationTypeConstants.ALL == authorization) piezometerNetworkLinkDao.getAll()
        else piezometerNetworkLinkDao.getAll(ids)
        Json.toJson(seq).toString()
      }
    )
  }

  /**
    * Get links filter by piezometer
    *
    * @param message Message with the piezometer id
    * @return PiezometerNetworkLink
    */
  def getPiezometerNetworkLinks(message: JsValue) = {
    // PiezometerNetworkLink.piezometerRead takes the id from the message. On failure this returns
    // the same {"error":400} string as the other readers.
    message.validate[Int](PiezometerNetworkLink.piezometerRead).fold(
      error => {
        logUtil.error("Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idPiezometer => {
        // When nothing matches, "Found 0" is logged and "[]" is returned.
        val result = piezometerNetworkLinkDao.getByStation(idPiezometer)
        logUtil.info("Found " + result.size + " piezometer network link for " +
          "piezometer id " + idPiezometer)
        Json.toJson(result).toString()
      })
  }

  /**
    * Get links filter by network
    *
    * @param message Message with the network id
    * @return PiezometerNetworkLink
    */
  def getNetworkLinks(message: JsValue) = {
    // PiezometerNetworkLink.networkRead takes the network id from the message. On failure the
    // answer is {"error":400}.
    message.validate[Int](PiezometerNetworkLink.networkRead).fold(
      error => {
        logUtil.error("Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idNetwork => {
        val result = piezometerNetworkLinkDao.getByNetwork(idNetwork)
        logUtil.info("Found " + result.size + " piezometer network link for " +
          "network code " + idNetwork)
        Json.toJson(result).toString()
      })
  }
}

package controllers

import javax.inject.{Inject, Singleton}
import dao.itf.{PiezometerCampaignDao, PiezometerEventDao}
import domain.PiezometerCampaign.piezometerCampaignsReads
import domain.PiezometerCampaignInput.{piezometerCampaignCreateInputRead, toPiezometerCampaign}
import domain.output.PiezometerCampaignOutput.toPiezometerCampaignOutput
import domain.output.ProgressCampaignOutput
import domain.output.ProgressCampaignOutput.toProgressCampaignOutput
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

@Singleton
class CampaignController @Inject() (logUtil: LogUtil, piezometerCampaignDao: PiezometerCampaignDao,
                                    piezometerEventDao: PiezometerEventDao) {
  /**
    * Get all campaigns for a piezometer
    * @return the json result with all piezometerCampaigns and their event count
    */
  def getPiezometerCampaignsByStation(message: JsValue): String = {
    message.validate(piezometerCampaignsReads).fold(
      error => {
        logUtil.error("Error validate Json to get Campaigns \n" + JsError.toJson(error).toString())
        // Failures come back as a JSON body holding an error code, not as an exception, so callers
        // must check for the "error" key.
        Json.obj("error" -> 400).toString()
      },
      id => {
        val result = piezometerCampaignDao.getPiezometerCampaignsByStation(id)
        val resultOutput = result.map(pc => {
          // One event count query runs per campaign of the station.
          toPiezometerCampaignOutput(pc, Some(piezometerEventDao.countEvent(pc.id)))
        })
        Json.toJson(resultOutput).toString()
      }
    )
  }

  /**
    * Get the progress of all campaigns
    * @return the json result with the progress of every piezometerCampaign
    */
  def getAllProgressCampaign(message: JsValue): String = {
    val listCampaigns = piezometerCampaignDao.getPiezometerCampaigns()
    val listCampaignsProgress = listCampaigns.map(campaign => {
      // Each campaign costs three DAO queries, plus one for the campaign list.
      getOutputs(campaign.id)
    })
    Json.toJson(listCampaignsProgress).toString()
  }

  /**
    * Counts the stations whose visits reached the previsional number and the matching percentage
    * @return the progress of the specified piezometerCampaign
    */
  def getOutputs(id: Double): ProgressCampaignOutput = {
    val previsionalVisitNumber = piezometerEventDao.countPrevisionalVisitNumber(id)
    val visitNumberInProgress = piezometerEventDao.countVisitNumberInProgress(id)

    val nbValidate = previsionalVisitNumber.foldLeft(0)((acc, validate) => {
      val numberInProgress = visitNumberInProgress find (x => x.code == validate.code)
      // A station counts only when it appears in the in-progress list with at least its
      // previsional visit number. Missing numbers on either side count as 0, so a station with no
      // previsional number is validated by any in-progress entry.
      if(numberInProgress.isDefined && numberInProgress.get.visitNumber.getOrElse(0) >= validate.previsionalVisitNumber.getOrElse(0)) acc + 1 else acc
    })
    val totalStation = piezometerCampaignDao.getCampaignStations(id).length
    // toFloat keeps the ratio from being cut to 0 by integer division: 3 validated of 12 stations
    // gives 3f / 12 * 100 = 25.0. With no validated station the result is 0.0.
    val progress = if(nbValidate > 0) nbValidate.toFloat / totalStation * 100 else 0.0
    toProgressCampaignOutput(id, nbValidate, progress)
  }

  /**
    * @return the progress in percent for the specified piezometerCampaign
    */
  def getProgressCampaign(message: JsValue): String = {
    val result = message.validate(piezometerCampaignsReads)
    result match {
      case e: JsError =>
        logUtil.error("Error validate Json to get Campaigns progress \n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400).toString()
      case success: JsSuccess[Double] =>
        val id = success.get
        val progressOutput = getOutputs(id)
        Json.toJson(progressOutput).toString()
    }
  }

  /**
    * Creates a piezometerCampaign
    * @return the json result that contains the created piezometerCampaign
    */
  def createPiezometerCampaign(message: JsValue): String = {
    message.validate(piezometerCampaignCreateInputRead).fold(
      error => {
        logUtil.info("Bad request : " +  JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val (piezometerCampaignInput, user) = tuple

        // Id 0 is a placeholder; the id returned by the DAO replaces it in the response. The user
        // and update date are set here, overriding any values from the input.
        val piezometerCampaign = toPiezometerCampaign(0,piezometerCampaignInput).copy(
          updateLogin = Some(user), updateDate = Some(DateTime.now())
        )

        piezometerCampaignDao.createPiezometerCampaign(piezometerCampaign) match {
          case (id, commandStatus) =>
            logUtil.info("Create piezometerCampaign " + id)
            Json.toJson(piezometerCampaign.copy(id = id.toInt)).toString()
          case _ =>
            logUtil.error("Error to insert piezometerCampaign ")
            Json.obj("error" -> 500).toString()
        }
      }
    )
  }

  /**
    * Gets all current piezometers campaigns
    * @return the piezometer campaigns
    */
  def getCurrentPiezometerCampaigns(message: JsValue): String = {
    Json.toJson(piezometerCampaignDao.getCurrentPiezometerCampaigns()).toString()
  }

  /**
  * Gets all completed campaigns
  * @return the piezometer campaigns
    */
  def getCompletedPiezometerCampaigns(message: JsValue): String = {
    Json.toJson(piezometerCampaignDao.getCompletedPiezometerCampaigns()).toString()
  }

  /**
    * Retrieve all piezometer campaigns with their events and stations lists
    *
    * @return The list of piezometer campaigns
    */
  def getPiezometerCampaigns(message: JsValue): String = {
    Json.toJson(piezometerCampaignDao.getPiezometerCampaignsWithStationsAndEvents()).toString()
  }

  /**
    * Retrieve one piezometer campaign with its events and stations lists
    *
    * @return The piezometer campaign
    */
  def getPiezometerCampaign(message: JsValue): String = {
    message.validate(piezometerCampaignsReads).fold(
      error => {
        logUtil.error("Error validate Json to get Campaigns \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => {
        piezometerCampaignDao.getPiezometerCampaign(id) match {
          case Some(campaign) =>
            Json.toJson(campaign).toString()
          case _ =>
            // A valid id that matches no campaign returns 404.
            logUtil.error("Can't find campaign with Id : " + id)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }
}

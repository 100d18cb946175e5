/*
 * Declares reads of piezometer campaigns (all, current, completed, by station, or one by id with
 * its stations and events), campaign creation and a campaign's stations. Guice supplies
 * dao.AnormPiezometerCampaignDao when no other binding exists.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain._
import java.sql.Connection

import model.output.CampaignStationOutput

@ImplementedBy(classOf[dao.AnormPiezometerCampaignDao])
trait PiezometerCampaignDao {

  def getPiezometerCampaigns(): Seq[PiezometerCampaign]
  def getPiezometerCampaignsWithStationsAndEvents(): PiezometerCampaignsWithStationsAndEvents
  /**
   * This is the only method here that takes an implicit Connection, so it runs on a connection or
   * transaction the caller already holds.
   */
  def getOutputCampaignStation(station : CampaignStation)(implicit c : Connection) : CampaignStationOutput
  def getPiezometerCampaign(id: Double): Option[PiezometerCampaignWithStationsAndEvents]
  def getCurrentPiezometerCampaigns(): Seq[PiezometerCampaign]
  def getCompletedPiezometerCampaigns(): Seq[PiezometerCampaign]
  def getPiezometerCampaignsByStation(id : Double): Seq[PiezometerCampaign]
  def createPiezometerCampaign(piezometerCampaign: PiezometerCampaign): (Double, Int)
  def getCampaignStations(id: Double):Seq[CampaignStation]

}

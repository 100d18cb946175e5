package domain.output

import domain.PiezometerCampaign
import play.api.libs.json._

/** A campaign with the number of its events */
case class PiezometerCampaignOutput(campaign: PiezometerCampaign, eventCount: Option[Int])

object PiezometerCampaignOutput {
  def toPiezometerCampaignOutput(campaign: PiezometerCampaign, eventCount: Option[Int]): PiezometerCampaignOutput =
    PiezometerCampaignOutput(campaign, eventCount)

  /** The campaign's fields and "eventCount" in one object */
  implicit val piezometerCampaignOutputWrites: Writes[PiezometerCampaignOutput] = Writes(o =>
    Json.toJson(o.campaign).as[JsObject] + ("eventCount" -> Json.toJson(o.eventCount)))
}

/** The stations of a campaign visited as often as planned, and their share in percent */
case class ProgressCampaignOutput(id: Double, nbValidate: Int, progress: Double)

object ProgressCampaignOutput {
  def toProgressCampaignOutput(id: Double, nbValidate: Int, progress: Double): ProgressCampaignOutput =
    ProgressCampaignOutput(id, nbValidate, progress)

  implicit val progressCampaignOutputWrites: Writes[ProgressCampaignOutput] = Json.writes[ProgressCampaignOutput]
}

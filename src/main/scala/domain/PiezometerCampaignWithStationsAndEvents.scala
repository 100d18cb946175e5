/*
 * Bundles campaigns with station and event lists, for JSON replies only. One class wraps a single
 * campaign, the other a list of campaigns; both carry flat stations and events lists.
 */
package domain

import model.output.CampaignStationOutput
import play.api.libs.json.{Json, Writes}

case class PiezometerCampaignWithStationsAndEvents(campaign: PiezometerCampaign, stations: Seq[CampaignStationOutput],
                                                   events: Seq[PiezometerEvent])

object PiezometerCampaignWithStationsAndEvents {
  /**
   * Writes keys campaign, stations and events, each with the Writes of its element type.
   */
  implicit val piezometerCampaignWithStationsAndEventsWrites: Writes[PiezometerCampaignWithStationsAndEvents] =
    Json.writes[PiezometerCampaignWithStationsAndEvents]
}

case class PiezometerCampaignsWithStationsAndEvents(campaigns: Seq[PiezometerCampaign], stations: Seq[CampaignStationOutput],
                                                    events: Seq[PiezometerEvent])

object PiezometerCampaignsWithStationsAndEvents {
  /**
   * Same shape as the single-campaign wrapper, with the key campaigns holding an array.
   */
  implicit val piezometerCampaignsWithStationsAndEventsWrites: Writes[PiezometerCampaignsWithStationsAndEvents] =
    Json.writes[PiezometerCampaignsWithStationsAndEvents]
}

/*
 * Builds the output for one station of a campaign and writes it as JSON, with the update date
 * written through Joda's writes.
 */
package model.output

import domain.CampaignStation
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

/** A station of a campaign, validated once visited at least as often as planned */
case class CampaignStationOutput(campaignId: Double, stationId: Double, validated: Boolean, updateLogin: Option[String],
                                 updateDate: Option[DateTime])

object CampaignStationOutput {
  /**
   * Only the update login and date come from the station. The ids and the validated flag come from
   * the caller, so the caller decides validation.
   */
  def toCampaignStationOutput(campaignId: Double, stationId: Double, station: CampaignStation, validated: Boolean): CampaignStationOutput =
    CampaignStationOutput(campaignId, stationId, validated, station.updateLogin, station.updateDate)

  implicit val campaignStationOutputWrites: Writes[CampaignStationOutput] = Json.writes[CampaignStationOutput]
}

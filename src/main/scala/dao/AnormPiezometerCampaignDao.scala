/*
 * Reads and creates campaigns with typecampagne = 1 in the campagnes table, together with their
 * stations from campagnes_sites and their events from evenements, using Anorm over an injected
 * Play Database. Each public method opens its own pooled connection, or a transaction when
 * creating, and parses rows with the domain parsers. getOutputCampaignStation takes the caller's
 * implicit Connection, so the station lookups run on the connection already open in
 * getPiezometerCampaign and getPiezometerCampaignsWithStationsAndEvents. Campaign dates are stored
 * as text, so every date comparison first parses them with to_date in DD/MM/YYYY form.
 */
package dao

import java.sql.Connection

import anorm.SqlParser.double
import anorm._
import dao.itf.PiezometerCampaignDao
import domain._
import javax.inject.Inject
import model.output.CampaignStationOutput
import play.api.db.Database

class AnormPiezometerCampaignDao @Inject()(
                                            implicit database: Database
                                          ) extends PiezometerCampaignDao {

  /**
    * Get all piezometer campaigns.
    *
    * @return A list of every piezometer campaigns.
    */
  override def getPiezometerCampaigns(): Seq[PiezometerCampaign] =
    // The connection is only valid inside this block, and it must be implicit because Anorm's as
    // reads it from implicit scope.
    database.withConnection { implicit connection =>
      SQL"select * from campagnes where typecampagne = 1"
        .as(PiezometerCampaign.parser.*)
    }

  /**
    * Get a piezometer campaign by its id.
    *
    * @param id The id of the piezometer campaign.
    * @return A specific piezometer campaign, with the associated stations and piezometer events.
    */
  override def getPiezometerCampaign(id: Double): Option[PiezometerCampaignWithStationsAndEvents] =
    database.withConnection { implicit connection =>
      // The interpolated $id is sent as a bound parameter, not spliced into the text; singleOpt
      // gives None for no row and fails if several campaigns share the code.
      SQL"select * from campagnes where typecampagne = 1 and codecampagne = $id"
        .as(PiezometerCampaign.parser.singleOpt) match {
        case Some(campaign) =>
          // Stations and events are queried only after the campaign is found, so an unknown id
          // costs a single query.
          val stations = SQL"select * from campagnes_sites where codecampagne = $id".as(CampaignStation.parser.*)
          // Each station costs two more queries on this same connection, made inside
          // getOutputCampaignStation.
          val listCampaignStation: Seq[CampaignStationOutput] = stations.map(station => getOutputCampaignStation(station))
          // Example: a start of 01/03/2020 is parsed to 2020-03-01, and only events of the
          // campaign's stations dated on or after that day are kept.
          val events = campaign.beginningApplication match {
            case Some(beginningDate) =>
              SQL"""select * from evenements e where e.codepiezometre in (select codesite from campagnes_sites where codecampagne = $id)
                   and e.dateevenement >= to_date($beginningDate, 'DD/MM/YYYY')"""
                .as(PiezometerEvent.parser.*)
            // Without a start date no events are returned at all, rather than every event.
            case None => Seq()
          }
          Some(PiezometerCampaignWithStationsAndEvents(campaign, listCampaignStation, events))
        case None => None
      }
    }

  /**
   * Stations of all type-1 campaigns come back as one flat list, so callers must group them by
   * campaign id themselves.
   */
  override def getPiezometerCampaignsWithStationsAndEvents(): PiezometerCampaignsWithStationsAndEvents =
    database.withConnection { implicit connection =>
      val campaigns = SQL"select * from campagnes where typecampagne = 1".as(PiezometerCampaign.parser.*)
      val stations: Seq[CampaignStation] =
        SQL"select * from campagnes_sites where codecampagne in (select codecampagne from campagnes where typecampagne = 1)".as(CampaignStation.parser.*)
      val listCampaignStation = stations.map(station => getOutputCampaignStation(station))

      val events =
        // The inner select is correlated on e.dateevenement: an event is kept if its piezometer
        // belongs to any type-1 campaign that had started by the event date. It is returned once
        // even when the station sits in several campaigns, and a campaign with a null start date
        // never matches.
        SQL"""select * from evenements e where e.codepiezometre in (
                   select codesite from campagnes_sites where codecampagne in (
                       select codecampagne from campagnes where typecampagne = 1 and e.dateevenement >= to_date(datedebutapplication, 'DD/MM/YYYY')
                   )
                )""".as(PiezometerEvent.parser.*)
      PiezometerCampaignsWithStationsAndEvents(campaigns, listCampaignStation, events)
    }

  /**
   * Needs an open connection from the caller and opens none of its own.
   */
  override def getOutputCampaignStation(station: CampaignStation)(implicit c: Connection): CampaignStationOutput = {
    val previsionalVisitNumber =
      // The station id is truncated to Int for the lookup; singleOpt fails if the piezometer code
      // is duplicated.
      SQL"select codepiezometre, nbtournees from piezometres where codepiezometre = ${station.stationId.toInt}"
        .as(PrevisionalVisitNumber.parser.singleOpt)

    val visitNumberInProgress =
      // Counts events since the campaign start that are either unassigned or assigned to this
      // campaign, and whose type matches the codes_sandre mnemonic for the campaign's typedemande.
      // GROUP BY makes zero matches yield no row, hence None; more than one matching mnemonic
      // makes the type subquery fail.
      SQL"""SELECT count(codepiezometre) as visitNumber, codepiezometre FROM evenements WHERE
                    (codecampagne ISNULL OR codecampagne = ${station.campaignId.toInt}) AND codepiezometre = ${station.stationId.toInt}
                    AND dateevenement >= (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = ${station.campaignId.toInt})
                    AND type = (SELECT cs.mnemonique FROM codes_sandre cs, campagnes ca
                    WHERE cs.code = CAST(ca.typedemande AS INT)
                    AND cs.champ = 'EVENEMENTS' AND cs.code = CAST(ca.typedemande AS INT)
                    AND codecampagne = ${station.campaignId.toInt})
                    GROUP BY codepiezometre"""
        .as(VisitNumberInProgress.parser.singleOpt)

    // A missing row or a null count both fall back to 0.
    val prevVisitNum = previsionalVisitNumber.map(f => f.previsionalVisitNumber.getOrElse(0)).getOrElse(0)
    // Example: 3 planned and 3 counted gives validated; 0 planned and 0 counted does not, because
    // of the nonzero check; 0 planned and 1 counted does.
    val visitNum = visitNumberInProgress.map(f => f.visitNumber.getOrElse(0)).getOrElse(0)

    // A station is validated once it has been visited at least as often as planned
    val validated = visitNum >= prevVisitNum && visitNum != 0

    CampaignStationOutput.toCampaignStationOutput(station.campaignId, station.stationId, station, validated)
  }

  /**
   * The NOT IN list holds campaigns in which the number of stations with an event since the
   * campaign start equals their station count. Example: a campaign with 3 of 4 stations visited
   * stays current. A campaign with no stations, or whose stations have no such event, never enters
   * the list and so counts as current.
   */
  override def getCurrentPiezometerCampaigns(): Seq[PiezometerCampaign] =
    database.withConnection { implicit connection =>
      SQL"""SELECT * FROM campagnes ca WHERE typecampagne = 1
              AND codecampagne NOT IN
                (
                  SELECT codecampagne FROM campagnes_sites c
                  WHERE (
                  SELECT COUNT(*)
                    FROM campagnes_sites cs
                    WHERE codesite IN (SELECT codepiezometre FROM evenements e
                                 INNER JOIN campagnes_sites cs ON e.codepiezometre = cs.codesite
                                 INNER JOIN campagnes c ON c.codecampagne=cs.codecampagne
                                 WHERE CAST(e.dateevenement AS DATE) >= to_date(ca.datedebutapplication, 'DD/MM/YYYY')
                                 ) AND c.codecampagne = cs.codecampagne
                    GROUP BY codecampagne
                  ) = (
                  SELECT COUNT(*) AS nbr_station_campagne
                    FROM campagnes_sites ci
                    WHERE c.codecampagne = ci.codecampagne
                  GROUP BY codecampagne
                )
                GROUP BY codecampagne)"""
        .as(PiezometerCampaign.parser.*)
    }

  /**
   * This is the complement of getCurrentPiezometerCampaigns. Example: a campaign whose 4 stations
   * all have an event dated on or after its start is returned here. Events are matched by
   * piezometer code only, whatever campaign they record.
   */
  override def getCompletedPiezometerCampaigns(): Seq[PiezometerCampaign] =
    database.withConnection { implicit connection =>
      SQL"""SELECT * FROM campagnes ca WHERE typecampagne = 1
              AND codecampagne IN
                (
                  SELECT codecampagne FROM campagnes_sites c
                  WHERE (
                  SELECT COUNT(*)
                    FROM campagnes_sites cs
                    WHERE codesite IN (SELECT codepiezometre FROM evenements e
                                 WHERE CAST(e.dateevenement AS DATE) >= to_date(ca.datedebutapplication, 'DD/MM/YYYY')
                                ) AND c.codecampagne = cs.codecampagne
                    GROUP BY codecampagne
                  ) = (
                  SELECT COUNT(*) AS nbr_station_campagne
                    FROM campagnes_sites ci
                    WHERE c.codecampagne = ci.codecampagne
                  GROUP BY codecampagne
                )
                GROUP BY codecampagne)"""
        .as(PiezometerCampaign.parser.*)
    }

  override def getPiezometerCampaignsByStation(id: Double): Seq[PiezometerCampaign] = {
    database.withConnection { implicit connection =>
      // The now() round trip through to_char drops the time, so a campaign ending today is
      // excluded and one with no end date is kept.
      SQL"""select * from campagnes where codecampagne in (select codecampagne from campagnes_sites
                 where codesite = $id) and typecampagne = 1 and (datefinapplication is null
                 or to_date(datefinapplication, 'DD/MM/YYYY')  > to_date(to_char(now(), 'DD/MM/YYYY'), 'DD/MM/YYYY'))"""
        .as(PiezometerCampaign.parser.*)
    }
  }

  override def getCampaignStations(id: Double): Seq[CampaignStation] =
    database.withConnection { implicit connection =>
      // Unlike the other reads there is no typecampagne filter, so stations of any campaign type
      // are returned.
      SQL"""select * from campagnes_sites where codecampagne = $id""".as(CampaignStation.parser.*)
    }

  /**
   * Returns the generated campaign id and the row count reported by the insert.
   */
  override def createPiezometerCampaign(piezometerCampaign: PiezometerCampaign): (Double, Int) =
    database.withTransaction { implicit connection =>
      // The new id is the current maximum plus one, read under a lock held until the insert commits
      SQL"select pg_advisory_xact_lock('campagnes'::regclass::int)".execute()
      // PostgreSQL names an unaliased coalesce column "coalesce", which the parser relies on; an
      // empty table gives 0, so the first id is 1.
      val id = SQL"select coalesce(max(codecampagne),0) from campagnes".as(double("coalesce").single) + 1
      // Every value is bound as a parameter; only updateDate is converted, through toDate, before
      // binding.
      val result = SQL"""INSERT INTO campagnes (codecampagne, typedemande, contextecodification, libelle,
                                  datedebutapplication, datefinapplication, referencemarche, commentaire, codeintervenant, nomcontact,
                                  codeprestataire, codepayeur, codesupport, codelisteparametres, typecampagne, bancarisationautorise, codecontact,
                                  loginmaj, statut, datemaj, codegestionnaire) VALUES (
                                  ${id},
                                  ${piezometerCampaign.requestType},
                                  ${piezometerCampaign.codificationContext},
                                  ${piezometerCampaign.name},
                                  ${piezometerCampaign.beginningApplication},
                                  ${piezometerCampaign.endingApplication},
                                  ${piezometerCampaign.marketRef},
                                  ${piezometerCampaign.comment},
                                  ${piezometerCampaign.contributorCode},
                                  ${piezometerCampaign.contactName},
                                  ${piezometerCampaign.recipientCode},
                                  ${piezometerCampaign.payerCode},
                                  ${piezometerCampaign.supportCode},
                                  ${piezometerCampaign.parameterListCode},
                                  ${piezometerCampaign.campaignType},
                                  ${piezometerCampaign.authorizedBancarisation},
                                  ${piezometerCampaign.contactCode},
                                  ${piezometerCampaign.updateLogin},
                                  ${piezometerCampaign.statut},
                                  ${piezometerCampaign.updateDate.map(_.toDate)},
                                  ${piezometerCampaign.administratorCode}
                                  )""".executeUpdate()
      (id, result)
    }
}

/*
 * Reads and writes rows of the evenements table, keyed by a piezometer code (codepiezometre) plus
 * a per-station numero, using Anorm over a Play Database. Read methods each open their own
 * connection. insertEvent and rollBackMaterielSituation instead use the caller's implicit
 * Connection, so insert, insertWithDiagnostic and delete can group them with other statements in
 * one transaction. Intervention rows in evt_interventions share the event's code and numero: they
 * are written through PiezometerDiagnosticDao and removed by updateWithDiagnostic and delete.
 * Several campaign queries share one filter: events with no campaign or the given one, at sites
 * linked to that campaign, dated inside its DD/MM/YYYY application window.
 */
package dao

import anorm.SqlParser.scalar
import anorm._
import dao.itf._
import domain.{PiezometerEvent, PrevisionalVisitNumber, VisitNumberInProgress}
import domain.input._
import domain.output.{EventReplacementAction, PiezometerEventOutput, PiezometerStationsWithCampaignsAndEventsOutput}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

import java.sql.Connection

/**
 * Both dependencies are injected. piezometerDiagnosticDao is only called from inside this class's
 * withTransaction blocks, to create intervention rows after an event is inserted or updated.
 */
class AnormPiezometerEventDao @Inject()(database: Database, piezometerDiagnosticDao: PiezometerDiagnosticDao) extends PiezometerEventDao {

  def getAll(): Seq[PiezometerEventOutput] = {
    database.withConnection { implicit c =>
      // The inner join adds each event's codebss from piezometres. Events whose codepiezometre has
      // no piezometres row are left out, and no ORDER BY is applied.
      SQL"SELECT evenements.*, piezometres.codebss FROM evenements, piezometres WHERE evenements.codepiezometre = piezometres.codepiezometre".as(PiezometerEventOutput.parser.*)
    }
  }

  /**
   * Returns every event of one station, in no set order, or an empty Seq when the station has
   * none.
   */
  def find(idPiezo: Double): Seq[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL"SELECT * FROM evenements WHERE codepiezometre = $idPiezo".as(PiezometerEvent.parser.*)
    }
  }

  /**
   * A non-empty list becomes a WHERE clause. For example, Seq(3, 7) gives "where p.codepiezometre
   * in (3,7)". An empty list adds no filter, so every piezometer is returned.
   */
  def getPiezometerStationDataWithCampaignsAndEvents(allowedPiezometers: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput] = {
    val allowedPiezometersString = if (allowedPiezometers.nonEmpty) {
      s"where p.codepiezometre in (${allowedPiezometers.mkString(",")})"
    } else ""

    database.withConnection { implicit c =>
      // The clause is spliced in with #$ as SQL text rather than bound as a parameter. Each
      // piezometer row gets three scalar subqueries, each limited to one match and null when none
      // exists. The first is a campaign whose application window contains today, with an open end
      // when datefinapplication is null. The second is the numero of a type 'S' event open today
      // (commentaires_encours). The third is the same for type 'C' (surveillance_encours).
      SQL"""select distinct p.*,
                 (select c.codecampagne
                 from campagnes_sites cs join campagnes c on(c.codecampagne = cs.codecampagne)
                 where (to_date(c.datedebutapplication, 'DD/MM/YYYY') <= current_date and (to_date(c.datefinapplication, 'DD/MM/YYYY') >= current_date or c.datefinapplication is null)) and p.codepiezometre = cs.codesite limit 1) as campagne_encours,
                                 (
                                     select numero
                                   from evenements e
                                     where (e.dateevenement <= current_date and (e.datefin >= current_date or e.datefin is null)) and e.type = 'S' and p.codepiezometre = e.codepiezometre limit 1) as commentaires_encours,
                                 (
                                     select numero
                                     from evenements e
                                     where (e.dateevenement <= current_date and (e.datefin >= current_date or e.datefin is null)) and e.type = 'C' and p.codepiezometre = e.codepiezometre limit 1) as surveillance_encours
                 from piezometres p #$allowedPiezometersString;""".as(PiezometerStationsWithCampaignsAndEventsOutput.parser.*)
    }
  }

  /**
   * The campaign's text dates go through to_date before BETWEEN, and both bounds are inclusive. If
   * the campaign row is missing or its end date is null, a bound is null and no event matches.
   */
  def findByCampaign(idCampaign: Int): Seq[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM evenements WHERE
                (codecampagne ISNULL OR codecampagne = $idCampaign) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = $idCampaign) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign)""".as(PiezometerEvent.parser.*)
    }
  }

  /**
   * Keeps events whose closing date is unset or still in the future, and only of types 'P' and
   * 'S'.
   */
  def findEventsToClose(): Seq[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL"SELECT * FROM evenements WHERE (datecloture IS NULL OR datecloture > NOW()) AND (type IN ('P','S'))".as(PiezometerEvent.parser.*)
    }
  }

  override def insertEvent(input: PiezometerEventInput, user: String)(implicit c: Connection): Double = {
    // Event numbers are per station: the highest existing numero for this piezometer plus one, or
    // 1 when the station has none. For example, numbers 1, 2 and 5 give 6. This read runs on the
    // caller's connection, under a lock held until the caller's transaction ends.
    SQL"select pg_advisory_xact_lock('evenements'::regclass::int)".execute()
    // The aggregate always yields one row, so single holds. coalesce turns a station with no
    // events into 0, giving number 1. The value is a Double because it is read with
    // scalar[Double].
    val number =       SQL"select coalesce(max(numero),0) from evenements where codepiezometre=${input.code}".as(scalar[Double].single) + 1
    // Option fields bind as NULL when None. datemaj is taken from the JVM clock at call time and
    // loginmaj is the given user. The numero written is the number computed above.
    SQL"""insert into evenements (codepiezometre, numero, dateevenement, volt, ns, nc, commentaires,
                chgtpiles, graphique, exportbanque, type, probleme, solution, heureevenement, razstation,
                valeurcalee, temperaturesonde, temperaturecentrale, codecontact, datecloture, codecampagne,
                datemaj, loginmaj, datedebut, datefin, params, downloaddata, majalimtransmission, testtransmission, majrecalibration,
                majalimentationcapteur, dateremplacementpiletransmission, voltcapteur, dateremplacementpilecapteur, dessicantremplace, jointstorriquesremplaces, majfirmware)
                 values (
             ${input.code},
             $number,
             ${input.date.toDate},
             ${input.volt},
             ${input.ns},
             ${input.nc},
             ${input.comment},
             ${input.chgtpiles},
             ${input.graph},
             ${input.bankExport},
             ${input.eventType},
             ${input.problem},
             ${input.solution},
             ${input.eventHour.map(_.toDate)},
             ${input.razstation},
             ${input.valeurcalee},
             ${input.sondeTemperature},
             ${input.centralTemperature},
             ${input.contactCode},
             ${input.closeDate.map(_.toDate)},
             ${input.campaignCode},
             ${new DateTime().toDate},
             $user,
             ${input.startDate.map(_.toDate)},
             ${input.endDate.map(_.toDate)},
             ${input.params},
             ${input.downloadData},
             ${input.transmissionPowerSupplyUpdate},
             ${input.transmissionTest},
             ${input.calibrationUpdate},
             ${input.sensorPowerSupplyUpdate},
             ${input.transmissionPowerSupplyReplacementDate.map(_.toDate)},
             ${input.sensorVoltage},
             ${input.sensorPowerSupplyReplacementDate.map(_.toDate)},
             ${input.replaceDesiccant},
             ${input.replaceORings},
             ${input.firmwareUpdate}
          )""".executeUpdate()
    // The computed per-station number is returned rather than a generated key. Callers use it as
    // the event's numero, together with input.code.
    number
  }

  /**
   * This runs in its own transaction, so the number's lock is held until the insert commits.
   */
  override def insert(input: PiezometerEventInput, user: String): Double = {
    // Play's withTransaction commits when the block returns and rolls back if it throws, which
    // also releases the advisory lock taken in insertEvent.
    database.withTransaction { implicit c =>
      insertEvent(input, user)
    }
  }

  /**
   * The event and all its diagnostics share one transaction, so a failure in any createActions
   * call also undoes the event insert. Both the code and the new number are Doubles converted with
   * toInt, which drops any fractional part.
   */
  override def insertWithDiagnostic(input: PiezometerEventInput, diagnostics: Seq[EventInterventionInput], user: String): Double = {
    database.withTransaction { implicit c =>
      val idResult = insertEvent(input, user)
      diagnostics.foreach(d => piezometerDiagnosticDao.createActions(input.code.toInt, idResult.toInt, d))
      idResult
    }
  }

  /**
   * Replaces the event's interventions wholesale: it updates the row, deletes all of its
   * evt_interventions rows, then recreates them from diagnostics. An empty diagnostics list
   * therefore leaves the event with no interventions. The row is matched on event.code and
   * eventId, and datedebut is not among the updated columns.
   */
  override def updateWithDiagnostic(eventId: Double, event: PiezometerEventInput, diagnostics: Seq[EventInterventionInput], user: String): Unit = {
    database.withTransaction { implicit c =>
      SQL"""update evenements set
                  dateevenement=${event.date.toDate},
                  volt=${event.volt},
                  commentaires=${event.comment},
                  chgtpiles=${event.chgtpiles},
                  graphique=${event.graph},
                  exportbanque=${event.bankExport},
                  type=${event.eventType},
                  probleme=${event.problem},
                  solution=${event.solution},
                  heureevenement=${event.eventHour.map(_.toDate)},
                  razstation=${event.razstation},
                  valeurcalee=${event.valeurcalee},
                  temperaturesonde=${event.sondeTemperature},
                  temperaturecentrale= ${event.centralTemperature},
                  codecontact=${event.contactCode},
                  ns=${event.ns},
                  nc=${event.nc},
                  datecloture=${event.closeDate.map(_.toDate)},
                  codecampagne=${event.campaignCode},
                  loginmaj=$user,
                  datemaj=${DateTime.now.toDate},
                  datefin=${event.endDate.map(_.toDate)},
                  params=${event.params},
                  downloaddata=${event.downloadData},
                  majalimtransmission=${event.transmissionPowerSupplyUpdate},
                  testtransmission=${event.transmissionTest},
                  majrecalibration=${event.calibrationUpdate},
                  majalimentationcapteur=${event.sensorPowerSupplyUpdate},
                  dateremplacementpiletransmission=${event.transmissionPowerSupplyReplacementDate.map(_.toDate)},
                  voltcapteur=${event.sensorVoltage},
                  dateremplacementpilecapteur=${event.sensorPowerSupplyReplacementDate.map(_.toDate)},
                  dessicantremplace=${event.replaceDesiccant},
                  jointstorriquesremplaces=${event.replaceORings},
                  majfirmware=${event.firmwareUpdate}
                where codepiezometre=${event.code} and numero=$eventId""".execute()

      // delete actions
      SQL"delete from evt_interventions where codepiezometre = ${event.code} and numero=$eventId".executeUpdate()
      // Recreates the interventions in the order of diagnostics, inside the same transaction as
      // the update and delete above.
      diagnostics.foreach(d => piezometerDiagnosticDao.createActions(event.code.toInt, eventId.toInt, d))
    }
  }

  /**
   * Updates the same columns as updateWithDiagnostic, but from a full PiezometerEvent whose date
   * is optional, so dateevenement can be set to NULL. It runs on a plain connection rather than
   * withTransaction, leaves interventions untouched and matches on event.code and event.number.
   */
  override def update(event: PiezometerEvent, user: String): Unit = {
    database.withConnection { implicit c =>
      SQL"""update evenements set
                  dateevenement=${event.date.map(_.toDate)},
                  volt=${event.volt},
                  commentaires=${event.comment},
                  chgtpiles=${event.chgtpiles},
                  graphique=${event.graph},
                  exportbanque=${event.bankExport},
                  type=${event.eventType},
                  probleme=${event.problem},
                  solution=${event.solution},
                  heureevenement=${event.eventHour.map(_.toDate)},
                  razstation=${event.razstation},
                  valeurcalee=${event.valeurcalee},
                  temperaturesonde=${event.sondeTemperature},
                  temperaturecentrale= ${event.centralTemperature},
                  codecontact=${event.contactCode},
                  ns=${event.ns},
                  nc=${event.nc},
                  datecloture=${event.closeDate.map(_.toDate)},
                  codecampagne=${event.campaignCode},
                  loginmaj=$user,
                  datemaj=${DateTime.now.toDate},
                  datefin=${event.endDate.map(_.toDate)},
                  params=${event.params},
                  downloaddata=${event.downloadData},
                  majalimtransmission=${event.transmissionPowerSupplyUpdate},
                  testtransmission=${event.transmissionTest},
                  majrecalibration=${event.calibrationUpdate},
                  majalimentationcapteur=${event.sensorPowerSupplyUpdate},
                  dateremplacementpiletransmission=${event.transmissionPowerSupplyReplacementDate.map(_.toDate)},
                  voltcapteur=${event.sensorVoltage},
                  dateremplacementpilecapteur=${event.sensorPowerSupplyReplacementDate.map(_.toDate)},
                  dessicantremplace=${event.replaceDesiccant},
                  jointstorriquesremplaces=${event.replaceORings},
                  majfirmware=${event.firmwareUpdate}
                where codepiezometre=${event.code} and numero=${event.number}""".execute()
    }
  }

  /**
   * singleOpt gives None when no row matches and throws if more than one does.
   */
  override def find(idStation: Double, eventId: Double): Option[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL"select * from evenements where codepiezometre = $idStation and numero=$eventId".as(PiezometerEvent.parser.singleOpt)
    }
  }

  /**
   * Counts only events explicitly tagged with this campaign, with no date window and no untagged
   * events, unlike findByCampaign. It gives 0 when there are none.
   */
  override def countEvent(idCampaign: Int): Int = {
    database.withConnection { implicit c =>
      SQL"select count(numero) from evenements where codecampagne = $idCampaign".as(scalar[Int].single)
    }
  }

  /**
   * Despite its name, it returns piezometres rows, not counts: one per station that has at least
   * one event matching the campaign filter. The inner GROUP BY only removes duplicate codes.
   */
  override def countPrevisionalVisitNumber(idCampaign: Double): Seq[PrevisionalVisitNumber] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM piezometres WHERE codepiezometre IN (
                SELECT codepiezometre FROM evenements WHERE (codecampagne ISNULL OR codecampagne = $idCampaign) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = $idCampaign) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign)
                GROUP BY codepiezometre)""".as(PrevisionalVisitNumber.parser.*)
    }
  }

  /**
   * Gives one row per station with the number of matching events. For example, a station with
   * three events in the window yields visitNumber 3. Stations with no matching event do not appear
   * at all.
   */
  override def countVisitNumberInProgress(idCampaign: Double): Seq[VisitNumberInProgress] = {
    database.withConnection { implicit c =>
      SQL"""SELECT count(codepiezometre) as visitNumber, codepiezometre FROM evenements WHERE
                (codecampagne ISNULL OR codecampagne = $idCampaign) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = $idCampaign) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = $idCampaign)
                GROUP BY codepiezometre""".as(VisitNumberInProgress.parser.*)
    }
  }

  /**
   * tableName is spliced in as raw SQL text. The first statement rebuilds one timestamp from the
   * date part of dateevenement and the time part of heureevenement, and clears datefinsituation on
   * this station's rows that ended exactly then. It reads that date and hour from the event row,
   * so it must run while the event still exists.
   */
  override def rollBackMaterielSituation(tableName: String, idStation: Double, eventId: Double)(implicit c: Connection): Unit = {
    // reopen the situations closed at the event's date and hour
    SQL"""update #$tableName set datefinsituation=null where datefinsituation=(select to_timestamp(substr(dateevenement::text, 0, 12) || substr(heureevenement::text, 12), 'YYYY-mm-DD HH24:mi:ss:us') from evenements where codepiezometre=$idStation and numero=$eventId) and idstation=$idStation""".executeUpdate()

    // Situations created by the event at this station are removed.
    SQL"delete from #$tableName where codeevenement=$eventId and idstation=$idStation".executeUpdate()
  }

  override def delete(idStation: Double, eventId: Double): Int = {
    database.withTransaction { implicit c =>
      // roll back the materiel situations changed by the event
      rollBackMaterielSituation("mat_centrales_situations", idStation, eventId)
      // Each of the seven situation tables goes through the same two steps in turn. All of them
      // run on this transaction's connection, so a failure in any table undoes the earlier ones.
      rollBackMaterielSituation("mat_batteries_situations", idStation, eventId)
      rollBackMaterielSituation("mat_capteurs_situations", idStation, eventId)
      rollBackMaterielSituation("mat_telecom_situations", idStation, eventId)
      rollBackMaterielSituation("mat_sim_situations", idStation, eventId)
      rollBackMaterielSituation("mat_equipements_situations", idStation, eventId)
      rollBackMaterielSituation("mat_divers_situations", idStation, eventId)

      // delete the event's interventions and the event; the Int returned is the count of events removed
      SQL"delete from evt_interventions where codepiezometre=$idStation and numero=$eventId".executeUpdate()
      // Deleting the event comes last because every rollBackMaterielSituation call above reads its
      // date and hour. The block's value is this executeUpdate count, so it is 0 when no event
      // matched.
      SQL"delete from evenements where codepiezometre = $idStation and numero=$eventId".executeUpdate()
    }
  }

  /**
   * The comma joins act as inner joins: event to its interventions on code and numero, then
   * intervention to its solution. Only interventions whose solution's regledegestion is one of the
   * four listed values are kept.
   */
  override def getReplacementActions(piezometerId: Int): Seq[EventReplacementAction] = {
    database.withConnection { implicit c =>
      SQL"""SELECT e.codepiezometre, e.dateevenement date, e.heureevenement heure, sol.regledegestion actionName, inter.idmateriel FROM evenements e, evt_interventions inter, evt_solutions sol WHERE
             e.codepiezometre = inter.codepiezometre AND e.numero = inter.numero AND inter.codesolution = sol.codesolution AND e.codepiezometre = $piezometerId
             AND sol.regledegestion IN ('REMPLACEMENT_PILES_TELETRANSMISSION', 'REMPLACEMENT_PILES_CENTRALE', 'REMPLACEMENT_PILES_CAPTEUR', 'MESURE_PROFONDEUR_STATION')""".as(EventReplacementAction.parser.*)
    }
  }

  /**
   * Reopens the technical events ('T') of the piezometer dated between start and end: their closing date is cleared.
   */
  override def resetTechnicalEvents(id: Int, start: DateTime, end: DateTime): Int = {
    // BETWEEN includes both start and end. The result is the number of events reopened, and 0 when
    // none match.
    database.withConnection { implicit c =>
      SQL"""update evenements set datecloture = null where codepiezometre = $id and type = 'T'
            and dateevenement between ${start.toDate} and ${end.toDate}""".executeUpdate()
    }
  }
}

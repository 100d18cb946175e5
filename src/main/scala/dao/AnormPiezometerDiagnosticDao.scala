/*
 * Reads the piezometer event-diagnostic reference tables (diagnostics, their links to equipment
 * and event types, solutions, problem-solution pairs) and the interventions recorded against
 * piezometers, using Anorm over a Play `Database`. Each read borrows its own pooled connection and
 * maps every row through the entity's `parser`. `createSolutions` opens its own transaction.
 * `createActions` instead runs on a connection supplied by the caller.
 */
package dao

import anorm.SqlParser._
import anorm._
import dao.itf.PiezometerDiagnosticDao
import domain.{EventDiagnostic, EventDiagnosticLinkEventType, _}
import domain.input._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormPiezometerDiagnosticDao @Inject()(implicit database: Database) extends PiezometerDiagnosticDao {

  override def getAllDiagnostic(): Seq[EventDiagnostic] = database.withConnection { implicit connection =>
    SQL"select * from evt_diagnostic_piezo".as(EventDiagnostic.parser.*)
  }

  override def getAllLinkMateriel(): Seq[EventDiagnosticLinkMateriel] = database.withConnection { implicit connection =>
    SQL"select * from evt_lien_diag_materiel_piezo".as(EventDiagnosticLinkMateriel.parser.*)
  }

  override def getAllLinkEventType(): Seq[EventDiagnosticLinkEventType] = database.withConnection { implicit connection =>
    SQL"select * from evt_lien_diag_typeevt_piezo".as(EventDiagnosticLinkEventType.parser.*)
  }

  override def getAllSolution(): Seq[EventSolution] = database.withConnection { implicit connection =>
    SQL"select * from evt_solutions".as(EventSolution.parser.*)
  }

  /**
   * All inserts share one transaction, so one failing row rolls back the whole batch. The result
   * is the sum of the row counts, for example 3 solutions give 3, and empty input gives 0. The
   * update date is the current time.
   */
  override def createSolutions(solutions: Seq[EventSolution]): Int = database.withTransaction { implicit connection =>
    solutions.map { s => SQL"""insert into evt_solutions (codesolution, description, actif, datemaj, loginmaj, changementmateriel, degradation, datefin, regledegestion) values
       (
       ${s.codeSolution},
       ${s.description},
       ${s.active},
       ${new DateTime().toDate},
       'ADMIN',
       ${s.materialChange},
       ${s.degradation},
       ${s.endDate map (_.toDate)},
       ${s.managementRule}
       )
     """.executeUpdate()
    }.sum
  }

  override def getAllProblemSolution(): Seq[EventProblemSolution] = database.withConnection { implicit connection =>
    SQL"select * from evt_problemes_solutions".as(EventProblemSolution.parser.*)
  }

  /**
   * Filters on both the piezometer code and the event number. `getAllActions` filters on the
   * piezometer alone.
   */
  override def getActions(codePiezometer: Int, codeEvent: Int): Seq[EventIntervention] = database.withConnection { implicit connection =>
    SQL"select * from evt_interventions where codepiezometre=$codePiezometer and numero=$codeEvent".as(EventIntervention.parser.*)
  }

  override def getAllActions(id: Int): Seq[EventIntervention] = database.withConnection { implicit connection =>
    SQL"select * from evt_interventions where codepiezometre=$id".as(EventIntervention.parser.*)
  }

  /**
   * The caller must pass a connection with an open transaction and commit it after this call,
   * because the id lock below only lasts while that transaction is open.
   */
  override def createActions(piezoId: Int, eventId: Int, intervention: EventInterventionInput)(implicit c: java.sql.Connection): Unit = {
    // next intervention id: current maximum + 1, read under a lock held until the caller's transaction ends
    SQL"select pg_advisory_xact_lock('evt_interventions'::regclass::int)".execute()
    // `coalesce` makes an empty table yield 0, so the first id is 1. If the maximum is 41, the
    // next id is 42.0.
    val nb = SQL"select coalesce(max(idintervention),0) from evt_interventions".as(scalar[Double].single) + 1

    SQL"""insert into evt_interventions (codepiezometre, numero, idintervention, codediagnostic, codesolution, valeur, idmateriel) values
       (${piezoId}, ${eventId}, ${nb}, ${intervention.diagnosticCode}, ${intervention.solutionCode}, ${intervention.value}, ${intervention.materielId})
     """.executeInsert()
  }
}

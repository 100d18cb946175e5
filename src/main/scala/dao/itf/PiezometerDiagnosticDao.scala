/*
 * Declares the injectable contract for piezometer event diagnostics: parameterless read-all
 * queries for diagnostics, their links, solutions and problem-solution pairs, plus bulk creation
 * of solutions and reading of interventions.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain.input.EventInterventionInput
import domain._

@ImplementedBy(classOf[dao.AnormPiezometerDiagnosticDao])
trait PiezometerDiagnosticDao {

  def getAllDiagnostic(): Seq[EventDiagnostic]
  def getAllLinkMateriel(): Seq[EventDiagnosticLinkMateriel]
  def getAllLinkEventType(): Seq[EventDiagnosticLinkEventType]
  def getAllSolution(): Seq[EventSolution]
  def createSolutions(solutions : Seq[EventSolution]) : Int
  def getAllProblemSolution(): Seq[EventProblemSolution]
  /**
   * Filters interventions by both a piezometer code and an event code, whereas getAllActions takes
   * only one id.
   */
  def getActions(codePiezometer : Int, codeEvent : Int) :  Seq[EventIntervention]
  def getAllActions(id: Int) : Seq[EventIntervention]
  /**
   * With no declared result type this returns Unit; it runs on the caller's implicit Connection.
   */
  def createActions(piezoId: Int, eventId: Int, intervention: EventInterventionInput)(implicit c: Connection)

}

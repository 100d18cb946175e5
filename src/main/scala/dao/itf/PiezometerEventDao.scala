/*
 * Declares reading, inserting, updating and deleting piezometer events, plus campaign visit
 * counts, replacement actions and resetting of technical events between two dates. The variants
 * that take an implicit Connection let a caller run them inside its own connection. Guice uses
 * dao.AnormPiezometerEventDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain._
import domain.input.{EventInterventionInput, PiezometerEventInput}
import domain.output.{EventReplacementAction, PiezometerEventOutput, PiezometerStationsWithCampaignsAndEventsOutput}
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormPiezometerEventDao])
trait PiezometerEventDao {

  def getAll(): Seq[PiezometerEventOutput]
  def find(idStation: Double): Seq[PiezometerEvent]
  def findByCampaign(idCampaign: Int): Seq[PiezometerEvent]
  def findEventsToClose(): Seq[PiezometerEvent]
  def countEvent(idCampaign : Int): Int
  /**
   * This overload of find narrows the lookup to one event of a station, so it returns an Option
   * instead of a Seq.
   */
  def find(idStation: Double, eventId: Double): Option[PiezometerEvent]
  def getPiezometerStationDataWithCampaignsAndEvents(allowedPiezometers: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput]
  /**
   * It takes the caller's implicit Connection, so it can join an enclosing transaction, unlike
   * insert below, which has no connection parameter.
   */
  def insertEvent(piezometerEventInput: PiezometerEventInput, user : String)(implicit c: java.sql.Connection): Double
  def insert(piezometerEventInput: PiezometerEventInput, user : String): Double
  def insertWithDiagnostic(piezometerEventInput: PiezometerEventInput, diagnostics: Seq[EventInterventionInput], user : String): Double
  def update(piezometerEvent: PiezometerEvent, user : String): Unit
  def updateWithDiagnostic(eventId: Double, piezometerEvent: PiezometerEventInput, diagnostics: Seq[EventInterventionInput], user : String): Unit
  /**
   * It is declared without a result type, so it returns Unit, and it also runs on the caller's
   * implicit Connection.
   */
  def rollBackMaterielSituation(tableName : String, idStation : Double, eventId : Double)(implicit c: java.sql.Connection)
  def delete(idStation: Double, eventId: Double): Int
  def countPrevisionalVisitNumber(idCampaign: Double):Seq[PrevisionalVisitNumber]
  def countVisitNumberInProgress(idCampaign: Double):Seq[VisitNumberInProgress]
  def getReplacementActions(piezometerId: Int): Seq[EventReplacementAction]
  def resetTechnicalEvents(id: Int, start: DateTime, end: DateTime): Int

}

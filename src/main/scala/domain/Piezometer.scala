/*
 * Decodes piezometer records from JSON with Play JSON readers: one builds the full case class, and
 * three smaller ones pull out just the id, the id with optional start and end dates, or the id
 * with a date string.
 */
package domain

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{ JsPath, Reads }
import play.api.libs.json.JodaReads._

/**
 * The constructor body rewrites the mutable code at creation, so "12X4" is stored as "12x4".
 */
case class Piezometer(
  id: Int,
  var code: String,
  name: Option[String],
  nature: Option[Int],
  creation: Option[DateTime],
  close: Option[DateTime],
  altitude: Option[Double],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Int],
  watershedCode: Option[Double],
  error: Option[Int]) { code = code.replace("X", "x") } // Normalizes uppercase X to lowercase x in the code

object Piezometer {
  /**
   * Only missing or mistyped "id" and "code" fail the read; absent or null optional fields become
   * None.
   */
  implicit val reads: Reads[Piezometer] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "code").read[String] and
    (JsPath \ "name").readNullable[String] and
    (JsPath \ "nature").readNullable[Int] and
    (JsPath \ "creation").readNullable[DateTime] and
    (JsPath \ "close").readNullable[DateTime] and
    (JsPath \ "altitude").readNullable[Double] and
    (JsPath \ "x").readNullable[Double] and
    (JsPath \ "y").readNullable[Double] and
    (JsPath \ "projection").readNullable[Int] and
    (JsPath \ "watershedCode").readNullable[Double] and
    (JsPath \ "error").readNullable[Int])(Piezometer.apply _)

  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * These keys are "startDate" and "endDate", not the "creation" and "close" keys of the full
   * reader.
   */
  val piezometerDatesRead: Reads[(Int, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "startDate").readNullable[DateTime] and
    (JsPath \ "endDate").readNullable[DateTime]).tupled

    // Unlike the other readers, the date is kept as its raw string, unparsed.
    val piezometerDateRead: Reads[(Int, String)] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "date").read[String]).tupled
}

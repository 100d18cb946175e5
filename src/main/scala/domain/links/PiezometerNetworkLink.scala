package domain.links

import anorm.SqlParser._
import anorm.~
import anorm.RowParser
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.JodaWrites._

/** A class link between a piezometer and a network */
case class PiezometerNetworkLink(idPiezometer: Int, idNetwork: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

/** Factory for [[PiezometerNetworkLink]] instances */
object PiezometerNetworkLink {

    /** Parser of a line result in a SQL request */
    val parser: RowParser[PiezometerNetworkLink] = {
        // Both codes are read as plain Int, so a null or missing code fails the row, while null
        // dates become None.
        get[Int]("codepiezometre") ~
            get[Int]("codereseau") ~
            get[Option[org.joda.time.DateTime]]("datedebut") ~
            get[Option[org.joda.time.DateTime]]("datefin") map {
            case idPiezometer ~ idNetwork ~ startDate ~ endDate =>
                PiezometerNetworkLink(idPiezometer, idNetwork, startDate, endDate)
        }
    }

    /** Json writer for piezometerNetworkLink */
    implicit val piezometerNetworkLinkWrites: Writes[PiezometerNetworkLink] = (
        (JsPath \ "idPiezometer").write[Int] and
            (JsPath \ "idNetwork").write[Int] and
            (JsPath \ "startDate").writeNullable[DateTime] and
            (JsPath \ "endDate").writeNullable[DateTime]
        )(unlift(PiezometerNetworkLink.unapply))

    /** Json readers of the "id" field of a piezometer and of a network */
    val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]
    /**
     * Same path as piezometerRead: both take the "id" field and give a JsError when it is absent
     * or not an integer.
     */
    val networkRead: Reads[Int] = (JsPath \ "id").read[Int]
}

package domain.links

import anorm._
import anorm.SqlParser._
import play.api.libs.json.{JsPath, Writes}
import play.api.libs.functional.syntax._

/** A class link between a piezometer and a network */
case class PiezometerNetworkLinkCodes(idPiezometer: Int, idNetwork: Int)

/** Factory for [[PiezometerNetworkLinkCodes]] instances */
object PiezometerNetworkLinkCodes {

    /** Parser of a line result in a SQL request */
    val parser: RowParser[PiezometerNetworkLinkCodes] = {
        // Same column names as PiezometerNetworkLink.parser, so one query's rows can feed either
        // parser; date columns are not read.
        get[Int]("codepiezometre") ~
            get[Int]("codereseau") map {
            // Binding order follows the get chain above.
            case idPiezometer ~ idNetwork =>
                PiezometerNetworkLinkCodes(idPiezometer, idNetwork)
        }
    }

    /** Json writer for piezometerNetworkLinkCodes */
    implicit val writes: Writes[PiezometerNetworkLinkCodes] = (
        (JsPath \ "idPiezometer").write[Int] and
            (JsPath \ "idNetwork").write[Int]
        )(unlift(PiezometerNetworkLinkCodes.unapply))
}

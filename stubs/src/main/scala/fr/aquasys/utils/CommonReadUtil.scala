// Stand-in for the platform's utilities: common message reads.
package fr.aquasys.utils

import play.api.libs.json._

object CommonReadUtil {
  val idReads: Reads[Int] = (__ \ "id").read[Int]
  // StringReads given explicitly: the implicit being defined would otherwise read itself
  implicit val userReads: Reads[String] = (__ \ "user").read[String](Reads.StringReads)
}

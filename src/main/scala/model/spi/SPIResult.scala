package model.spi

import play.api.libs.functional.syntax._
import play.api.libs.json._

/** The result of one member of the IPS web service answer */
case class SPIMemberResult(value: Option[Double], term: Option[String])

/** One member of the IPS web service answer: IPS, ClasseIPS or TendanceIPS */
case class SPIMember(id: String, result: SPIMemberResult)

/** The IPS web service answer */
case class SPIResult(member: Seq[SPIMember])

object SPIResult {
  private val spiMemberResultReads: Reads[SPIMemberResult] = (
    (__ \ "value").readNullable[Double] and
      (__ \ "term").readNullable[String]
    )(SPIMemberResult.apply _)

  private val spiMemberReads: Reads[SPIMember] = (
    (__ \ "id").read[String] and
      (__ \ "result").read(spiMemberResultReads)
    )(SPIMember.apply _)

  /** Json reader of {"member": [{"id": ..., "result": {"value": ..., "term": ...}}]} */
  val memberReads: Reads[SPIResult] = (__ \ "member").read(Reads.seq(spiMemberReads)).map(SPIResult(_))
}

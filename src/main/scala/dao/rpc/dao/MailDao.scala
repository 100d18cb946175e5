/*
 * Sends an event notification mail by publishing a JSON message with to, subject and body on the
 * mail routing topic. sendMail builds the texts from the event, its piezometer and the application
 * parameters and hands them to sendTopic; nothing is returned or awaited.
 */
package dao.rpc.dao

import javax.inject.Inject

import domain.PiezometerEvent
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.MailRouting
import play.api.libs.json.Json
import utils.DateUtil

/**
  * Mail DAO
  */
class MailDao @Inject() extends Producer {

  def sendMail(email: String, event: PiezometerEvent, piezometer: Piezometer, parameters: Seq[SieauParameters]): Unit = {
    // The platform's name prefixes the subject, from the applicationName parameter when it is set.
    val application = parameters.find(_.parameter == "applicationName").flatMap(_.value).getOrElse("Piezometry")
    // The station label is the code alone, or "code - name" when a name is set: code 0456 with
    // name Well gives "0456 - Well".
    val station = piezometer.code + piezometer.name.map(" - " + _).getOrElse("")
    // DateUtil.getFullDate combines the event's date and hour. When it yields nothing, the Date
    // line is left empty and the mail is still sent.
    val date = DateUtil.getFullDate(event.date, event.eventHour).map(_.toString("dd/MM/yyyy HH:mm")).getOrElse("")
    sendTopic(MailRouting.SEND_MAIL,
      Json.obj(
        "to" -> email,
        "subject" -> s"[$application] Event of piezometer $station",
        "body" -> s"Piezometer: $station\nDate: $date\n\n${event.comment.getOrElse("")}"
      ).toString()
    )
  }
}

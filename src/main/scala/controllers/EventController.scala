/*
 * Handles piezometer event messages. Each public method validates an incoming JsValue against a
 * Reads, calls the injected DAOs and returns the reply as a JSON string rather than throwing.
 * Validation failures mostly return {"error":400}, except getEventsByCampaign, which returns 500.
 * Update, publish and mail paths look the event up first and return 404 when it is absent.
 * publishEvent resolves the piezometer's linked contributors to one named facebook and posts
 * through cmsDao, and sendByMail loads the event, the piezometer and the parameters before mailing
 * each address.
 */
package controllers

import javax.inject.Inject

import dao.itf._
import dao.rpc.dao.{CmsDao, ContributorDao, MailDao}
import domain.PiezometerEvent
import domain.input.{Contributor, EventInput, EventWithDiagnosticInput, PiezometerEventInput}
import domain.input.EventWithDiagnosticInput._
import domain.input.EventInput._
import domain.links.PiezometerContributorLink
import domain.output.EventReplacementAction.remplacementActionsRead
import domain.output.PiezometerEventOutput.piezometerEventOWrites
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.campaign.domain.input.CampaignInput._
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.utils.EventUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, _}
import utils.DateUtil

/**
 * Every dependency is an implicit constructor parameter, so each one is also in implicit scope
 * inside the methods below.
 */
class EventController @Inject() (implicit logUtil: LogUtil, contributorDao: ContributorDao, cmsDao: CmsDao,
                                 mailDao: MailDao, sieauParametersDao : SieauParametersDao, piezometerContributorLinkDao: PiezometerContributorDao,
                                 piezometerEventDao: PiezometerEventDao, piezometerDaeau: PiezometerDaeau) {

  /**
   * Reads only the "id" field as a Double and ignores any other fields, so {"id": 12} yields 12.0
   * and a missing or non-numeric id fails validation.
   */
  val piezometerReads: Reads[Double] = (__ \ "id").read[Double]

  /**
   * Both fields are required, so {"piezometerId": 3, "eventId": 7} yields (3.0, 7.0), and a
   * message missing either field goes to the invalid branch. getEvent and deleteEvent both use it.
   */
  val piezometerEventReads: Reads[(Double, Double)] = (
    (__ \ "piezometerId").read[Double] and
    (__ \ "eventId").read[Double]
  ).tupled

  def createEventWithDiagnostic(message: JsValue): String = {
    // The message must read as a pair of the login and the event with its diagnostics, using the
    // tuple Reads from the implicits in scope.
    message.validate[(String, EventWithDiagnosticInput)].fold(
      valid = { eventWithDiagnostic =>
        val (login, event) = eventWithDiagnostic
        // The event and its diagnostics are inserted in one DAO call, and the id it returns is
        // echoed back as {"eventId": id}.
        val id = piezometerEventDao.insertWithDiagnostic(event.event, event.diagnostics, login)
        logUtil.info("Insert new event for piezometer : " + event.event.code)
        Json.obj("eventId" -> id).toString
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to add Event :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def updateEventWithDiagnostic(value: JsValue): String = {
    // Expects a triple of event id, login and event, where the id is the first element.
    value.validate[(Double, String, EventWithDiagnosticInput)].fold(
      valid = { params =>
        val (eventId, login, event) = params

        // The existence check uses the piezometer code from the payload together with the event
        // id, so an id that belongs to another piezometer gives 404 and nothing is written.
        piezometerEventDao.find(event.event.code, eventId) match {
          case Some(_) =>
            piezometerEventDao.updateWithDiagnostic(eventId, event.event, event.diagnostics, login)
            logUtil.info("Update event " + eventId + " for piezometer : " + event.event.code)
            Json.obj("eventId" -> eventId).toString

          case None =>
            logUtil.error(s"Can't update event cause not found event $eventId on piezometer ${event.event.code}")
            Json.obj("error" -> 404).toString
        }
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to add Event :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def getAllEvents(message: JsValue): String = {
      // The message is not read, and every event is returned.
      Json.toJson(piezometerEventDao.getAll()).toString()
  }

  def getEvents(message: JsValue): String = {
    message.validate(piezometerReads).fold(
      valid = { code =>
        logUtil.info("Get Events for piezometer " + code)

        // Returns whatever the DAO finds for this piezometer id, serialized as JSON.
        Json.toJson(piezometerEventDao.find(code)).toString()
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to get Events :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def getEventsByCampaign(message: JsValue): String = {
    // The campaign id arrives as a Double and is truncated by toInt, so 12.9 looks up campaign 12.
    // The user element is read but not used.
    message.validate[(Double, String)].fold(
      valid = Function.tupled((id, user) =>
        Json.toJson(piezometerEventDao.findByCampaign(id.toInt)).toString()
      ),
      invalid = {
        error =>
          // Unlike the other handlers, this logs the raw error instead of JsError.toJson and
          // answers 500.
          logUtil.error(s"Error validate Json to get campaign event :\n$error")
          Json.obj("error" -> 500).toString
      }
    )
  }

  def getEventsToClose(message: JsValue): String = {
    // The message is not read, and the DAO decides which events are to close.
    Json.toJson(piezometerEventDao.findEventsToClose()).toString()
  }

  def getEvent(message: JsValue): String = {
    message.validate(piezometerEventReads).fold(
      valid = { codes =>
        logUtil.info("Get event " + codes._2 + " for piezometer " + codes._1)

        // Looks up the event by piezometer id first and event id second, in the tuple's order.
        Json.toJson(piezometerEventDao.find(codes._1, codes._2)).toString()
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to get Event :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def addEvent(message: JsValue): String = {
    // This uses the Reads defined on PiezometerEventInput, not the local field of the same name,
    // and it yields the event input paired with the user.
    message.validate(PiezometerEventInput.piezometerEventReads).fold(
      valid = { params =>
        val (eventInput, user) = params
        val id = piezometerEventDao.insert(eventInput, user)
        logUtil.info("Insert new event for piezometer : " + eventInput.code)
        Json.obj("eventId" -> id).toString
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to add Event :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def updateEvent(message: JsValue): String = {
    message.validate(PiezometerEvent.piezometerEventUserReads).fold(
      valid = { params =>
        val (event, user) = params

        // The event is matched by its code and number, so the payload must carry both.
        piezometerEventDao.find(event.code, event.number) match {
          case Some(_) =>
            piezometerEventDao.update(event, user)
            logUtil.info("Update event " + event.number + " for piezometer : " + event.code)
            // Success is reported under the "error" key with the value 200.
            Json.obj("error" -> 200).toString

          case None =>
            logUtil.error("Can't update event cause not found event " + event.number + " on piezometer " + event.code)
            Json.obj("error" -> 404).toString
        }
      },

      invalid = {
        error =>
          logUtil.error(s"Error validate Json to add Event :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }

  def deleteEvent(message: JsValue): String = {
    message.validate(piezometerEventReads).fold(
      valid = { read =>
        val (stationId, eventId) = read
        // Only the "delete" count comes from the DAO, and "update" and "insert" are always 0.
        Json.obj("update" -> 0, "insert" -> 0, "delete" -> piezometerEventDao.delete(stationId, eventId)).toString
      },

      invalid = {
        error => ErrorUtil.getJsonError(logUtil, "Can't get installation id or event id")
      }
    )
  }

  def publishEvent(message: JsValue): String = {
    message.validate[(String, EventInput)].fold(
      valid = { case (user: String, eventInput: EventInput) =>
        // Publishing needs a stored event, and its code and comment are read from the stored row
        // rather than from the input.
        piezometerEventDao.find(eventInput.code, eventInput.number) match {
          case Some(event) =>
            // pair each linked contributor id with the contributor it resolves to, skipping unknown ones
            val contributors: Seq[(PiezometerContributorLink, Contributor)] = piezometerContributorLinkDao.find(event.code)
              .filter(_.idContributor.isDefined).par
              .foldLeft(Seq[(PiezometerContributorLink, Contributor)]()) { (a: Seq[(PiezometerContributorLink, Contributor)], link: PiezometerContributorLink) =>
                // The .get is guarded by the isDefined filter above, and links whose contributor
                // id resolves to nothing are dropped.
                contributorDao.getContributor(link.idContributor.get) match {
                  case Some(contributor) => a :+ (link, contributor)
                  case _ => a
                }
              }.seq

            // The name match ignores case and treats a missing name as empty, and the first
            // matching pair wins.
            contributors.find(_._2.name.getOrElse("").toLowerCase == "facebook") match {
              case Some(contributor) =>
                // The link's internalReference is passed to facebookPublish as the location id.
                // Without it, a 404 with a message is returned.
                contributor._1.internalReference match {
                  case Some(locationId) =>
                    val date = event.date match {
                      // When the event has a date, it becomes a dd/MM/yyyy line followed by a
                      // newline. Without a date, the content is just the comment, or an empty
                      // string if there is no comment either.
                      case Some(d) => fr.aquasys.rabbitmq.util.DateUtil.format("dd/MM/yyyy", d) + "\n"
                      case None => ""
                    }
                    val content = date + event.comment.getOrElse("")

                    cmsDao.facebookPublish(user, content, locationId)
                    Json.obj("message" -> "Content sent").toString

                  case _ =>
                    logUtil.error(s"No internalReference defined on contributor ${contributor._2.id} linked to qualito ${event.code}")
                    Json.obj("error" -> 404, "message" -> s"No internalReference defined on contributor ${contributor._2.id} linked to qualito ${event.code}").toString
                }

              case _ =>
                logUtil.error("No contributor found with name facebook")
                Json.obj("error" -> 404, "message" -> s"No contributor found with name facebook").toString
            }

          case _ =>
            logUtil.error(s"Cannot find qualito event for code ${eventInput.code} and number ${eventInput.number}")
            Json.obj("error" -> 404).toString
        }
    },

    invalid = {
      error =>
        logUtil.error(s"Error validate Json to publish Event :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
    })
  }

  def getEventLastReplacementActions(message: JsValue): String = {
    // Expects a pair of a Long date and a piezometer id.
    message.validate[(Long, Int)].fold(
      valid = { read =>
        val (date, piezometerId) = read
        val actions = piezometerEventDao.getReplacementActions(piezometerId)
          .filter(a => {
            // The action's date and hour are combined, and actions that cannot be combined are
            // dropped. Only actions strictly before the given date are kept.
            val fullDate = DateUtil.getFullDate(Some(a.date), a.hour)
            fullDate match {
              case Some(action) => action.isBefore(date)
              case None => false
            }})
        Json.toJson(actions).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, s"Error parsing date and piezometer id : $error", 400)
      }
    )
  }

  def sendByMail(value: JsValue): String = {
    // The payload order is event id, station id, emails, while the lookup below takes station id
    // first.
    value.validate[(Int, Int, Seq[String])].fold(
      valid = { params =>
        val (eventId, stationId, emails) = params
        piezometerEventDao.find(stationId, eventId) match {
          case Some(event) =>
            piezometerDaeau.find(stationId) match {
              case Some(piezo) =>
                val parameters = sieauParametersDao.getAll()
                // Sends one mail per address with the same event, piezometer and parameters. An
                // empty list sends nothing but still answers 200.
                emails.foreach(mailDao.sendMail(_, event, piezo, parameters))
                Json.obj("success" -> 200).toString
              // A missing piezometer is logged only at debug level before the 404 is returned.
              case _ => logUtil.debug(s"Error piezo: $stationId not found")
                Json.obj("error" -> 404).toString
            }
          case _ => logUtil.debug(s"Error event: $eventId not found for piezo: $stationId")
            Json.obj("error" -> 404).toString
        }
      },
      invalid = {
        error =>
          logUtil.error(s"Error validate Json to send Event by mail :\n${JsError.toJson(error).toString()}")
          Json.obj("error" -> 400).toString
      }
    )
  }
}

/*
 * Answers incoming JSON messages about piezometer diagnostics with JSON reply strings, each method
 * reading from the diagnostic DAO and serializing what it returns. The lookups that need keys
 * first validate the message against a Reads from domain.EventIntervention; on failure they log
 * the validation errors and reply with a 400 error object instead of throwing. The other lookups
 * ignore their message entirely.
 */
package controllers

import javax.inject.Inject

import dao.itf.PiezometerDiagnosticDao
import domain.EventIntervention._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

class ProblemSolutionController @Inject()(logUtil: LogUtil,
                                    piezometerDiagnosticDao: PiezometerDiagnosticDao) {

  def getActions(value: JsValue): String = {
    value.validate(piezometerEventReads).fold(
      valid = {ids =>
        // The Reads yields a pair, destructured here so the codes reach the DAO in its parameter
        // order.
        val (piezometerCode, eventCode) = ids
        Json.toJson(piezometerDiagnosticDao.getActions(piezometerCode, eventCode)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get actions :\n" + JsError.toJson(error).toString())
        // Failures come back as an ordinary reply string, so callers tell errors apart only by the
        // error field.
        Json.obj("error" -> 400).toString()
      }
    )
  }

  def getAllDiagnostic(message: JsValue): String = {
    Json.toJson(piezometerDiagnosticDao.getAllDiagnostic()).toString()
  }

  def getAllLinkMateriel(message: JsValue): String = {
    Json.toJson(piezometerDiagnosticDao.getAllLinkMateriel()).toString()
  }

  def getAllLinkEventType(message: JsValue): String = {
    Json.toJson(piezometerDiagnosticDao.getAllLinkEventType()).toString()
  }

  def getAllSolution(message: JsValue): String = {
    Json.toJson(piezometerDiagnosticDao.getAllSolution()).toString()
  }

  def getAllProblemSolution(message: JsValue): String = {
    Json.toJson(piezometerDiagnosticDao.getAllProblemSolution()).toString()
  }

  def getAllActions(message: JsValue): String = {
    // Unlike the other getAll lookups, this one needs a piezometer identifier from the message.
    message.validate(piezometerReads).fold(
      valid = { id =>
        Json.toJson(piezometerDiagnosticDao.getAllActions(id)).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to get actions :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      }
    )
  }
}

// Stand-in for the IPS web service (standardized piezometric level index) that SPIController posts to.
package fr.aquasys.standins

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.YearMonth

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsObject, Json}

import scala.io.Source

/**
 * Answers form bodies on /ips of a localhost HTTP server. answerFor computes the index as the
 * z-score of the month's average against the same calendar month over all years sent. It returns
 * that index with its class and a trend against the previous month: a change above 0.25 or below
 * -0.25 counts, anything else is stable. A missing month, fewer than two years, zero deviation or
 * an unparsable body gives 400.
 */
object IpsServer {
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/ips", (exchange: HttpExchange) => {
      val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      val (status, answer) = try answerFor(body) catch {
        case e: Exception => (400, Json.obj("error" -> e.toString))
      }
      val bytes = answer.toString.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  /** Form body: identifier, OutputFormat, InputFormat, MonthlyAverages=[YYYY-MM:value,...], IPSDate=YYYY-MM */
  def answerFor(body: String): (Int, JsObject) = {
    val form = body.split("&").filter(_.contains("=")).map { pair =>
      val Array(key, value) = pair.split("=", 2)
      URLDecoder.decode(key, "UTF-8") -> URLDecoder.decode(value, "UTF-8")
    }.toMap
    val averages = form("MonthlyAverages").stripPrefix("[").stripSuffix("]").split(",").filter(_.nonEmpty).map { item =>
      val Array(month, value) = item.split(":", 2)
      YearMonth.parse(month) -> value.toDouble
    }.toMap
    val month = YearMonth.parse(form("IPSDate"))
    ips(month, averages) match {
      case Left(error) => (400, Json.obj("error" -> error))
      case Right(value) =>
        val trend = ips(month.minusMonths(1), averages) match {
          case Right(previous) if value - previous > 0.25 => "hausse"
          case Right(previous) if value - previous < -0.25 => "baisse"
          case _ => "stable"
        }
        (200, Json.obj("member" -> Json.arr(
          Json.obj("id" -> "IPS", "result" -> Json.obj("value" -> value)),
          Json.obj("id" -> "ClasseIPS", "result" -> Json.obj("term" -> ipsClass(value))),
          Json.obj("id" -> "TendanceIPS", "result" -> Json.obj("term" -> trend))
        )))
    }
  }

  /**
   * (the month's average - mean of that calendar month over the years sent) / their standard deviation.
   * Population standard deviation (divided by n).
   */
  def ips(month: YearMonth, averages: Map[YearMonth, Double]): Either[String, Double] = {
    val sameMonth = averages.filterKeys(_.getMonth == month.getMonth).values.toSeq
    averages.get(month) match {
      case None => Left(s"No monthly average for $month")
      case Some(_) if sameMonth.size < 2 => Left(s"Too few years for month ${month.getMonthValue}")
      case Some(value) =>
        val mean = sameMonth.sum / sameMonth.size
        val deviation = math.sqrt(sameMonth.map(v => (v - mean) * (v - mean)).sum / sameMonth.size)
        if (deviation == 0) Left(s"Zero deviation for month ${month.getMonthValue}") else Right((value - mean) / deviation)
    }
  }

  def ipsClass(ips: Double): String =
    if (ips < -1.28) "très bas"
    else if (ips < -0.84) "bas"
    else if (ips < -0.25) "modérément bas"
    else if (ips <= 0.25) "autour de la normale"
    else if (ips <= 0.84) "modérément haut"
    else if (ips <= 1.28) "haut"
    else "très haut"
}

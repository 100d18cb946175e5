/*
 * Sends messages through a producer to the application's consumers and checks their answers
 * against the database. One test makes an RPC call for indicators. The other publishes a job
 * message and polls for the indicators and log it stores.
 */
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.JsValue
import support.TestSupport
import support.TestSupport._

import scala.concurrent.Await
import scala.concurrent.duration._

object MessagingClient extends Producer

class MessagingTest {
  @Before def clean(): Unit = {
    // Touching the lazy app builds it, so the consumers listen before anything is sent.
    TestSupport.app // the consumers start with the application
    exec("truncate piezometres, piezometres_mesures_brutes, seuils_stations, indicateurs_calcules, job_logs")
  }

  @Test def rpcAnswersFromRows(): Unit = {
    exec("insert into indicateurs_calcules(codestation, idindicateur, typestation, dateindicateur, valeur) values " +
      "(1, 2, 'piezometry', '2020-01-01', 5), (1, 1, 'piezometry', '2020-01-01', 1), (2, 2, 'piezometry', '2020-01-01', 6)")
    // Only indicator 2 of station 1 matches. The wait is capped at ten seconds.
    val r = Await.result(MessagingClient.sendRPC[JsValue](INDICATORS, """{"ids":[1],"indicatorId":2}"""), 10.seconds)
    assertEquals(Seq((1, 5.0)), r.as[Seq[JsValue]].map(i => ((i \ "stationId").as[Int], (i \ "value").as[Double])))
  }

  @Test def jobMessageStoresIndicators(): Unit = {
    exec("insert into piezometres(codepiezometre, codebss) values (1, 'BSS1')",
      "insert into piezometres_mesures_brutes(codepiezometre, datemesure, valeur) values (1, '2020-06-03 12:00', 10), (1, '2020-06-10 12:00', 11)",
      "insert into seuils_stations(codestation, typestation, valeur, couleur) values ('BSS1', 'piezometry', 15, '1')")
    // A topic message returns nothing, so the test polls every 100 ms for up to ten seconds. It
    // expects indicator 2 at the last measure date, the 10th, with class 1.
    MessagingClient.sendTopic(PIEZOMETRY_JOB_INDICATORS_CALCULATION, """{"jobExecutionId":31,"parameters":{"filters":""" +
      """{"stationCodes":[{"id":1,"code":"BSS1"}],"threshold":true,"calculType":"lastDate"}}}""")
    def stored = query("select codestation, idindicateur, dateindicateur, classe from indicateurs_calcules")
    val deadline = System.currentTimeMillis + 10000
    while (stored.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(100)
    assertEquals(Seq(Seq("1", "2", "2020-06-10 12:00:00", "1")), stored)
    assertEquals(Seq("Indicator calculated for date 2020-06-10"),
      query("select message from job_logs where jobexecutionid = 31 and state = 'success'").map(_.head))
  }
}

/*
 * Integration tests for the campaign, event and piezometry controllers, run against a database
 * through the test support helpers exec, query, json and inject. Each test starts from truncated
 * tables and seeds rows with small SQL helpers. It then calls a handler that takes a JsValue and
 * returns a String, and compares the parsed answer or raw query rows with expected values. Error
 * cases expect a body of the form {"error": code}.
 */
import controllers.{CampaignController, EventController, PiezometryController}
import dao.itf.{PiezometerDiagnosticDao, PiezometerEventDao}
import domain.input.{EventInterventionInput, PiezometerEventInput}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.db.Database
import play.api.libs.json._
import support.TestSupport._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class CampaignEventTest {
  lazy val cc = inject[CampaignController]
  lazy val ec = inject[EventController]
  /**
   * The seven equipment situation tables, such as mat_centrales_situations. They are truncated
   * before each test and seeded in the event deletion test.
   */
  val mats = Seq("centrales", "batteries", "capteurs", "telecom", "sim", "equipements", "divers").map(t => s"mat_${t}_situations")

  /**
   * Runs before each test, so ids and counts start from empty tables. The creation test depends on
   * this: with only campaign 7 present, it expects the new id 8.
   */
  @Before def clean(): Unit = exec("truncate piezometres, campagnes, campagnes_sites, codes_sandre, evenements, evt_interventions, " +
    "lien_piezo_intervenants, contributors, utilisateurs, utilisateurs_stations, " + mats.mkString(", "))

  /**
   * Quotes a value for SQL, or writes null for a null string. This lets optional dates and request
   * types be left unset.
   */
  def q(s: String): String = if (s == null) "null" else s"'$s'"
  /**
   * visits goes straight into nbtournees, the planned number of visits. The default text "null"
   * leaves it unset.
   */
  def piezo(id: Int, visits: Any = "null"): Unit =
    exec(s"insert into piezometres (codepiezometre, codebss, nom, nbtournees) values ($id, 'BSS$id', 'P$id', $visits)")
  /**
   * Dates are day/month/year strings. typ goes into typecampagne: the tests treat 1 as a
   * piezometer campaign and 2 as another kind. Each site gets one campagnes_sites row.
   */
  def camp(id: Int, begin: String, end: String = null, sites: Seq[Int] = Nil, typ: Int = 1, demand: String = null): Unit = {
    exec(s"insert into campagnes (codecampagne, typecampagne, datedebutapplication, datefinapplication, typedemande) values ($id, $typ, ${q(begin)}, ${q(end)}, ${q(demand)})")
    sites.foreach(s => exec(s"insert into campagnes_sites (codecampagne, codesite) values ($id, $s)"))
  }
  /**
   * Extra columns are written raw. String values must therefore carry their own quotes, as in
   * "type" -> "'P'", while numbers go in bare.
   */
  def evt(p: Int, n: Int, date: String, cols: (String, Any)*): Unit = {
    val all = Seq("codepiezometre" -> p, "numero" -> n, "dateevenement" -> q(date)) ++ cols
    exec(s"insert into evenements (${all.map(_._1).mkString(",")}) values (${all.map(_._2).mkString(",")})")
  }
  def arr(s: String): Seq[JsValue] = json(s).as[Seq[JsValue]]
  def ids(s: String): Set[Int] = arr(s).map(j => (j \ "id").as[Int]).toSet
  /**
   * Keys an event by its station code and number, the pair the event tests compare.
   */
  def keys(js: Seq[JsValue]): Set[(Int, Int)] = js.map(e => ((e \ "code").as[Int], (e \ "number").as[Int])).toSet
  def keys(s: String): Set[(Int, Int)] = keys(arr(s))
  /**
   * Empty body for handlers that read no field.
   */
  val none = json("{}")

  /**
   * Only piezometer campaigns of station 10 that have not ended come back. Campaign 2 ended in
   * 2020, 3 is of type 2, and 4 lacks the station.
   */
  @Test def campaignsOfStation(): Unit = {
    camp(1, "01/01/2024", sites = Seq(10)); camp(2, "01/01/2019", "01/01/2020", Seq(10)); camp(3, "01/01/2024", sites = Seq(10), typ = 2)
    camp(4, "01/01/2024", sites = Seq(11)); camp(5, "01/01/2024", "31/12/2099", Seq(10))
    evt(10, 1, "2024-02-01", "codecampagne" -> 1); evt(11, 1, "2024-03-01", "codecampagne" -> 1); evt(10, 3, "2024-03-01")
    val r = arr(cc.getPiezometerCampaignsByStation(json("""{"id":10}""")))
    // Campaign 1 counts 2 because its events of station 11 count as well as those of station 10.
    // Station 10's event number 3 has no campaign code and is not counted.
    assertEquals(Map(1 -> 2, 5 -> 0), r.map(c => (c \ "id").as[Int] -> (c \ "eventCount").as[Int]).toMap)
  }

  @Test def campaignProgress(): Unit = {
    camp(1, "01/01/2024", "31/12/2024", Seq(10, 11, 12, 13)); camp(2, "01/01/2024", "31/12/2024")
    // Campaign 3 is of type 2, so it must be missing from the list of all progresses.
    camp(3, "01/01/2024", "31/12/2024", Seq(10), typ = 2)
    piezo(10, 2); piezo(11, 2); piezo(12); piezo(13, 1)
    evt(10, 1, "2024-02-01"); evt(10, 2, "2024-03-01", "codecampagne" -> 1)
    evt(11, 1, "2024-02-01"); evt(11, 2, "2024-03-01", "codecampagne" -> 9); evt(11, 3, "2025-02-01")
    evt(12, 1, "2024-02-01")
    // 10: 2 visits of 2, 11: 1 of 2 (other campaign's and late events left out), 12: none planned, 13: no visit
    val one = json("""{"id":1,"nbValidate":2,"progress":50}""")
    // 2 of the 4 stations are validated, so progress is 50. Station 10 has its 2 visits. Station
    // 12 has none planned and counts. Station 11 has 1 of 2 and station 13 has 0 of 1.
    assertEquals(one, json(cc.getProgressCampaign(json("""{"id":1}"""))))
    // a campaign without station: 0, not a division by zero
    assertEquals(Set(one, json("""{"id":2,"nbValidate":0,"progress":0}""")), arr(cc.getAllProgressCampaign(none)).toSet)
  }

  /**
   * The new campaign takes the next id after the highest existing one (7 gives 8). The answer
   * carries the request user as updateLogin.
   */
  @Test def createCampaign(): Unit = {
    camp(7, "01/01/2024")
    val r = json(cc.createPiezometerCampaign(json(
      """{"user":"bob","campaign":{"name":"Spring","beginningApplication":"01/03/2024","campaignType":1,"requestType":"2"}}""")))
    assertEquals((8, "bob", "Spring"), ((r \ "id").as[Int], (r \ "updateLogin").as[String], (r \ "name").as[String]))
    // The last column checks that datemaj was filled at creation; the query helper shows it as t.
    assertEquals(Seq(Seq("8", "Spring", "01/03/2024", "1", "2", "bob", "t")), query("select codecampagne, libelle, " +
      "datedebutapplication, typecampagne, typedemande, loginmaj, datemaj is not null from campagnes where codecampagne = 8"))
  }

  @Test def currentAndCompletedCampaigns(): Unit = {
    camp(1, "01/01/2024", sites = Seq(10, 11)); camp(2, "25/06/2024", sites = Seq(10, 12)); camp(3, "01/01/2024")
    camp(4, "01/01/2024", sites = Seq(10), typ = 2)
    // Campaign 1 is completed because each of its stations has an event after its start. Campaign
    // 2 stays current because station 12's only event predates it. Campaign 3, with no station, is
    // current too. The type 2 campaign 4 is in neither list.
    evt(10, 1, "2024-07-01"); evt(11, 1, "2024-03-01"); evt(12, 1, "2024-01-01")
    assertEquals(Set(1), ids(cc.getCompletedPiezometerCampaigns(none)))
    assertEquals(Set(2, 3), ids(cc.getCurrentPiezometerCampaigns(none)))
  }

  @Test def campaignsWithStationsAndEvents(): Unit = {
    // Row of the EVENEMENTS list pairing code 2 with P. Campaign 1 has request type 2, so it is
    // tied to P events.
    exec("insert into codes_sandre values ('EVENEMENTS', 2, 'Tournee', 'P')")
    camp(1, "01/01/2024", sites = Seq(10, 11), demand = "2"); camp(2, "01/01/2024", sites = Seq(12), typ = 2)
    piezo(10, 1); piezo(11, 1)
    // 11's only visit is not of the campaign's event type
    evt(10, 1, "2024-02-01", "type" -> "'P'"); evt(11, 1, "2024-02-01", "type" -> "'S'"); evt(10, 2, "2023-06-01", "type" -> "'P'")
    evt(12, 1, "2024-02-01", "type" -> "'P'")
    def stations(j: JsValue) = (j \ "stations").as[Seq[JsValue]].map(s => (s \ "stationId").as[Int] -> (s \ "validated").as[Boolean]).toMap
    val one = json(cc.getPiezometerCampaign(json("""{"id":1}""")))
    assertEquals(1, (one \ "campaign" \ "id").as[Int])
    // Station 10 is validated by its single P visit. Station 11 has 1 planned visit but only an S
    // event, so it is not validated.
    assertEquals(Map(10 -> true, 11 -> false), stations(one))
    // The events list still holds 11's S event, so the event type only affects validation. 10's
    // 2023 event predates the campaign, and 12 belongs only to the type 2 campaign.
    assertEquals(Set((10, 1), (11, 1)), keys((one \ "events").as[Seq[JsValue]]))
    val all = json(cc.getPiezometerCampaigns(none))
    // The list holds piezometer campaigns only, so the type 2 campaign 2 is absent.
    assertEquals(Seq(1), (all \ "campaigns").as[Seq[JsValue]].map(c => (c \ "id").as[Int]))
    assertEquals(Map(10 -> true, 11 -> false), stations(all))
    assertEquals(Set((10, 1), (11, 1)), keys((all \ "events").as[Seq[JsValue]]))
  }

  @Test def piezometersWithCampaignsAndEvents(): Unit = {
    piezo(10); piezo(11); camp(1, "01/01/2000", sites = Seq(10)); camp(2, "01/01/2000", "01/01/2001", Seq(11))
    evt(10, 3, "2020-01-01", "type" -> "'S'"); evt(10, 4, "2020-01-01", "type" -> "'C'")
    evt(11, 1, "2020-01-01", "type" -> "'S'", "datefin" -> "'2021-01-01'")
    // adm has the admin flag. lim may see piezometry station 10 only. none's right is on a quality
    // station, so it grants no piezometer.
    exec("insert into utilisateurs values ('adm', true), ('lim', false), ('none', false)",
      "insert into utilisateurs_stations values ('lim', 'piezometry', 10), ('none', 'quality', 11)")
    def get(u: String) = arr(inject[PiezometryController].getPiezometersWithCampaignsAndEvents(json(s"""{"user":"$u"}"""))).toSet
    val p10 = json("""{"id":10,"code":"BSS10","name":"P10","currentCampaign":1,"currentComment":3,"currentMonitoring":4}""")
    // Station 11 has no current keys: its campaign ended in 2001 and its S event has an end date.
    assertEquals(Set(p10, json("""{"id":11,"code":"BSS11","name":"P11"}""")), get("adm"))
    assertEquals(Set(p10), get("lim"))
    // A user with no piezometry right, or an unknown login, gets an empty list rather than an
    // error.
    assertEquals(Set(), get("none") ++ get("who"))
  }

  @Test def addEvents(): Unit = {
    evt(12, 1, "2024-01-01"); evt(12, 2, "2024-01-01"); evt(12, 5, "2024-01-01")
    def add(p: Int) = json(ec.addEvent(json(s"""{"user":"bob","event":{"code":$p,"date":"2024-03-01","comment":"c$p","eventType":"P"}}""")))
    // numbers run per station from its highest number
    assertEquals(Seq(1, 2, 6), Seq(add(10), add(10), add(12)).map(r => (r \ "eventId").as[Int]))
    // The date is stored at midnight, and loginmaj holds the request user.
    assertEquals(Seq(Seq("10", "1", "2024-03-01 00:00:00", "c10", "P", "bob")),
      query("select codepiezometre, numero, dateevenement, commentaires, type, loginmaj from evenements where codepiezometre = 10 and numero = 1"))
    // Station 11 has no events, so the new event gets number 1.
    val d = ec.createEventWithDiagnostic(json("""{"user":"bob","event":{"event":{"code":11,"date":"2024-03-01"},
      "diagnostics":[{"diagnosticCode":4,"solutionCode":-108,"materielId":3},{"solutionCode":-109,"value":"12.5"}]}}"""))
    assertEquals(json("""{"eventId":1}"""), json(d))
    // There is one action row per diagnostic, in input order. A missing diagnosticCode, materielId
    // or value is stored as null.
    assertEquals(Seq(Seq("1", "4", "-108", "3", null), Seq("1", null, "-109", null, "12.5")),
      query("select numero, codediagnostic, codesolution, idmateriel, valeur from evt_interventions where codepiezometre = 11 order by idintervention"))
  }

  @Test def concurrentCreationsGetDistinctIds(): Unit = {
    val dao = inject[PiezometerEventDao]
    val action = EventInterventionInput(None, Some(-108), None, None)
    def input(p: Int) = json(s"""{"code":$p,"date":"2024-03-01"}""").as[PiezometerEventInput]
    // `hold` runs in a transaction left open while `other` starts, then commits
    def race(hold: java.sql.Connection => Unit, other: => Double): Double = {
      // getConnection(false) turns off autocommit, so whatever hold writes stays uncommitted until
      // c.commit.
      val c = inject[Database].getConnection(false)
      // The half-second sleep lets other reach the database while the first transaction is still
      // open. Its result is then awaited for at most ten seconds.
      hold(c); val f = Future(other); Thread.sleep(500); c.commit(); c.close()
      Await.result(f, 10.seconds)
    }
    race(c => inject[PiezometerDiagnosticDao].createActions(10, 1, action)(c), dao.insertWithDiagnostic(input(11), Seq(action), "b"))
    // The intervention ids are 1 and 2 rather than the same id twice, although the second creation
    // began before the first committed.
    assertEquals(Seq(Seq("10", "1"), Seq("11", "2")), query("select codepiezometre, idintervention from evt_interventions order by 2"))
    // With an event on station 12 still uncommitted, the concurrent insert on the same station
    // returns number 2.
    assertEquals(2.0, race(c => dao.insertEvent(input(12), "a")(c), dao.insert(input(12), "b")), 0)
  }

  @Test def updateEvents(): Unit = {
    evt(10, 1, "2024-01-01", "commentaires" -> "'old'"); evt(11, 1, "2024-01-01")
    exec("insert into evt_interventions (codepiezometre, numero, idintervention, codesolution) values (10, 1, 1, -107), (11, 1, 2, -107)")
    // A successful update answers with error 200.
    assertEquals(json("""{"error":200}"""), json(ec.updateEvent(json(
      """{"user":"ann","event":{"code":10,"number":1,"date":"2024-02-01","comment":"new","eventType":"S"}}"""))))
    val row = "select dateevenement, commentaires, type, loginmaj from evenements where codepiezometre = 10"
    assertEquals(Seq(Seq("2024-02-01 00:00:00", "new", "S", "ann")), query(row))
    assertEquals(json("""{"eventId":1}"""), json(ec.updateEventWithDiagnostic(json(
      """{"eventId":1,"user":"bob","event":{"event":{"code":10,"date":"2024-02-02","comment":"diag"},"diagnostics":[{"solutionCode":-108,"materielId":3}]}}"""))))
    // The update replaces the whole row: the type, absent from this body, becomes null.
    assertEquals(Seq(Seq("2024-02-02 00:00:00", "diag", null, "bob")), query(row))
    // the event's actions are replaced, the other event's kept
    assertEquals(Seq(Seq("10", "-108", "3"), Seq("11", "-107", null)),
      query("select codepiezometre, codesolution, idmateriel from evt_interventions order by codepiezometre"))
  }

  @Test def readEvents(): Unit = {
    piezo(10)
    evt(10, 1, "2024-01-01", "type" -> "'P'"); evt(10, 2, "2024-01-02", "type" -> "'S'", "datecloture" -> "'2099-01-01'")
    evt(10, 3, "2024-01-03", "type" -> "'P'", "datecloture" -> "'2000-01-01'"); evt(11, 1, "2024-01-04", "type" -> "'P'")
    evt(11, 2, "2024-01-04", "type" -> "'T'")
    // 11 has no piezometer row: left out of all events
    val all = arr(ec.getAllEvents(none))
    assertEquals(Set((10, 1), (10, 2), (10, 3)), keys(all))
    assertEquals(Set("BSS10"), all.map(e => (e \ "bssCode").as[String]).toSet)
    // By station, 11's events do come back, including the one of type T, even with no piezometer
    // row.
    assertEquals(Set((11, 1), (11, 2)), keys(ec.getEvents(json("""{"id":11}"""))))
    val one = json(ec.getEvent(json("""{"piezometerId":10,"eventId":2}""")))
    assertEquals((10, 2, "S"), ((one \ "code").as[Int], (one \ "number").as[Int], (one \ "eventType").as[String]))
    // An unknown event number answers a JSON null, not an error code.
    assertEquals(JsNull, json(ec.getEvent(json("""{"piezometerId":10,"eventId":9}"""))))
    // Events to close exclude 10/3, closed in 2000, and 11/2 of type T. A closing date in 2099
    // still counts as open. Unlike the full list, station 11 is kept.
    assertEquals(Set((10, 1), (10, 2), (11, 1)), keys(ec.getEventsToClose(none)))
  }

  @Test def deleteEventRollsBackMateriel(): Unit = {
    evt(10, 1, "2024-03-01", "heureevenement" -> "'1970-01-01 10:30:00'"); evt(11, 1, "2024-03-01", "heureevenement" -> "'1970-01-01 10:30:00'")
    exec("insert into evt_interventions (codepiezometre, numero, idintervention) values (10, 1, 1), (11, 1, 2)")
    // 1: closed by the event (its date at its hour), 2: closed at another time, 3: opened by the event, 4: by event 2
    // 5, 6: opened and closed at the same instant by event 1 of station 11
    mats.foreach(t => exec(s"insert into $t values (1, null, '2024-03-01 10:30:00', 10), (2, null, '2024-03-01 11:00:00', 10), (3, 1, null, 10), " +
      "(4, 2, null, 10), (5, 1, null, 11), (6, null, '2024-03-01 10:30:00', 11)"))
    def del() = json(ec.deleteEvent(json("""{"piezometerId":10,"eventId":1}""")))
    // Only the event row counts as deleted. update and insert stay 0 even though materiel rows
    // change.
    assertEquals(json("""{"update":0,"insert":0,"delete":1}"""), del())
    // In every table, row 1 is reopened, row 3 is removed, and rows 2 and 4 and station 11's rows
    // 5 and 6 are unchanged.
    mats.foreach(t => assertEquals(t, Seq(Seq("1", null), Seq("2", "2024-03-01 11:00:00"), Seq("4", null), Seq("5", null), Seq("6", "2024-03-01 10:30:00")),
      query(s"select idmateriel, datefinsituation from $t order by idmateriel")))
    assertEquals(Seq(Seq("11", "1")), query("select codepiezometre, numero from evenements"))
    // The deleted event's interventions go with it, and station 11's stay.
    assertEquals(Seq(Seq("11")), query("select codepiezometre from evt_interventions"))
    // Deleting the same event again deletes nothing and still answers normally.
    assertEquals(json("""{"update":0,"insert":0,"delete":0}"""), del())
  }

  @Test def eventsOfCampaign(): Unit = {
    camp(1, "01/01/2024", "31/12/2024", Seq(10))
    evt(10, 1, "2024-02-01"); evt(10, 2, "2024-03-01", "codecampagne" -> 1); evt(10, 3, "2024-03-01", "codecampagne" -> 2)
    evt(10, 4, "2023-12-01"); evt(11, 1, "2024-02-01")
    // Kept: 10/1 within the 2024 period without a campaign code, and 10/2 of campaign 1. Left out:
    // 10/3 of campaign 2, 10/4 from 2023, and station 11, which is not a site of the campaign.
    assertEquals(Set((10, 1), (10, 2)), keys(ec.getEventsByCampaign(json("""{"id":1,"user":"u"}"""))))
  }

  @Test def publishEvent(): Unit = {
    evt(10, 1, "2024-03-01", "commentaires" -> "'Low level'"); evt(11, 1, "2024-03-01"); evt(12, 1, "2024-03-01")
    // contributor 7 is unknown to the referential service, the null one is skipped
    exec("insert into contributors values (5, 'FaceBook'), (6, 'Twitter')", "insert into lien_piezo_intervenants values " +
      "(10, 6, 'tw'), (10, 7, 'x'), (10, null, 'y'), (10, 5, 'page-1'), (11, 6, 'tw'), (11, 7, 'x'), (12, 5, null)")
    def pub(p: Int) = json(ec.publishEvent(json(s"""{"user":"bob","event":{"code":$p,"number":1}}""")))
    assertEquals(json("""{"message":"Content sent"}"""), pub(10))
    // Station 11 is linked only to contributor 6 and the unknown 7, none of them the contributor
    // named in the message, so it fails with 404.
    assertEquals(json("""{"error":404,"message":"No contributor found with name facebook"}"""), pub(11))
    // Station 12 is linked to contributor 5 with a null reference.
    val r = pub(12)
    assertEquals(404, (r \ "error").as[Int])
    assertTrue((r \ "message").as[String].startsWith("No internalReference defined on contributor 5 "))
  }

  @Test def replacementActionsBeforeDate(): Unit = {
    evt(10, 1, "2024-01-01", "heureevenement" -> "'1970-01-01 08:00:00'"); evt(10, 2, "2024-06-01"); evt(11, 1, "2024-01-01")
    exec("insert into evt_interventions (codepiezometre, numero, idintervention, codesolution, idmateriel) values " +
      "(10, 1, 1, -108, 3), (10, 1, 2, -107, 4), (10, 2, 3, -109, 5), (11, 1, 4, -108, 6)")
    // The date is sent as epoch millis.
    def at(d: DateTime) = arr(ec.getEventLastReplacementActions(json(s"""{"date":${d.getMillis},"piezometerId":10}""")))
    val r = at(new DateTime(2024, 3, 1, 0, 0))
    // Only materiel 3 of code -108 comes back. Code -107 on the same event is not returned, event
    // 2 is after the date, and materiel 6 belongs to station 11.
    assertEquals(Seq((3, "REMPLACEMENT_PILES_CENTRALE")), r.map(a => ((a \ "idMateriel").as[Int], (a \ "actionName").as[String])))
    assertEquals(Nil, at(new DateTime(2024, 1, 1, 8, 0))) // strictly before the event's date and hour
  }

  @Test def sendEventByMail(): Unit = {
    piezo(10); evt(10, 1, "2024-03-01")
    // With the event and its piezometer row both present, two addresses are answered with success
    // 200.
    assertEquals(json("""{"success":200}"""), json(ec.sendByMail(json("""{"eventId":1,"stationId":10,"emails":["a@b.fr","c@d.fr"]}"""))))
  }

  @Test def errorAnswers(): Unit = {
    camp(2, "01/01/2024", typ = 2); evt(10, 1, "2024-01-01")
    // Passes the input text as the assertion message, so a failing case names its body.
    def err(h: JsValue => String, m: String, code: Int) = assertEquals(m, json(s"""{"error":$code}"""), json(h(json(m))))
    err(cc.getPiezometerCampaignsByStation, "{}", 400)
    err(cc.getProgressCampaign, """{"id":"x"}""", 400)
    err(cc.createPiezometerCampaign, """{"campaign":{}}""", 400)
    err(cc.getPiezometerCampaign, "{}", 400)
    err(cc.getPiezometerCampaign, """{"id":2}""", 404) // not a piezometer campaign
    err(ec.addEvent, """{"user":"u","event":{"code":10}}""", 400)
    err(ec.createEventWithDiagnostic, """{"user":"u","event":{"event":{"code":10,"date":"2024-01-01"}}}""", 400)
    // An unknown event number gives 404, while a missing user gives 400.
    err(ec.updateEvent, """{"user":"u","event":{"code":10,"number":9}}""", 404)
    err(ec.updateEvent, """{"event":{"code":10,"number":1}}""", 400)
    // event 1 exists on 10, not on 12
    err(ec.updateEventWithDiagnostic, """{"eventId":1,"user":"u","event":{"event":{"code":12,"date":"2024-01-01"},"diagnostics":[]}}""", 404)
    err(ec.updateEventWithDiagnostic, """{"eventId":1}""", 400)
    err(ec.getEvents, "{}", 400)
    err(ec.getEvent, """{"piezometerId":10}""", 400)
    err(ec.deleteEvent, """{"eventId":1}""", 400)
    // Without user, this handler answers 500 rather than 400.
    err(ec.getEventsByCampaign, """{"id":1}""", 500)
    err(ec.publishEvent, """{"user":"u","event":{"code":10,"number":9}}""", 404)
    err(ec.publishEvent, """{"event":{"code":10,"number":1}}""", 400)
    // A date that is not a number fails to read and gives 400.
    err(ec.getEventLastReplacementActions, """{"date":"x","piezometerId":10}""", 400)
    err(ec.sendByMail, """{"eventId":9,"stationId":10,"emails":[]}""", 404)
    err(ec.sendByMail, """{"eventId":1,"stationId":10,"emails":[]}""", 404) // no piezometer row
    err(ec.sendByMail, """{"eventId":1,"stationId":10}""", 400)
    err(inject[PiezometryController].getPiezometersWithCampaignsAndEvents, "{}", 400)
  }
}
